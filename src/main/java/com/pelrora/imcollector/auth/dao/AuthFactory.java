/*
 * Factory for the auth DAOs, registered under FACTORY_NAME so AuthFactoryBuilder can look it up.
 */
package com.pelrora.imcollector.auth.dao;

import com.pelrora.imcollector.dao.Factory;

public interface AuthFactory extends Factory {

	static final String FACTORY_NAME = "com.pelrora.imcollector.auth";
	
	UserDAO getUserDAO();
	
	TokenActionDAO getTokenActionDAO();

}
