/*
 * Chooses between table columns and JSON values for storing a field.
 */
package com.cyteto.bsm2.template;

/**
 * How a field is stored.
 */
public enum Storage {

  /** Table columns. */
  TABLE,

	/** JSON values. */
  JSON;

  /**
   * The default storage for a field: links as table, everything else JSON.
   */
  public static Storage defaultFor( boolean link ) {
    // Link fields default to TABLE, and all others to JSON.
    return link ? TABLE : JSON;
  }

}
