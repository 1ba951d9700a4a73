/*
 * The immutable result of each EditSessions operation that returns a view of a session. The
 * sessionId, document and effective must not be null, and changed and violations are kept as
 * unmodifiable copies. effective is empty for documents whose template is not a config.
 */
package com.cyteto.bsm2.edit;

import com.cyteto.bsm2.config.Config;
import com.cyteto.bsm2.document.Document;
import com.cyteto.bsm2.document.Violation;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The editor view of a session: the working copy, the changed fields, its violations and, for
 * a config layer, the effective configuration.
 */
public record EditState(String sessionId, Document document, boolean isNew,
    List<String> changed, List<Violation> violations, Optional<Config> effective) {

  public EditState {
    Objects.requireNonNull( sessionId, "sessionId" );
    Objects.requireNonNull( document, "document" );
    changed = List.copyOf( changed );
    violations = List.copyOf( violations );
    Objects.requireNonNull( effective, "effective" );
  }
}
