package mellano.core.jdom;

import mellano.core.jdom.filter.Filter;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

/**
 * A parent for elements.
 */
public interface Parent extends Cloneable, Serializable {
	
	/**
	 * This gets the number of content elements including Element,
	 * Comment, ProcessingInstruction, CDATA, Text, and EntityRef elements.
	 *
	 * @return number of Content elements
	 */
	int getContentSize() ;
	
	/**
	 * Returns the position of the child within this parent's content.
	 */
	int indexOf(Content child) ;
	
	List cloneContent() ;
	Content getContent(int index) ;
	List getContent() ;
	List getContent(Filter cfilter) ;
	
	List removeContent();
	List removeContent(Filter cfilter) ;
	boolean removeContent(Content child) ;
	Content removeContent(int index) ;
	/**
	 * Declared here because Cloneable declares no clone method, so this makes clone callable
	 * through a Parent reference.
	 */
	Object clone() ;
	Iterator getDescendants() ;
	Iterator getDescendants(Filter cfilter) ;
	Parent getParent() ;
	Document getDocument();
}
