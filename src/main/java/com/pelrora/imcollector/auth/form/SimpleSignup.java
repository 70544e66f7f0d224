package com.pelrora.imcollector.auth.form;

import play.data.Form;

/**
 * The signup form: the login's email and password, and a name.
 */
public class SimpleSignup extends SimpleLogin {

	public static final Form<SimpleSignup> FORM = Form.form(SimpleSignup.class);

	private String name;

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}
}
