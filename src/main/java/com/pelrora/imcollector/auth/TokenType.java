/*
 * The kinds of token record: verifying an email or resetting a password.
 */
package com.pelrora.imcollector.auth;

public enum TokenType {

	EMAIL_VERIFICATION, 
	PASSWORD_RESET
}
