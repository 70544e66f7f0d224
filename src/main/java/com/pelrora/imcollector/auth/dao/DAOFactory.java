/*
 * Lazily creates one process-wide DAOFactory whose concrete subclass is named by the "className"
 * property in META-INF/com.pelrora.imcollector.auth.dao.properties resources on the context class
 * loader. getInstance checks the shared INSTANCE under the read lock and, when it is unset, builds
 * it under the write lock through instantiateDAOFactory. Subclasses supply the configuration
 * setter and the DAO getters.
 */
package com.pelrora.imcollector.auth.dao;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.Configuration;

/**
 * The Factory to create DAO objects.
 */
public abstract class DAOFactory implements AuthFactory {

  private static final Logger LOGGER = LoggerFactory.getLogger(DAOFactory.class);

  private static final ReentrantReadWriteLock INSTANCE_LOCK =
      new ReentrantReadWriteLock();

  /**
   * Named after the runtime class, so each subclass logs under its own name.
   */
  protected final Logger logger = LoggerFactory.getLogger(getClass());

  /**
   * Read and written only while holding INSTANCE_LOCK.
   */
  private static DAOFactory INSTANCE;

  /**
   * @param configuration play application configuration
   */
  public abstract void setConfiguration(final Configuration configuration);

  /**
   * @return {@link TokenActionDAO} instance
   */
  public abstract TokenActionDAO getTokenActionDAO();

  /**
   * @return {@link UserDAO} instance
   */
  public abstract UserDAO getUserDAO();

  /**
   * @return {@link DAOFactory} instance
   */
  public static DAOFactory getInstance() {
    INSTANCE_LOCK.readLock().lock();
    if (INSTANCE == null) {
      // A ReentrantReadWriteLock cannot upgrade a read lock, so it is released before the write
      // lock is taken.
      INSTANCE_LOCK.readLock().unlock();
      INSTANCE_LOCK.writeLock().lock();
      try {
        // Checked again because another thread may have set INSTANCE between the two locks.
        if (INSTANCE == null) {
          try {
            final Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().
                getResources("META-INF/com.pelrora.imcollector.auth.dao.properties");
            if (!urls.hasMoreElements()) {
              LOGGER.error("Cannot find any DAO Providers");
              throw new IllegalStateException("No DAO Providers available");
            }
            while (urls.hasMoreElements()) {
              final URL providerPropertiesResource = urls.nextElement();
              // The first resource that yields a factory wins; later ones are only warned about. A
              // resource that fails to load or instantiate leaves INSTANCE null, so the next one
              // is tried.
              if (INSTANCE == null) {
                final Properties providerProperties = new Properties();
                try (final InputStream stream = providerPropertiesResource.openStream()) {
                  providerProperties.load(stream);
                  LOGGER.info("Found DAO Propertis Provider {}", providerProperties);
                  final String className = providerProperties.getProperty("className");
                  INSTANCE = instantiateDAOFactory(className);
                } catch (IOException ioException) {
                  LOGGER.error("Failed to load DAO Provider Properties {}",
                      providerPropertiesResource, ioException);
                }
                continue;
              }
              LOGGER.warn("Found another DAO Provider Properties {}", providerPropertiesResource);
            }
            if (INSTANCE == null) throw new IllegalStateException("Could not instantiate DAO Provider");
          } catch (IOException ioException) {
            LOGGER.error("Could not enumerate DAO Provider Properties", ioException);
          }
        }
      } finally {
        INSTANCE_LOCK.writeLock().unlock();
      }
    } else {
      INSTANCE_LOCK.readLock().unlock();
    }
    return INSTANCE;
  }

  private static DAOFactory instantiateDAOFactory(final String className) {
    try {
      // Needs an accessible no-argument constructor.
      return Class.forName(className).asSubclass(DAOFactory.class).newInstance();
    } catch (ClassNotFoundException cnfe) {
      LOGGER.error("Cannot find DAO Factory class {}", className, cnfe);
    } catch (IllegalAccessException iae) {
      LOGGER.error("DAO Factory class {} is not accessible", className, iae);
    } catch (InstantiationException ie) {
      LOGGER.error("Failed to instantiate DAO Factory class {}", className, ie);
    }
    // Null tells getInstance to try the next resource.
    return null;
  }
}
