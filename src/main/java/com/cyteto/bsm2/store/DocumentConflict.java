/*
 * Describes one conflicting document by its template and id, with an optional current document and
 * its field conflicts; three components must be non-null, and fields is copied into an
 * unmodifiable list.
 */
package com.cyteto.bsm2.store;

import com.cyteto.bsm2.document.Document;
import com.cyteto.bsm2.document.FieldConflict;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public record DocumentConflict(
    String template,
    String id,
    Optional<Document> current,
    List<FieldConflict> fields ) {

  public DocumentConflict {
    Objects.requireNonNull( template, "template" );
    Objects.requireNonNull( id, "id" );
    Objects.requireNonNull( current, "current" );
    fields = List.copyOf( fields );
  }
}
