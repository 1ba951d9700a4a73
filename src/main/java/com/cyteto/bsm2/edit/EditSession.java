/*
 * An immutable record of one user's edit of one tenant's document. It pairs the document as it was
 * when editing started with the changed working copy. with and rebased return new records that
 * keep the id, owner, created time and rowVersion and take a new touched time.
 */
package com.cyteto.bsm2.edit;

import com.cyteto.bsm2.document.Document;

import java.time.Instant;
import java.util.Objects;

/**
 * The working copy of an edit dialog. {@link #base} is the document the editing started from,
 * {@link #working} carries the changes of the session.
 */
public record EditSession(String id, String tenant, String user, Document base, Document working, long rowVersion, Instant created,
    Instant touched) {

  public EditSession {
    Objects.requireNonNull( id, "id" );
    Objects.requireNonNull( tenant, "tenant" );
    Objects.requireNonNull( user, "user" );
    Objects.requireNonNull( base, "base" );
    Objects.requireNonNull( working, "working" );
    Objects.requireNonNull( created, "created" );
    Objects.requireNonNull( touched, "touched" );
    // Both copies must carry the same document id, so a session can never pair two different
    // documents.
    if ( !base.id().equals( working.id() ) ) {
      throw new IllegalArgumentException(
          "Base and working copy are different documents" );
    }
  }

  /**
   * Whether the session is new is decided by the base, not the working copy.
   */
  public boolean isNew() {
    return base.isNew();
  }

  public EditSession with( Document newWorking, Instant now ) {
    // Only the working copy and touched change; touched is what EditSessions uses to decide
    // expiry.
    return new EditSession( id, tenant, user, base, newWorking, rowVersion, created, now );
  }

  /**
   * Replaces base and working copy; the row version stays as it is.
   */
  public EditSession rebased( Document newBase, Document newWorking, Instant now ) {
    return new EditSession( id, tenant, user, newBase, newWorking, rowVersion,
        created, now );
  }
}
