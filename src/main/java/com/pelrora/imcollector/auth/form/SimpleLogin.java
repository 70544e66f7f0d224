/*
 * Holds the email and password of a login request, bound through the shared LOGIN_FORM, which
 * fills the properties through the setters; the UsernamePassword getters read them back.
 */
package com.pelrora.imcollector.auth.form;

import com.feth.play.module.pa.providers.password.UsernamePasswordAuthProvider.UsernamePassword;

import play.data.Form;

/**
 * The login form: email and password.
 */
public class SimpleLogin implements UsernamePassword {

	public static final Form<SimpleLogin> LOGIN_FORM = Form.form(SimpleLogin.class);

	private String email;

	private String password;

	@Override
	public String getEmail() {
		return email;
	}

	public void setEmail(final String email) {
		this.email = email;
	}

	@Override
	public String getPassword() {
		return password;
	}

	public void setPassword(final String password) {
		this.password = password;
	}
}
