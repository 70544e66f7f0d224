package com.pelrora.imcollector.auth;

/**
 * Checked; thrown for a token that is unknown or no longer valid.
 */
public class InvalidTokenException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidTokenException(String message) {
		super(message);
	}

}
