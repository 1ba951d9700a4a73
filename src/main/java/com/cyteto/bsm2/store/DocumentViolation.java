/*
 * Ties a Violation to the template and id of the document it concerns, and none of the three may
 * be null.
 */
package com.cyteto.bsm2.store;

import com.cyteto.bsm2.document.Violation;

import java.util.Objects;

public record DocumentViolation( String template, String id, Violation violation ) {

  public DocumentViolation {
    Objects.requireNonNull( template, "template" );
    Objects.requireNonNull( id, "id" );
    Objects.requireNonNull( violation, "violation" );
  }
}
