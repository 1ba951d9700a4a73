/*
 * Result of a password change: Changed carries the new token and session, WrongPassword means the
 * current password did not match, and Invalid lists the rule violations.
 */
package com.cyteto.bsm2.auth;

import com.cyteto.bsm2.document.Violation;

import java.util.List;

/**
 * Result of a password change.
 * The new session is returned on success.
 */
public sealed interface PasswordChange
        permits PasswordChange.Changed, PasswordChange.WrongPassword, PasswordChange.Invalid {

    /** Changed; the new token and its session. */
    record Changed( String token, LoginSession session ) implements PasswordChange {
    }

    /** The current password did not match. */
    record WrongPassword() implements PasswordChange {
    }

    /** The new password does not fulfil the password rules. */
    record Invalid( List<Violation> violations ) implements PasswordChange {
        public Invalid {
            // Copies the list so that later changes to the caller's list do not show; a null list
            // or a null element throws.
            violations = List.copyOf( violations );
        }
    }
}
