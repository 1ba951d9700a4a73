/*
 * Opens, tracks and closes per-application debug ports in a static registry. open checks the
 * developer file and the lifetime, ends any earlier port of the same application, and prepares an
 * owner-only directory. It then creates a random token, hands the services to Debug, starts a
 * JShellRunner and a DebugServer on a Unix socket, and finally writes the port file that
 * DebugClient reads. PORTS and LAST_REASON are changed only under the class lock. Whatever ends a
 * port, the server's onClose callback runs closed(), which releases the shell and the port file.
 */
package com.cyteto.bsm2.debug;

import com.cyteto.bsm2.service.AppServices;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Operating and closing the debug port of an application.
 * <p>
 * Only with an existing {@code ~/.bsm2/develop}, and so only on a development system.
 * At close, the shell and the port file go with it.
 */
public final class DebugPort {

    private static final System.Logger LOG = System.getLogger( DebugPort.class.getName() );

    /**
     * Lives in the user's home directory, directly under this name.
     */
    public static final String DIRECTORY = ".bsm2";
    /**
     * Together with DIRECTORY this forms ~/.bsm2/develop, the file that allowed() checks.
     */
    public static final String DEVELOPER_FILE = "develop";

    public static final Duration DEFAULT_LIFETIME = Duration.ofHours( 8 );
    /**
     * open enforces this upper bound together with a lower bound of one minute.
     */
    public static final Duration MAX_LIFETIME = Duration.ofHours( 24 );

    /**
     * Setup for the snippets.
     */
    public static final List< String > STARTUP = List.of(
            "import java.math.*;",
            "import java.time.*;",
            "import java.util.*;",
            "import com.cyteto.bsm2.app.*;",
            "import com.cyteto.bsm2.config.*;",
            "import com.cyteto.bsm2.document.*;",
            "import com.cyteto.bsm2.store.*;",
            "import com.cyteto.bsm2.template.*;",
            "import com.cyteto.bsm2.value.*;",
            "import com.cyteto.bsm2.action.*;",
            "import com.cyteto.bsm2.edit.*;",
            "import com.cyteto.bsm2.service.*;",
            "import com.cyteto.bsm2.debug.Debug;",
            "var app = Debug.app();",
            "var out = Debug.out();",
            "UserSession as( String tenant, String user ) { return Debug.as( tenant, user ); }" );


    /**
     * Current state of the port of an application.
     *
     * @param app         Application.
     * @param open        Whether the port is operable.
     * @param socket      Socket, when open.
     * @param closesAt    Closing moment, when open.
     * @param closeReason When not open: how the last port of this application ended.
     */
    public record Status(
            String app,
            boolean open,
            Optional< Path > socket,
            Optional< Instant > closesAt,
            Optional< String > closeReason
    ) {}


    /**
     * Bundles what closed() must release when a port ends.
     */
    private record Opened( DebugServer server, JShellRunner runner, Path portFile, AppServices services ) {}


    /**
     * PORTS maps each application to its live port. LAST_REASON keeps how an application's last
     * port ended, which status reports while no port is open.
     */
    private static final Map< String, Opened > PORTS = new LinkedHashMap<>();
    private static final Map< String, String > LAST_REASON = new LinkedHashMap<>();

    // A clean end of the process closes all open ports.
    static {
        // Shutdown hooks run only on an orderly end of the JVM, not on a forced kill. A port file
        // left behind that way shows up in DebugClient as a failed connection.
        Runtime.getRuntime().addShutdownHook( new Thread( DebugPort::closeAll, "bsm2-debug-port-shutdown" ) );
    }


    private DebugPort() {}


    /**
     * Whether the current machine is a development system.
     */
    public static boolean allowed() {
        return allowed( home() );
    }


    public static boolean allowed( Path home ) {
        // Only a regular file counts, so a directory named "develop" does not.
        return Files.isRegularFile( home.resolve( DIRECTORY ).resolve( DEVELOPER_FILE ) );
    }


