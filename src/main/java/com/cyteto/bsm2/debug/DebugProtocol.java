/*
 * Length-prefixed framing shared by the debug client and server: a 4-byte big-endian length
 * followed by UTF-8 bytes. write shortens oversized text and appends a marker giving the original
 * size, and read rejects lengths outside zero to the caller's maximum.
 */
package com.cyteto.bsm2.debug;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Framing of the debug connection.
 * <p>
 * Each frame is a length prefix followed by UTF-8 text. The header {@code bsm2debug 1}
 * opens a request.
 */
public final class DebugProtocol {

    public static final String HELLO = "bsm2debug 1";

    /**
     * 1 MiB for requests and 8 MiB for responses.
     */
    public static final int MAX_REQUEST_FRAME = 1_048_576;
    public static final int MAX_RESPONSE_FRAME = 8_388_608;


    public enum Status { OK, ERROR, DENIED }


    private DebugProtocol() {}


    public static void write( DataOutputStream out, String text, int max ) throws IOException {
        byte[] bytes = text.getBytes( StandardCharsets.UTF_8 );
        if( bytes.length > max ) {
            // One marker says how much was cut.
            String cut = "\n… (cut: " + bytes.length + " bytes)";
            byte[] tail = cut.getBytes( StandardCharsets.UTF_8 );
            byte[] shorter = new byte[ max ];
            // Space is kept for the marker. With max 64 and 100 bytes of text, the marker "\n…
            // (cut: 100 bytes)" takes 21 bytes, so 43 bytes of text stay and the frame is 64
            // bytes.
            int keep = max - tail.length;
            // Do not cut a character in half.
            while( keep > 0 && ( bytes[ keep ] & 0b1100_0000 ) == 0b1000_0000 ) keep--;
            System.arraycopy( bytes, 0, shorter, 0, keep );
            System.arraycopy( tail, 0, shorter, keep, tail.length );
            // When keep stepped back, the frame ends up shorter than max, so the buffer is trimmed
            // to the bytes actually used.
            bytes = Arrays.copyOf( shorter, keep + tail.length );
        }
        out.writeInt( bytes.length );
        out.write( bytes );
    }


    public static String read( DataInputStream in, int max ) throws IOException {
        int length;
        try {
            length = in.readInt();
        }
        catch( EOFException ex ) {
            // An end of stream before the length prefix becomes an IOException with its own
            // message.
            throw new IOException( "Connection closed before a frame" );
        }
        // Negative lengths are rejected too, and the caller sets the maximum, for example 16 for
        // the status frame.
        if( length < 0 || length > max ) {
            throw new IOException( "Frame of " + length + " bytes exceeds " + max );
        }
        // readFully fails on an end of stream within the frame; a raw read() may return short.
        byte[] bytes = new byte[ length ];
        in.readFully( bytes );
        return new String( bytes, StandardCharsets.UTF_8 );
    }

}
