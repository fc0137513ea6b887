package com.mellano.services.common;

/**
 * This object class is defined as a base exception by other components
 * exceptions.
 */
public abstract class PortfolioBaseException extends Exception
{
	/**
	 * Serialization identifier for this exception hierarchy; subclasses inherit it unless they
	 * declare their own.
	 */
	private static final long serialVersionUID = 117944446869565L;
	public static final String JDK_VERSION = "5.0";

	public PortfolioBaseException()
	{
		/* we do not do anything by Default */
	}

	public PortfolioBaseException(Throwable theThrowable)
	{
		super(theThrowable);
	}

	public PortfolioBaseException(String theMessage)
	{
		super(theMessage);
	}

	public PortfolioBaseException(String theMessage, Throwable theThrowable)
	{
		super(theMessage, theThrowable);
	}

	/*
	 * @see java.lang.Throwable#getMessage()
	 */
	@Override
	public String getMessage()
	{
		// Passes through unchanged: the message is whatever the chosen constructor set, or null
		// for the no-argument form.
		return super.getMessage();
	}

}
