/*
 * File access for scripts. Path text is turned into a normalized absolute path under root(), or
 * under the user's home for a tilde prefix. The listing, reading, writing, checking and deleting
 * are left to implementations, and tail builds on read.
 */
package com.cyteto.bsm2.script;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * File system access for scripts. Relative paths resolve under {@link #root()}.
 */
public interface FileService {

    /**
     * The base for relative paths (by default the working directory).
     */
    default Path root() {
        // The empty path made absolute is the process working directory.
        return Path.of( "" ).toAbsolutePath();
    }

    /**
     * Resolves a path input — relative (under the root), absolute, or with a tilde (the operator's home) — into a path on the file system.
     */
    default Path path( String text ) {
        String p = text.strip();
        // Only "~" or "~/..." count as home. For example, "~/logs/a.txt" becomes the home
        // directory plus "/logs/a.txt", while "~other" is treated as a relative path.
        if (p.equals( "~" ) || p.startsWith( "~/" )) {
            return Path.of( System.getProperty( "user.home" ) + p.substring( 1 ) ).normalize();
        }
        Path path = Path.of( p );
        // Relative input is resolved under root() and ".." is collapsed; for example, root /srv
        // with "data/../x" gives /srv/x.
        return (path.isAbsolute() ? path : root().resolve( path )).toAbsolutePath().normalize();
    }

    /** The subdirectories by name. */
    List<String> directories( Path dir );

    /** The files by name. */
    List<String> files( Path dir );

    /** The complete content as text, if it can be read. */
    Optional<String> read( Path file );

    /** The last lines of the content. */
    default Optional<String> tail( Path file, int lines ) {
        // Reads the whole file and then cuts it, so an unreadable file gives empty.
        return read( file ).map( text -> lastLines( text, lines ) );
    }

    static String lastLines( String text, int lines ) {
        // Splits on any line break (\R) and rejoins with "\n", so CRLF becomes LF and trailing
        // empty lines are dropped. With 10 lines and lines=3, from is 7 and the last three are
        // kept. A larger count keeps everything, and 0 or a negative count gives an empty string.
        String[] all = text.split( "\\R" );
        int from = Math.max( 0, all.length - Math.max( 0, lines ) );
        return String.join( "\n", Arrays.asList( all ).subList( from, all.length ) );
    }

    /** Writes the complete content. */
    void write( Path file, String content );

    boolean exists( Path file );

    void delete( Path file );

}
