/*
 * Holds the password rules and the lockout settings, builds them from a configuration with
 * defaults, and checks a password against the five counting rules. of reads each field through
 * number, which clamps it; the constructor then raises the minimum length to at least one. check
 * counts the code points by class, and add reports each count that falls below its minimum.
 */
package com.cyteto.bsm2.auth;

import com.cyteto.bsm2.config.Config;
import com.cyteto.bsm2.document.Violation;
import com.cyteto.bsm2.value.IntegerValue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * The password rules.
 *
 * <p>{@link #DEFAULT} applies while no configuration named `PasswordRules` exists.
 *
 * <p>Each rule is read from the config field of the same name, the lockout from
 * `LockedMinutes`; a missing value keeps the default, a negative one is zero, which
 * switches that rule off. The minimum length is never below one.
 */
public record PasswordRules(
        int minLength,
        int minDigits,
        int minUpperCase,
        int minLowerCase,
        int minSpecialChars,
        int maxLoginAttempts,
        Duration locked ) {

    /** The name of the configuration holding the rules. */
    public static final String TEMPLATE = "PasswordRules";

    /** The rules while no object configures them. */
    public static final PasswordRules DEFAULT =
            new PasswordRules( 10, 0, 0, 0, 0, 5, Duration.ofMinutes( 5 ) );

    /**
     * This also runs after the clamping in of, so a configured MinLength of -5 becomes 0 there and
     * then 1 here.
     */
    public PasswordRules {
        if ( minLength < 1 ) {
            minLength = 1;
        }
    }

    /** The rules of the configured object, the defaults while there is none. */
    public static PasswordRules of( Optional<Config> config ) {
        if ( config.isEmpty() ) {
            return DEFAULT;
        }
        Config c = config.get();
        // Only MinLength, MaxLoginAttempts and LockedMinutes have non-zero defaults; the four
        // character-class rules default to 0, which is off.
        return new PasswordRules(
                number( c, "MinLength", DEFAULT.minLength ),
                number( c, "MinDigits", 0 ),
                number( c, "MinUpperCase", 0 ),
                number( c, "MinLowerCase", 0 ),
                number( c, "MinSpecialChars", 0 ),
                number( c, "MaxLoginAttempts", DEFAULT.maxLoginAttempts ),
                Duration.ofMinutes( number( c, "LockedMinutes", (int)DEFAULT.locked.toMinutes() ) ) );
    }

    /** The field's value clamped to the non-negative int range; a missing value keeps the default. */
    private static int number( Config config, String field, int fallback ) {
        IntegerValue value = config.integer( field );
        // The value is clamped as a long before the cast: -3 gives 0 and 5_000_000_000 gives
        // Integer.MAX_VALUE, so the int cast never wraps.
        return value.isNull()
                ? fallback
                : (int)Math.max( 0, Math.min( Integer.MAX_VALUE, value.value().longValue() ) );
    }

    /**
     * The rules the password violates - empty when it passes. One {@link Violation} per failed
     * rule.
     */
    public List<Violation> check( char[] password ) {
        int digits = 0;
        int upper = 0;
        int lower = 0;
        int special = 0;
        int length = 0;
        // Iterates by code point, so a surrogate pair counts as one character and advances i by
        // two; for example, an emoji adds 1 to length and, being neither letter nor digit, 1 to
        // special.
        for ( int i = 0; i < password.length; i++ ) {
            int c = Character.codePointAt( password, i );
            if ( Character.charCount( c ) == 2 ) {
                i++;
            }
            length++;
            // The classes exclude each other and are tested in this order. A letter that is
            // neither upper nor lower case, such as many CJK letters, counts towards length only.
            if ( Character.isDigit( c ) ) {
                digits++;
            } else if ( Character.isUpperCase( c ) ) {
                upper++;
            } else if ( Character.isLowerCase( c ) ) {
                lower++;
            } else if ( !Character.isLetter( c ) ) {
                special++;
            }
        }
        List<Violation> violations = new ArrayList<>();
        // Every rule is checked, so one call can report several violations, always in this fixed
        // order.
        add( violations, length, minLength, Violation.Code.MIN_LENGTH );
        add( violations, digits, minDigits, Violation.Code.MIN_DIGITS );
        add( violations, upper, minUpperCase, Violation.Code.MIN_UPPER_CASE );
        add( violations, lower, minLowerCase, Violation.Code.MIN_LOWER_CASE );
        add( violations, special, minSpecialChars, Violation.Code.MIN_SPECIAL_CHARS );
        return violations;
    }

    private static void add( List<Violation> violations, int count, int minimum, Violation.Code code ) {
        if ( count < minimum ) {
            // The unmet minimum is the violation's only argument, for use in its message.
            violations.add( new Violation( "Password", code, List.of( minimum ) ) );
        }
    }
}
