/*
 * Generates time-ordered UUIDv7 strings and reads their millisecond timestamp back out. lastMillis
 * and counter are shared static state, read and written only inside the lock on the class. Within
 * one millisecond the 12-bit counter increases, and when it overflows the timestamp is moved ahead
 * of the clock, so IDs from this process keep increasing.
 */
package com.cyteto.bsm2.document;

import java.security.SecureRandom;
import java.util.UUID;

/**
 * Generator for the document IDs, UUIDv7: 48 bits creation time, a 12-bit counter,
 * then random bits.
 */
public final class Ids {


    private static final SecureRandom RANDOM = new SecureRandom();

    private static long lastMillis = -1;
    private static int counter;


    private Ids() {
    }


    /**
     * A new UUIDv7, increasing even within one millisecond.
     */
    public static String newId() {
        long millis;
        int sequence;
        // The lock guards lastMillis and counter; the random low bits are drawn outside it.
        synchronized( Ids.class ) {
            long now = System.currentTimeMillis();
            // When the clock has moved back or stands still, lastMillis stays where it is and the
            // counter keeps increasing.
            if( now > lastMillis ) {
                lastMillis = now;
                // A start below 2048 leaves at least 2048 more IDs in the same millisecond.
                // Example: a start of 2000 allows 2095 increments before the counter reaches 4096.
                counter = RANDOM.nextInt( 2048 ); // random start, leaves room for increments
            }
            else if( ++counter >= 4096 ) {
                // counter full: move on to the next millisecond
                lastMillis++;
                counter = 0;
            }
            millis = lastMillis;
            sequence = counter;
        }
        // Bits from the top: 48 of time, 4 of version (0x7), then 12 of counter, which stays below
        // 4096.
        long msb = (millis << 16) | 0x7000L | sequence; // version 7 + 12-bit counter
        // The mask clears the two top bits and the OR sets the highest one, giving the variant
        // bits 10.
        long lsb = (RANDOM.nextLong() & 0x3FFF_FFFF_FFFF_FFFFL) | 0x8000_0000_0000_0000L; // IETF variant
        return new UUID( msb, lsb ).toString();
    }


    /**
     * The creation time of a UUIDv7 ID in milliseconds.
     */
    public static long millisOf( String id ) {
        UUID uuid = UUID.fromString( id );
        if( uuid.version() != 7 ) {
            throw new IllegalArgumentException( "Not a UUIDv7: " + id );
        }
        // Unsigned shift drops the version and counter bits and leaves the 48-bit timestamp.
        return uuid.getMostSignificantBits() >>> 16;
    }

}
