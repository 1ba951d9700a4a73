/*
 * An unchecked exception for a session id that cannot be loaded or has expired; the message
 * carries the id.
 */
package com.cyteto.bsm2.edit;

/**
 * The session is gone: it has been saved or cancelled, or it has expired.
 */
public class EditSessionNotFoundException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public EditSessionNotFoundException( String id ) {
    super( "Edit session " + id
        + " does not exist (any more): saved, cancelled or expired" );
  }
}