    /**
     * Opens the port of an application. Closing happens by itself after reaching the lifetime.
     * <p>
     * Opening a port of one that is already open ends the old one first.
     *
     * @throws IllegalStateException No developer file on the machine.
     */
    public static Status open(
            String app,
            AppServices services,
            Duration lifetime,
            String openedBy
    ) {
        return open( app, services, lifetime, openedBy, home(), Clock.systemUTC() );
    }


    /**
     * {@link #open(String, AppServices, Duration, String)} with freely chosen home
     * directory and clock.
     */
    public static synchronized Status open(
            String app,
            AppServices services,
            Duration lifetime,
            String openedBy,
            Path home,
            Clock clock
    ) {
        // Throws before anything is created on disk.
        if( !allowed( home ) ) {
            throw new IllegalStateException( "The debug port needs the developer file "
                    + home.resolve( DIRECTORY ).resolve( DEVELOPER_FILE )
                    + " (never part of a distribution)" );
        }
        // Both bounds are inclusive: exactly 1 minute and exactly 24 hours pass, while 30 seconds
        // or 25 hours throw.
        if( lifetime.compareTo( Duration.ofMinutes( 1 ) ) < 0 || lifetime.compareTo( MAX_LIFETIME ) > 0 ) {
            throw new IllegalArgumentException( "Lifetime between 1 minute and 24 hours, not " + lifetime );
        }
        // If the old port's closed() runs only after this method, its identity check keeps it from
        // removing the new entry or clearing the new services.
        close( app, "opened again" );

        Path directory = privateDirectory( home.resolve( DIRECTORY ) );
        Path socket = directory.resolve( app + "-debug.sock" );
        // The length is counted in UTF-8 bytes, not characters, since socket addresses are byte
        // strings.
        if( socket.toString().getBytes( StandardCharsets.UTF_8 ).length > 100 ) {
            // Unix domain socket paths have a small length limit.
            throw new IllegalStateException( "Socket path too long for the operating system: " + socket );
        }
        Path portFile = directory.resolve( app + "-debug" );

        // 32 random bytes give a 64-character hex token, within the 256-byte limit DebugClient
        // uses for the token frame.
        byte[] tokenBytes = new byte[ 32 ];
        new SecureRandom().nextBytes( tokenBytes );
        String token = HexFormat.of().formatHex( tokenBytes );

        // Must happen before the startup lines run, because "var app = Debug.app()" throws while
        // no services are set.
        Debug.services( services );
        JShellRunner runner = new JShellRunner( STARTUP );
        DebugServer server = null;
        try {
            // The server gets the chosen lifetime, the default idle, request-timeout and refusal
            // limits, and a supplier that re-checks the developer file.
            server = new DebugServer( socket, token, runner,
                    new DebugServer.Limits(
                            lifetime,
                            DebugServer.Limits.DEFAULT.idle(),
                            DebugServer.Limits.DEFAULT.requestTimeout(),
                            DebugServer.Limits.DEFAULT.maxRefused() ),
                    () -> allowed( home ),
                    clock );
            // The port file is written only once the server exists, and its keys are exactly those
            // DebugClient reads; its properties parser takes a backslash as an escape, so those are
            // doubled.
            writePrivate( portFile,
                    "app=" + app + "\n"
                    + "socket=" + socket.toString().replace( "\\", "\\\\" ) + "\n"
                    + "token=" + token + "\n"
                    + "openedBy=" + openedBy.replace( "\\", "\\\\" ) + "\n"
                    + "closes=" + server.closesAt() + "\n" );
        }
        catch( IOException ex ) {
            // No Opened entry exists yet for closed() to release, so the server and the shell are
            // closed here.
            if( server != null ) {
                server.close();
            }
            runner.close();
            throw new UncheckedIOException( "Cannot open the debug port of " + app, ex );
        }

        Opened opened = new Opened( server, runner, portFile, services );
        PORTS.put( app, opened );
        // The old reason is cleared so that, when this port ends, closed() stores the server's own
        // reason unless close() has recorded one first.
        LAST_REASON.remove( app );
        // Whichever way the port ends, the Opened entry must leave, otherwise status()
        // keeps lying about it. Only the port still registered clears the entry.
        server.onClose( () -> closed( app, opened ) );
        LOG.log( System.Logger.Level.INFO, "DebugPort: opened for {0} by {1} at {2} until {3}",
                app, openedBy, socket, server.closesAt() );
        return status( app );
    }


