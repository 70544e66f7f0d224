package com.pelrora.imcollector.auth;

/**
 * One login a user holds; its provider is matched against a provider key.
 */
public interface LinkedAccount {

	// Provider name
	String getProvider();
	
	// User's ID on provider
	String getUserId();
	
}
