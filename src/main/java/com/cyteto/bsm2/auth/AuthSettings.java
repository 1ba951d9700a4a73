/*
 * Immutable settings for Auth: the two session timeouts, the hashing iteration count and the
 * password-login switch. The with methods return changed copies and leave DEFAULT as it is.
 */
package com.cyteto.bsm2.auth;

import java.time.Duration;

/** The session timeouts, the iteration count of the password hashing and whether password
  * login is allowed; {@link #DEFAULT} holds the defaults. */
public record AuthSettings( Duration idleTimeout, Duration absoluteTimeout, int iterations,
                            /** Whether password login is allowed. Stored hashes are kept
                              * while it is off, so switching it back on restores everyone's
                              * password. */
                            boolean passwordLogin ) {

    /** 2 hours idle, 12 hours absolute and 600 000 hashing iterations. */
    public static final AuthSettings DEFAULT =
        new AuthSettings( Duration.ofHours( 2 ), Duration.ofHours( 12 ), 600_000, true );

    /**
     * Only the iteration count changes; Auth hands it to its hasher when constructed.
     */
    public AuthSettings withIterations( int count ) {
        return new AuthSettings( idleTimeout, absoluteTimeout, count, passwordLogin );
    }

    public AuthSettings withPasswordLogin( boolean active ) {
        return new AuthSettings( idleTimeout, absoluteTimeout, iterations, active );
    }
}
