/*
 * Names the four ways saving an edit session can end: a saved Document, or a list of Violation,
 * DocumentConflict or DocumentViolation entries. The interface is sealed, so a switch over it can
 * cover every case, and each record that carries a list keeps an unmodifiable copy of it.
 */
package com.cyteto.bsm2.edit;

import com.cyteto.bsm2.document.Document;
import com.cyteto.bsm2.document.Violation;
import com.cyteto.bsm2.store.DocumentConflict;
import com.cyteto.bsm2.store.DocumentViolation;

import java.util.List;

/**
 * What saving a session came to.
 */
public sealed interface SaveOutcome permits
        SaveOutcome.Saved, SaveOutcome.Invalid, SaveOutcome.Conflicted,
        SaveOutcome.Rejected {

    record Saved(Document document) implements SaveOutcome {
    }

    record Invalid(List<Violation> violations) implements SaveOutcome {
        public Invalid {
            violations = List.copyOf(violations);
        }
    }

    record Conflicted(List<DocumentConflict> conflicts) implements SaveOutcome {
        public Conflicted {
            conflicts = List.copyOf(conflicts);
        }
    }

    record Rejected(List<DocumentViolation> violations) implements SaveOutcome {
        public Rejected {
            violations = List.copyOf(violations);
        }
    }
}
