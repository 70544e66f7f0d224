/*
 * Static entry point to the auth layer: getFactory casts what FactoryBuilder returns for the auth
 * factory name, and getDefaultConfiguration returns the imcollector-auth section of the
 * application configuration.
 */
package com.pelrora.imcollector.auth.dao;

import com.pelrora.imcollector.dao.FactoryBuilder;

import play.Configuration;

public class AuthFactoryBuilder {
	
	private AuthFactoryBuilder() {
		
	}
	
	public static AuthFactory getFactory() {
		return (AuthFactory) FactoryBuilder.getFactory(AuthFactory.FACTORY_NAME, AuthFactory.class);
	}
	
	public static Configuration getDefaultConfiguration() {
		return Configuration.root().getConfig("imcollector-auth");
	}
}
