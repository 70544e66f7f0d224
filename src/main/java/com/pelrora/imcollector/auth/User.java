package com.pelrora.imcollector.auth;

import com.feth.play.module.pa.user.AuthUserIdentity;

import java.util.List;

/**
 * 
 * Need to implement this in your model. This is used to load the user credentials and other details on login from your
 * backend
 * 
 */
public interface User {

	String getId();

	String getEmail();

	String getName();

	String getFirstName();

	String getLastName();

	boolean isActive();

	/**
	 * For the password provider, loginUser treats the linked account's user id as the stored
	 * password hash.
	 */
	List<? extends LinkedAccount> getLinkedAccounts();

	long getLastLogin();

	boolean isEmailValidated();

	boolean matches(AuthUserIdentity identity);
}
