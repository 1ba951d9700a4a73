/*
 * Holds a reference to a secret, either an environment variable name or a file path, and reads the
 * value only when resolve is called. parse turns the text form into a Secret and makes file paths
 * absolute against a base directory. The compact constructor ties kind NONE to an empty target,
 * and toString gives back only the reference form.
 */
package com.cyteto.bsm2.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Reference to where something secret lies, never the secret itself.
 * <p>
 * The forms are {@code env:NAME} and {@code file:PATH}.
 */
public record Secret( Kind kind, String target ) {

    public enum Kind { NONE, ENV, FILE }

    /**
     * No secret.
     */
    public static final Secret NONE = new Secret( Kind.NONE, "" );


    public Secret {
        Objects.requireNonNull( kind, "kind" );
        Objects.requireNonNull( target, "target" );
        // NONE goes with an empty target and every other kind with a non-empty one. Both new
        // Secret(ENV, "") and new Secret(NONE, "x") throw.
        if( ( kind == Kind.NONE ) != target.isEmpty() ) {
            throw new IllegalArgumentException( "Invalid secret reference " + kind + ":" + target );
        }
    }


    /**
     * Parses a reference in canonical form.
     *
     * @param reference {@code env:NAME}, {@code file:PATH}, or empty for {@link #NONE}.
     * @param base Relative paths are resolved against this.
     */
    public static Secret parse( String reference, Path base ) {
        if( reference.isEmpty() ) return NONE;
        // The length check rejects a bare "env:", which would otherwise give an empty target.
        // "env:DB_PASS" gives ENV with target "DB_PASS".
        if( reference.startsWith( "env:" ) && reference.length() > 4 ) {
            return new Secret( Kind.ENV, reference.substring( 4 ) );
        }
        if( reference.startsWith( "file:" ) && reference.length() > 5 ) {
            // A relative path is resolved against base, then made absolute and normalized.
            // "file:../s.txt" with base /app/conf becomes "/app/s.txt".
            return new Secret( Kind.FILE,
                    base.resolve( reference.substring( 5 ) ).toAbsolutePath().normalize().toString() );
        }
        // Anything else, including text without a prefix, is rejected, and the message does not
        // repeat the input.
        throw new IllegalArgumentException(
                "A secret is a reference env:NAME or file:PATH, never the secret itself" );
    }


    public boolean isNone() {
        return kind == Kind.NONE;
    }


    /**
     * Reads the secret.
     * <p>
     * Never write the result down.
     *
     * @throws IllegalStateException Reference points nowhere.
     */
    public String resolve( Map< String, String > environment ) {
        return switch( kind ) {
            case NONE -> "";
            case ENV -> {
                // The map is supplied by the caller, and a missing name throws instead of giving
                // an empty string.
                String value = environment.get( target );
                if( value != null ) yield value;
                throw new IllegalStateException( "Environment variable " + target + " is not set" );
            }
            case FILE -> {
                try {
                    // Trailing line breaks from an editor are not part of the secret.
                    yield Files.readString( Path.of( target ), StandardCharsets.UTF_8 )
                            .replaceAll( "[\\r\\n]+$", "" );
                }
                catch( IOException ex ) {
                    // A read failure surfaces as UncheckedIOException, not IllegalStateException.
                    throw new UncheckedIOException( "Cannot read secret file " + target, ex );
                }
            }
        };
    }


    /**
     * The reference, never the secret.
     */
    @Override
    public String toString() {
        // ENV with target "X" prints "env:X". NONE prints "", which parse turns back into NONE.
        return kind == Kind.NONE ? "" : kind.name().toLowerCase( Locale.ROOT ) + ":" + target;
    }

}
