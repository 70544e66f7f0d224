/*
 * Signup data for the password provider: the password and email go to the parent, and the name is
 * kept for NameIdentity.
 */
package com.pelrora.imcollector.auth.provider;

import com.feth.play.module.pa.providers.password.UsernamePasswordAuthUser;
import com.feth.play.module.pa.user.NameIdentity;
import com.pelrora.imcollector.auth.form.SimpleSignup;

public class SimpleSignupAuthUser extends UsernamePasswordAuthUser implements NameIdentity {

	private static final long serialVersionUID = 1L;
	
	private final String name;
	
	public SimpleSignupAuthUser(final SimpleSignup signup) {
		super(signup.getPassword(), signup.getEmail());
		name = signup.getName();
	}
	
	/**
	 * Password-only form, in which the email and the name stay null.
	 */
	public SimpleSignupAuthUser(final String password) {
		super(password, null);
		name = null;
	}
	
	@Override
	public String getName() {
		return name;
	}

}
