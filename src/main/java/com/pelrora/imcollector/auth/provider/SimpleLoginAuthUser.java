/*
 * Login user built from a SimpleLogin form or from an email alone, with an expiry fixed when the
 * object is created.
 */
package com.pelrora.imcollector.auth.provider;

import com.feth.play.module.pa.providers.password.DefaultUsernamePasswordAuthUser;
import com.pelrora.imcollector.auth.form.SimpleLogin;

/**
 * Implementation of an email-address + password authentication
 * 
 */
public class SimpleLoginAuthUser extends DefaultUsernamePasswordAuthUser {

	private static final long serialVersionUID = 1L;

	/**
	 * Fourteen days in seconds: 14 × 24 × 3600 = 1,209,600.
	 */
	static final long SESSION_TIMEOUT = 14 * 24 * 3600L;
	/**
	 * Milliseconds since the epoch, 1,209,600,000 ms after construction, and expires() returns
	 * this fixed value.
	 */
	private long expiration = System.currentTimeMillis()
			+ (SESSION_TIMEOUT * 1000);

	private SimpleLoginAuthUser(final String clearPassword, final String email) {
		super(clearPassword, email);
	}

	public SimpleLoginAuthUser(final String email) {
		this(null, email);
	}

	public SimpleLoginAuthUser(final SimpleLogin login) {
		this(login.getPassword(), login.getEmail());
	}

	@Override
	public long expires() {
		return this.expiration;
	}
}
