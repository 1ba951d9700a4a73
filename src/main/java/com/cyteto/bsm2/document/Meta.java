/*
 * Records who saved a document version, when, and under which change set. All three parts are
 * required, so a saved document's meta is always complete.
 */
package com.cyteto.bsm2.document;

import java.time.Instant;
import java.util.Objects;

/**
 * Metadata of a document version.
 *
 * @param changedBy who saved the version
 * @param changedAt when
 * @param changeSet the ID of the change set
 */
public record Meta(String changedBy,
                   Instant changedAt,
                   String changeSet) {


    public Meta {
        Objects.requireNonNull( changedBy, "changedBy" );
        Objects.requireNonNull( changedAt, "changedAt" );
        Objects.requireNonNull( changeSet, "changeSet" );
    }

}
