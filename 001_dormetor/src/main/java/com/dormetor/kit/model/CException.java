package com.dormetor.kit.model;

/**
 * Error raised by the model layer (parsing, conversion, data providers). It is unchecked so that
 * model calls need no try block.
 */
public class CException extends RuntimeException {

	public CException(String message) {
		super(message);
	}

	public CException(String message, Throwable cause) {
		super(message, cause);
	}
}
