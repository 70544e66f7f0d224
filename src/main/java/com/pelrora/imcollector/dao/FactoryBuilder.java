package com.pelrora.imcollector.dao;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the Factory named in META-INF/&lt;name&gt;.properties and keeps one instance per name.
 */
public class FactoryBuilder {

	private static final Logger LOGGER = LoggerFactory.getLogger(FactoryBuilder.class);

	private static final Map<String, Factory> FACTORIES = new ConcurrentHashMap<String, Factory>();

	private FactoryBuilder() {

	}

	/**
	 * Returns the factory of this name, created on first use from the className property of its
	 * resource; throws IllegalStateException when there is none or it is not of the given type.
	 */
	public static Factory getFactory(final String name, final Class<? extends Factory> type) {
		return FACTORIES.computeIfAbsent(name, key -> instantiate(key, type));
	}

	private static Factory instantiate(final String name, final Class<? extends Factory> type) {
		final String resource = "META-INF/" + name + ".properties";
		final URL url = Thread.currentThread().getContextClassLoader().getResource(resource);
		if (url == null) {
			LOGGER.error("Cannot find {}", resource);
			throw new IllegalStateException("No factory available for " + name);
		}
		final Properties properties = new Properties();
		try (final InputStream stream = url.openStream()) {
			properties.load(stream);
			final String className = properties.getProperty("className");
			LOGGER.info("Creating factory {} for {}", className, name);
			return Class.forName(className, true, Thread.currentThread().getContextClassLoader())
					.asSubclass(type).newInstance();
		} catch (Exception e) {
			LOGGER.error("Could not create the factory for {}", name, e);
			throw new IllegalStateException("Could not create the factory for " + name, e);
		}
	}
}
