/*
 * The rules of stored password hashes: the right password verifies, a wrong one does not, and a
 * hash made with another iteration count asks to be rehashed.
 */
package com.cyteto.bsm2.auth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PasswordHasherTest {

    /** Few iterations keep the test fast; the rules do not depend on the count. */
    private final PasswordHasher hasher = new PasswordHasher( 1_000 );

    @Test
    void onlyTheHashedPasswordVerifies() {
        String stored = hasher.hash( "correct horse".toCharArray() );
        assertTrue( hasher.verify( "correct horse".toCharArray(), stored ) );
        assertFalse( hasher.verify( "correct hors".toCharArray(), stored ) );
        assertFalse( hasher.verify( "correct horse".toCharArray(), "not a hash" ) );
    }

    @Test
    void aHashOfAnotherIterationCountNeedsRehash() {
        String stored = hasher.hash( "secret".toCharArray() );
        assertFalse( hasher.needsRehash( stored ) );
        PasswordHasher stronger = new PasswordHasher( 2_000 );
        assertTrue( stronger.needsRehash( stored ) );
        // the old hash still verifies with the count it carries
        assertTrue( stronger.verify( "secret".toCharArray(), stored ) );
    }

}
