package mellano.core.jdom.adapters;

import mellano.core.jdom.DocType;
import mellano.core.jdom.JDOMException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Document;

/**
 * Hides the parser that builds org.w3c.dom Documents. Callers depend only on these methods, and
 * parse or setup failures surface as IOException or JDOMException.
 */
public interface DOMAdapter {
	
	/**
	 * Get a DOM Document by parsing an existing XML input file.
	 *
	 * @param filename file for XML input source
     * @param isValidate true if using a validating parser.
     *
	 */
	 public Document getDocument(File filename, boolean isValidate) throws IOException, JDOMException ;
	
	 /**
	 * Get a DOM Document by parsing an existing XML
	 * InputStream.
	 *
	 * @param in InputStream for XML input source
     * @param isValidate true if using a validating parser.
	 *
	 */
	public Document getDocument(InputStream in, boolean isValidate) throws IOException, JDOMException ;
	
	/**
	 * Create an empty DOM Document.
	 *
	 * @return DOM Document object.
	 */
	public Document createDocument() throws JDOMException ;
	
	/**
	 * Create an empty DOM Document including the
	 * root document type element as specified in the DocType object.
	 *
	 * @param docType
	 * JDOM DocType object.
	 * @return DOM Document object.
	 */
	public Document createDocument(DocType docType) throws JDOMException ;
}
