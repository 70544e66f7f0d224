package com.pelrora.imcollector.dao;

/**
 * Marks a factory of DAOs that FactoryBuilder finds by name.
 */
public interface Factory {
}
