package com.pelrora.imcollector.dao;

/**
 * Marks a data access object that a Factory hands out.
 */
public interface DAO {
}
