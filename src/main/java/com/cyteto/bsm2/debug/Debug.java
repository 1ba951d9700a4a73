/*
 * Static entry point for the code snippets a debug session runs. It hands out the application
 * services that DebugPort sets and a PrintStream whose bytes go to the current session stream.
 * Both are set through package-private setters. Until services are set, app(), services() and as()
 * throw.
 */
package com.cyteto.bsm2.debug;

import com.cyteto.bsm2.app.AppSnapshots;
import com.cyteto.bsm2.service.AppServices;
import com.cyteto.bsm2.service.UserSession;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * Everything a snippet may do.
 */
public final class Debug {

    /**
     * Set by {@link DebugPort} with the running application, empty otherwise.
     */
    private static volatile AppServices services;

    /**
     * Where the session output currently goes. Discarded while no port is open.
     */
    private static volatile OutputStream target = OutputStream.nullOutputStream();

    /**
     * What the session prints goes to the current {@link #target}.
     */
    private static final PrintStream OUT = new PrintStream(
            new OutputStream() {
                @Override
                public void write( int b ) throws IOException {
                    // target is read on every write, so output() can redirect the same PrintStream
                    // that the snippets hold in their startup variable "out".
                    target.write( b );
                }

                @Override
                public void write( byte[] b, int off, int len ) throws IOException {
                    target.write( b, off, len );
                }
            }, true, StandardCharsets.UTF_8 );


    private Debug() {}


    /**
     * The running application, read-only.
     */
    public static AppSnapshots app() {
        return services().snapshots();
    }


    /**
     * The production services of this VM. For writes, everything goes through these.
     *
     * @throws IllegalStateException No debug port is open.
     */
    public static AppServices services() {
        // Reading the volatile field once means a concurrent services(null) between the check and
        // the return cannot yield null.
        AppServices current = services;
        if( current == null ) {
            throw new IllegalStateException( "No debug port is open" );
        }
        return current;
    }


    /**
     * An acting identity that the port opener names.
     */
    public static UserSession as( String tenant, String user ) {
        return services().as( tenant, user );
    }


    /**
     * The output of the session.
     */
    public static PrintStream out() {
        return OUT;
    }


    static void services( AppServices app ) {
        // Passing null clears the services, and DebugPort does so when its last open port closes.
        services = app;
    }


    static void output( OutputStream stream ) {
        target = stream;
    }

}
