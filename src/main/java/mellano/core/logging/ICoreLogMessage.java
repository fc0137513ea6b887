package mellano.core.logging;

/**
 * A message with an id and a category, whose text takes positional substitution parameters.
 */
public interface ICoreLogMessage {

    /**
     * Gets the message id
     * @return
     *   The message id
     */
    public String getMsgId();
    
    
    /**
     * Gets the message category.
     * 
     * @return ICoreLogMsgCategory The message catgory.
     */
    public ICoreLogMsgCategory getMsgCategory();
    
    /**
     * Returns the String representation of the message.
     * The substitution parameters are inserted into the message.
     * 
     * For instance, for the following message in the resource bundle:
     * 
     * SAMPLE_RM0001=Hello {0}, welcome.
     * 
     * When RESMessageID.SAMPLE_RM0001.getMsgAsString("World") is called,
     * the returned string will be
     * 
     * "Hello World, welcome."
     * 
     * @param inArgs the substitution parameters
     * @return the formatted message
     */
    public String getMsgAsString(Object...inArgs);
    
}
