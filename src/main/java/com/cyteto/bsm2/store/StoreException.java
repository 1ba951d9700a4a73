/*
 * The unchecked failure of the database layer: the stores wrap each SQLException in it with a
 * message that says what was being done, and their own refusals (a schema that bsm2 did not make)
 * use the message alone.
 */
package com.cyteto.bsm2.store;

/**
 * A storage operation failed.
 */
public class StoreException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public StoreException( String message ) {
    super( message );
  }

  public StoreException( String message, Throwable cause ) {
    super( message, cause );
  }
}
