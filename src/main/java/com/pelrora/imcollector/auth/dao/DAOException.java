package com.pelrora.imcollector.auth.dao;

/**
 * The custom DAO Exception class.
 */
public class DAOException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * The message becomes cause.toString(), or null for a null cause.
   */
  public DAOException(final Throwable cause) {
    super(cause);
  }
}
