/*
 * Stand-in for the configuration library that the framework imports but does not ship
 * (stubs/, see README): the checked exception of every configuration failure.
 */
package com.mellano.config.core.exception;

public class ConfigException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConfigException(String message) {
		super(message);
	}

	public ConfigException(String message, Throwable cause) {
		super(message, cause);
	}
}
