/*
 * Models each way an action run can end as one record of a sealed interface, so a switch over the
 * outcome can be exhaustive, as ActionRunner's summary is. Done carries what a successful script
 * returned; the other five records carry the reason, the violations or the conflicts that stopped
 * the action.
 */
package com.cyteto.bsm2.action;

import com.cyteto.bsm2.document.Violation;
import com.cyteto.bsm2.script.ActionResult;
import com.cyteto.bsm2.store.CommitResult;
import com.cyteto.bsm2.store.DocumentConflict;
import com.cyteto.bsm2.store.DocumentViolation;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The result of running an action.
 */
public sealed interface ActionOutcome {

  /**
   * Success. {@code message} is the optional line for the user;
   * {@code committed} is present when the action saved anything;
   * {@code download} and {@code page} carry a file to download or a page to
   * open, if the script asked for one.
   */
  record Done(
      Optional<String> message,
      Optional<CommitResult.Committed> committed,
      Optional<ActionResult.Download> download,
      Optional<ActionResult.Page> page)
      implements ActionOutcome {

    /**
     * Every component must be a non-null Optional, with absence given as Optional.empty(); a null
     * fails at once and the exception names the component.
     */
    public Done {
      Objects.requireNonNull(message, "message");
      Objects.requireNonNull(committed, "committed");
      Objects.requireNonNull(download, "download");
      Objects.requireNonNull(page, "page");
    }

    public Done(
        Optional<String> message,
        Optional<CommitResult.Committed> committed) {

      // Shorthand for a success with no download and no page to open.
      this(message, committed, Optional.empty(), Optional.empty());
    }

  }

  /**
   * The action cannot run now: the document is gone, or the action's
   * condition no longer holds for it.
   */
  record NotAvailable(String reason) implements ActionOutcome {}

  /**
   * The user's inputs violate the form's constraints.
   */
  record Invalid(List<Violation> violations) implements ActionOutcome {

    public Invalid {
      // Copies into an unmodifiable list, so later changes to the caller's list never reach the
      // outcome; List.copyOf also throws on a null list or a null element.
      violations = List.copyOf(violations);
    }

  }

  /**
   * The script failed, or its changes breached the declared effects.
   */
  record Failed(String error) implements ActionOutcome {}

  /**
   * The final commit conflicted with concurrent changes.
   */
  record Conflicted(List<DocumentConflict> conflicts) implements ActionOutcome {

    public Conflicted {
      // Same unmodifiable copy as in Invalid: null lists and null elements throw.
      conflicts = List.copyOf(conflicts);
    }

  }

  /**
   * The final commit was rejected by validation.
   */
  record Rejected(List<DocumentViolation> violations) implements ActionOutcome {

    public Rejected {
      // Same unmodifiable copy as in Invalid.
      violations = List.copyOf(violations);
    }

  }

}
