/*
 * Stored one-time token: type, value, owner id, creation and expiry times.
 */
package com.pelrora.imcollector.auth;

public interface TokenAction {

	TokenType getType();

	String getToken();

	long getCreated();

	long getExpires();

	String getUserId();
	
	boolean isValid();
}
