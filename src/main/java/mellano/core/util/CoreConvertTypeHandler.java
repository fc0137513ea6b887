/*
 * Defines the hook that ConvertType checks, once one is registered, before its own rules for
 * converting types and generating sample XML values.
 */
package mellano.core.util;

import mellano.core.CoreSession;

public interface CoreConvertTypeHandler {
	
	public boolean canConvert(Class sourceCls, Class dstCls);
		
	/**
	 * ConvertType calls this only after canConvert returned true for the value's class and dstCls.
	 */
	public Object convert(CoreSession session, Object obVal, Class dstCls);
	
	public boolean canGenerateSampleXmlData(Class voCls, String strField);
	
	public boolean isFieldValidForSampleXmlData(Class voCls, boolean bSet, String strField, Class fieldType, String eleName);
	
	public String generateSampleXmlData(Class voCls, boolean bSet, String strField, Class fieldType, String eleName);

}
