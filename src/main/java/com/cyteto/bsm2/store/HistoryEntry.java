/*
 * One recorded change of a document, giving who made it, when, in which change set, with which
 * operation, and the field changes.
 */
package com.cyteto.bsm2.store;

import com.cyteto.bsm2.document.FieldChange;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

public record HistoryEntry(
    String documentId,
    long version,
    String changedBy,
    Instant changedAt,
    String changeSet,
    Operation operation,
    List<FieldChange> changes ) {

  public enum Operation {
    CREATE, UPDATE, DELETE
  }

  /**
   * All components except version and changes must be non-null. changes is copied into an
   * unmodifiable list, so a null list or a null element throws.
   */
  public HistoryEntry {
    Objects.requireNonNull( documentId, "documentId" );
    Objects.requireNonNull( changedBy, "changedBy" );
    Objects.requireNonNull( changedAt, "changedAt" );
    Objects.requireNonNull( changeSet, "changeSet" );
    Objects.requireNonNull( operation, "operation" );
    changes = List.copyOf( changes );
  }
}
