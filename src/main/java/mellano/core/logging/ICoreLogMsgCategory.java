package mellano.core.logging;

/**
 * Categories provide special tags to the LogMessages.
 * Any message which carries a certain <code>ICoreLogMsgCategory</code>
 * is the part of it.
 */
public interface ICoreLogMsgCategory 
{
    /**
     * Redeclared from Object so that a category's string form is part of this contract.
     */
    public String toString();
}
