/*
 * Checks the database once: opens a connection, asks Connection.isValid with a five second limit
 * and times the round trip with the given clock. Any exception is logged and reported as down
 * without a time.
 */
package com.cyteto.bsm2.runtime;

import java.sql.SQLException;
import java.time.Clock;
import java.time.Duration;
import java.util.Optional;

import javax.sql.DataSource;

/**
 * Database health of an app: a raw JDBC check with a timeout.
 */
public record Health(boolean up, Optional<Long> databaseMillis) {

    /**
     * Seconds passed to Connection.isValid.
     */
    static final int TIMEOUT_SECONDS = 5;

    /** Pings the app data; up false with no round trip on any failure. */
    public static Health check(DataSource dataSource, Clock clock) {
        // Taken before getConnection, so the reported time includes opening the connection.
        var start = clock.instant();
        try (var connection = dataSource.getConnection()) {
            boolean valid = connection.isValid(TIMEOUT_SECONDS);
            // The time is given only when the connection is valid; an invalid answer yields down
            // with no time.
            return new Health(valid, valid
                    ? Optional.of(Duration.between(start, clock.instant()).toMillis()) : Optional.empty());
        } catch (SQLException | RuntimeException e) {
            // Logs the message only, without the stack trace.
            System.getLogger(Health.class.getName()).log(System.Logger.Level.WARNING,
                    "Health: the database does not answer: " + e.getMessage());
            return new Health(false, Optional.empty());
        }
    }
}
