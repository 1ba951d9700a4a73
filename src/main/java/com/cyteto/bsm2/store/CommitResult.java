/*
 * Models the three possible outcomes of a commit as a sealed type, so a switch over Committed,
 * Conflicted and Rejected covers every case without a default branch.
 */
package com.cyteto.bsm2.store;

import com.cyteto.bsm2.document.Document;
import com.cyteto.bsm2.document.Meta;

import java.util.List;
import java.util.Objects;

public sealed interface CommitResult
    permits CommitResult.Committed, CommitResult.Conflicted, CommitResult.Rejected {

  record Committed( Meta meta, List<Document> saved, List<String> deleted )
      implements CommitResult {

    /**
     * A null meta fails here. List.copyOf throws on a null list or a null element, and the copies
     * it returns cannot be changed afterwards.
     */
    public Committed {
      Objects.requireNonNull( meta, "meta" );
      saved = List.copyOf( saved );
      deleted = List.copyOf( deleted );
    }
  }

  record Conflicted( List<DocumentConflict> conflicts ) implements CommitResult {
    public Conflicted {
      conflicts = List.copyOf( conflicts );
    }
  }

  record Rejected( List<DocumentViolation> violations ) implements CommitResult {
    public Rejected {
      violations = List.copyOf( violations );
    }
  }
}
