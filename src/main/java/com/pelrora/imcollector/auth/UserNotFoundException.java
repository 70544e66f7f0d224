/*
 * Checked exception that UserDAO lookups declare when no user matches, built from a cause or a
 * message.
 */
package com.pelrora.imcollector.auth;

public class UserNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public UserNotFoundException(Throwable cause) {
		super(cause);
	}

	public UserNotFoundException(String message) {
		super(message);
	}

}