    public static synchronized Status status( String app ) {
        Opened opened = PORTS.get( app );
        // This also covers an entry whose server has ended before closed() removed it.
        if( opened == null || !opened.server.isOpen() ) {
            return new Status( app, false, Optional.empty(), Optional.empty(),
                    Optional.ofNullable( LAST_REASON.get( app ) ) );
        }
        return new Status( app, true,
                Optional.of( opened.server.socket() ), Optional.of( opened.server.closesAt() ),
                Optional.empty() );
    }


    /**
     * Closes the port ahead of the time. Nothing happens if it is not open.
     */
    public static void close( String app ) {
        close( app, "closed" );
    }


    private static synchronized void close( String app, String reason ) {
        Opened opened = PORTS.get( app );
        if( opened == null ) return;
        // The reason is stored before the server closes, so the putIfAbsent in closed() keeps it.
        // After close(app), status reports "closed".
        LAST_REASON.put( app, reason );
        opened.server.close();
    }


    /**
     * Clean end of the parent process.
     */
    private static synchronized void closeAll() {
        // Iterates over a copy because close can lead to closed() removing entries from PORTS.
        for( String app : List.copyOf( PORTS.keySet() ) ) {
            close( app, "server shutdown" );
        }
    }


    /**
     * End-of-life bookkeeping whatever ended the port: closes the shell and deletes the
     * port file.
     */
    private static synchronized void closed( String app, Opened opened ) {
        // This runs on every way a port ends, since open registers it with onClose.
        opened.runner.close();
        try {
            Files.deleteIfExists( opened.portFile );
        }
        catch( IOException ex ) {
            // The port is closed already; only the leftover file remains.
            LOG.log( System.Logger.Level.WARNING, "DebugPort: cannot delete " + opened.portFile, ex );
        }
        // The identity check stops a late callback of a replaced port from removing its successor
        // or clearing the successor's services. A port of another application that is still open
        // gets its services back, the latest opened first.
        if( PORTS.get( app ) == opened ) {
            PORTS.remove( app );
            LAST_REASON.putIfAbsent( app, opened.server.closeReason() );
            Debug.services( PORTS.isEmpty() ? null : List.copyOf( PORTS.values() ).getLast().services() );
        }
    }


    static Path home() {
        return Path.of( System.getProperty( "user.home" ) );
    }


    private static Path privateDirectory( Path directory ) {
        try {
            Files.createDirectories( directory );
            // Access is limited to the owner only where the file store supports POSIX attributes;
            // elsewhere the directory keeps its default permissions.
            if( Files.getFileStore( directory ).supportsFileAttributeView( "posix" ) ) {
                Files.setPosixFilePermissions( directory, PosixFilePermissions.fromString( "rwx------" ) );
            }
        }
        catch( IOException ex ) {
            throw new UncheckedIOException( "Cannot prepare " + directory, ex );
        }
        return directory;
    }


    /**
     * Atomic and with owner-only, so that there is no window of a readable port file.
     */
    private static void writePrivate( Path file, String content ) throws IOException {
        // The temporary file lies in the same directory, so the move can be atomic.
        Path temporary = file.resolveSibling( file.getFileName() + ".tmp" );
        // A leftover from an earlier failed write is removed first, so the createFile below fails
        // only if the file reappears in between.
        Files.deleteIfExists( temporary );
        try {
            if( Files.getFileStore( file.getParent() ).supportsFileAttributeView( "posix" ) ) {
                // The permissions are applied at creation, before any content is written.
                Files.createFile( temporary,
                        PosixFilePermissions.asFileAttribute( PosixFilePermissions.fromString( "rw-------" ) ) );
            }
            else {
                Files.createFile( temporary );
            }
        }
        catch( FileAlreadyExistsException ex ) {
            // No one may write into the port file quietly.
            throw new IOException( "Somebody else creates " + temporary, ex );
        }
        Files.writeString( temporary, content, StandardCharsets.UTF_8 );
        // A reader sees either the old or the new port file, never a partial one. A file system
        // without atomic moves throws an IOException here.
        Files.move( temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE );
    }

}
