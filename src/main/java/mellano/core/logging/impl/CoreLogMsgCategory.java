package mellano.core.logging.impl;

import mellano.core.logging.ICoreLogMsgCategory;

/**
 * Log message categories enumeration
 */
public enum CoreLogMsgCategory implements ICoreLogMsgCategory {

	/**
	 * IO category
	 */
	IO, 
	
	/**
	 * Network category
	 */
	NETWORK, 
	
	/**
	 * Security category
	 */
	SECURITY, 
	
	/**
	 * Validation category
	 */
	VALIDATION, 
	
	/**
	 * Memory category
	 */
	MEMORY, 
	
	/**
	 * Application category
	 */
	APPLICATION,
	
	/**
	 * Other category
	 */
	OTHER;
	

}
