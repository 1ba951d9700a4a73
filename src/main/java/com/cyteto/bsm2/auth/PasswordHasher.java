/*
 * Hashes passwords with PBKDF2 (HMAC-SHA256) from the JDK and checks them against stored hashes.
 * A stored hash is one text, "pbkdf2-sha256$iterations$salt$hash" with Base64 salt and hash, so
 * verify reads everything it needs from the text itself and needsRehash can tell a hash made with
 * another iteration count. wipe clears password arrays for the callers' finally blocks.
 */
package com.cyteto.bsm2.auth;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** Password hashes for the auth tables: PBKDF2 with a random salt per hash and the iteration
  * count it was built with, written into the stored text. */
final class PasswordHasher {

    /** The first part of every stored hash; a text with another prefix never verifies. */
    private static final String ALGORITHM = "pbkdf2-sha256";

    private static final int SALT_BYTES = 16;
    private static final int HASH_BITS = 256;

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Used for new hashes; stored hashes are verified with their own count. */
    private final int iterations;

    PasswordHasher( int iterations ) {
        this.iterations = iterations;
    }

    /** The text to store for the password, with a fresh salt. The password is left as it is. */
    String hash( char[] password ) {
        byte[] salt = new byte[ SALT_BYTES ];
        RANDOM.nextBytes( salt );
        Base64.Encoder base64 = Base64.getEncoder();
        return ALGORITHM + "$" + iterations + "$" + base64.encodeToString( salt ) + "$"
            + base64.encodeToString( pbkdf2( password, salt, iterations ) );
    }

    /** Whether the password gives the stored hash. A stored text that is no hash of this form
      * gives false. */
    boolean verify( char[] password, String stored ) {
        Parsed parsed = parse( stored );
        if( parsed == null ) {
            return false;
        }
        // Constant time, so the comparison does not tell how many leading bytes matched.
        return MessageDigest.isEqual( parsed.hash(),
            pbkdf2( password, parsed.salt(), parsed.iterations() ) );
    }

    /** Whether the stored hash was made with another iteration count than the configured one,
      * or is no hash of this form at all. */
    boolean needsRehash( String stored ) {
        Parsed parsed = parse( stored );
        return parsed == null || parsed.iterations() != iterations;
    }

    /** Overwrites the password in place, so it does not linger in memory after use. */
    static void wipe( char[] password ) {
        Arrays.fill( password, '\0' );
    }

    private record Parsed( int iterations, byte[] salt, byte[] hash ) {}

    /** Null for any text that is not "pbkdf2-sha256$count$salt$hash". */
    private static Parsed parse( String stored ) {
        String[] parts = stored.split( "\\$" );
        if( parts.length != 4 || !parts[ 0 ].equals( ALGORITHM ) ) {
            return null;
        }
        try {
            Base64.Decoder base64 = Base64.getDecoder();
            return new Parsed( Integer.parseInt( parts[ 1 ] ), base64.decode( parts[ 2 ] ),
                base64.decode( parts[ 3 ] ) );
        } catch( IllegalArgumentException ex ) {
            // NumberFormatException is an IllegalArgumentException too, as is bad Base64.
            return null;
        }
    }

    private static byte[] pbkdf2( char[] password, byte[] salt, int iterations ) {
        // The spec copies the password; clearPassword wipes that copy once the key is derived.
        PBEKeySpec spec = new PBEKeySpec( password, salt, iterations, HASH_BITS );
        try {
            return SecretKeyFactory.getInstance( "PBKDF2WithHmacSHA256" ).generateSecret( spec ).getEncoded();
        } catch( GeneralSecurityException ex ) {
            // The JDK's own SunJCE provider has PBKDF2WithHmacSHA256, so this is not expected.
            throw new IllegalStateException( ex );
        } finally {
            spec.clearPassword();
        }
    }
}
