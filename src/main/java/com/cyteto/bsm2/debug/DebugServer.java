/*
 * Runs a Unix domain socket that takes one snippet per connection and runs it through a Runner.
 * The constructor binds a non-blocking server channel, registers it for accepts and starts a
 * daemon thread running serve(). That thread wakes at least once a second, handles each accepted
 * connection inline, and after every pass asks reasonToClose whether a limit has been hit. handle
 * reads hello, token and code, refuses and counts bad requests, and writes status, output and
 * result back. Every shutdown path ends in the synchronized closeWith, and the volatile flags let
 * other threads see the shutdown.
 */
package com.cyteto.bsm2.debug;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.function.BooleanSupplier;

/**
 * The Unix domain socket behind the debug interface.
 *
 * <p>The protocol is: a hello, a token, the code; the token is compared with
 * {@link MessageDigest#isEqual} in constant time.
 *
 * <p>The socket closes itself – deleting its file and running the close action – when any of the
 * limits kicks in: the lifetime, the idle timeout, repeated wrong connections, the removal of the
 * developer file, or a failure. Closing is one-way; a new port needs a new start.
 */
public final class DebugServer implements AutoCloseable {

    private static final System.Logger LOG = System.getLogger( DebugServer.class.getName() );

    /** Executes one snippet and reports back. */
    @FunctionalInterface
    public interface Runner {

        Result run( String code );

    }


    /** The result of executing one snippet. */
    public record Result( boolean ok, String output, String result ) {
    }


    /** The limits at which the port closes itself. */
    public record Limits( Duration lifetime, Duration idle, Duration requestTimeout, int maxRefused ) {
        /**
         * Eight hours of lifetime, sixty idle minutes, thirty seconds to send a request, and
         * closing once three connections have been refused (refused >= 3).
         */
        public static final Limits DEFAULT = new Limits(
                Duration.ofHours( 8 ), Duration.ofMinutes( 60 ), Duration.ofSeconds( 30 ), 3 );
    }


    private final Path socket;
    /**
     * Kept as UTF-8 bytes so it can be compared byte by byte with the token a client sends; a null
     * token throws at getBytes.
     */
    private final byte[] token;
    private final Runner runner;
    private final Limits limits;
    /**
     * Asked on every loop pass and again for each accepted request; false closes the port or
     * denies the request.
     */
    private final BooleanSupplier allowed;
    private final Clock clock;

    private final ServerSocketChannel channel;
    private final Selector selector;
    private final Thread thread;
    /**
     * Starts as a no-op; closeWith runs whatever action is set at that moment, and only once.
     */
    private Runnable onClose = () -> {};

    /**
     * Fixed at construction: a start at 09:00 with the default limits gives 17:00.
     */
    private final Instant closesAt;
    /**
     * Starts at construction and is stamped before and after each run, so the idle timeout counts
     * from the end of the last accepted request.
     */
    private volatile Instant lastRequest;
    /**
     * Set first in closeWith; it stops the serve loop and makes later closeWith calls return at
     * once.
     */
    private volatile boolean closed;
    /**
     * Set only after the close action has run, so isOpen stays true until that action has
     * finished.
     */
    private volatile boolean released;
    private volatile String closeReason;

    /**
     * Only incremented, never reset; handle and refuse both run on the port thread.
     */
    private int refused;


    public DebugServer( Path socket, String token, Runner runner, Limits limits, BooleanSupplier allowed,
            Clock clock ) throws IOException {

        this.socket = socket;
        this.token = token.getBytes( StandardCharsets.UTF_8 );
        this.runner = Objects.requireNonNull( runner, "runner" );
        this.limits = Objects.requireNonNull( limits, "limits" );
        this.allowed = Objects.requireNonNull( allowed, "allowed" );
        this.clock = Objects.requireNonNull( clock, "clock" );
        closesAt = clock.instant().plus( limits.lifetime() );
        lastRequest = clock.instant();

        // A socket file left over from an earlier run would make bind fail, so it is removed
        // first.
        Files.deleteIfExists( socket );
        channel = ServerSocketChannel.open( StandardProtocolFamily.UNIX );
        try {
            channel.bind( UnixDomainSocketAddress.of( socket ) );
        } catch( IOException ex ) {
            channel.close();
            throw ex;
        }
        // A channel must be non-blocking before it can be registered with a selector.
        channel.configureBlocking( false );
        selector = Selector.open();
        channel.register( selector, SelectionKey.OP_ACCEPT );
        // Started last so every field is set before serve() runs; as a daemon thread it does not
        // keep the JVM alive.
        thread = Thread.ofPlatform().daemon().name( "bsm2-debug-port" ).start( this.serve() );

    }


    /** Sets the action that runs when the port closes. */
    public void onClose( Runnable action ) {
        // If the port has already closed, this action never runs.
        onClose = Objects.requireNonNull( action, "action" );
    }


    public Path socket() {
        return socket;
    }


    public Instant closesAt() {
        return closesAt;
    }


    public boolean isOpen() {
        return !released;
    }


    /**
     * Null while the port is open.
     */
    public String closeReason() {
        return closeReason;
    }


    @Override
    public void close() {
        // Calling it again, or after a self-close, does nothing.
        closeWith( "closed" );
    }


    private Runnable serve() {
        return () -> {
            try {
                while( !closed ) {
                    // The one-second timeout makes the limits get checked even when no client
                    // connects.
                    selector.select( 1000 );
                    // Clears all selected keys and reports whether there were any; only the accept
                    // key is registered, so a selection means a pending connection.
                    boolean accepted = selector.selectedKeys().removeIf( key -> true );
                    if( accepted ) {
                        // A non-blocking accept returns null when no connection is actually
                        // waiting.
                        SocketChannel connection = channel.accept();
                        if( connection != null ) {
                            // Handled on this thread, so a second client waits until the first
                            // request is answered.
                            try {
                                handle( connection );
                            } catch( IOException lost ) {
                                // A client that left before its answer was written ends only
                                // its own connection; the port keeps serving.
                            }
                        }
                    }
                    String reason = reasonToClose();
                    if( reason != null ) {
                        closeWith( reason );
                    }
                }
            } catch( IOException | RuntimeException | Error ex ) {
                // After a close, the closed selector throws here; that exception is expected and
                // dropped.
                if( !closed ) {
                    LOG.log( System.Logger.Level.ERROR, "DebugPort: failed", ex );
                    closeWith( "failed: " + ex );
                }
            }
        };
    }


    /** Returns why the port has to close, or {@code null}. */
    private String reasonToClose() {
        Instant now = clock.instant();
        // Checked first, so its reason wins when several limits hit in the same pass.
        if( !allowed.getAsBoolean() ) {
            return "developer file removed";
        }
        if( !now.isBefore( closesAt ) ) {
            return "lifetime over";
        }
        if( !now.isBefore( lastRequest.plus( limits.idle() ) ) ) {
            // toMinutes truncates: a ninety-second idle limit reads as 1 minutes.
            return "idle for " + limits.idle().toMinutes() + " minutes";
        }
        if( refused >= limits.maxRefused() ) {
            return refused + " refused connections";
        }
        return null;
    }


    private void handle( SocketChannel connection ) throws IOException {
        // The stream adapters from Channels need a blocking channel.
        connection.configureBlocking( true );

        // A peer that never sends a complete request must not hold the port.
        Thread watchdog = Thread.ofVirtual().start( () -> {
            try {
                // Closing the connection makes a pending read fail, so a stalled client ends up in
                // the incomplete-request branch.
                Thread.sleep( limits.requestTimeout() );
                connection.close();
            } catch( InterruptedException | IOException ignored ) {
                // Answered in time, or closed.
            }
        } );

        // The connection closes after one request and its answer.
        try( SocketChannel client = connection ) {
            DataInputStream in = new DataInputStream( new BufferedInputStream(
                    Channels.newInputStream( connection ) ) );
            DataOutputStream out = new DataOutputStream( new BufferedOutputStream(
                    Channels.newOutputStream( connection ) ) );

            String hello;
            String given;
            String code;
            try {
                hello = DebugProtocol.read( in, 64 );
                given = DebugProtocol.read( in, 256 );
                code = DebugProtocol.read( in, DebugProtocol.MAX_REQUEST_FRAME );
            } catch( IOException ex ) {
                // A read failure counts as a refusal, including one caused by the watchdog.
                refuse( out, "incomplete request: " + ex.getMessage() );
                return;
            } finally {
                // The interrupt ends the watchdog's sleep without closing the connection, so
                // requestTimeout bounds only the reading, not the run.
                watchdog.interrupt();
            }

            if( !DebugProtocol.HELLO.equals( hello ) ) {
                refuse( out, "unknown protocol" );
                return;
            }

            // isEqual also treats tokens of different lengths as unequal.
            if( !MessageDigest.isEqual( token, given.getBytes( StandardCharsets.UTF_8 ) ) ) {
                refuse( out, "wrong token" );
                return;
            }

            // A request with a valid token is denied here but is not counted as refused.
            if( !allowed.getAsBoolean() ) {
                respond( out, DebugProtocol.Status.DENIED, "developer file removed", "" );
                return;
            }

            // Limits are checked only after handle returns, so the idle check sees the stamp taken
            // after the run.
            lastRequest = clock.instant();
            // Only the first line of the code is logged.
            LOG.log( System.Logger.Level.INFO, "DebugPort: run {0}", code.lines().findFirst().orElse( "" ) );

            Result result;
            try {
                result = runner.run( code );
            } catch( RuntimeException ex ) {
                // An exception from the runner is reported as an ERROR answer with its text, and
                // the port keeps serving.
                result = new Result( false, ex.toString(), "" );
            }
            respond( out, result.ok() ? DebugProtocol.Status.OK : DebugProtocol.Status.ERROR, result.output(),
                    result.result() );
            lastRequest = clock.instant();
        }
    }


    private void refuse( DataOutputStream out, String why ) {
        // Counted before the reply is tried, so a refusal counts even when the peer is already
        // gone.
        refused++;
        LOG.log( System.Logger.Level.WARNING, "DebugPort: refused connection ({0}), {1} of {2}",
                why, refused, limits.maxRefused() );
        try {
            // The peer gets only DENIED and "refused"; the specific reason goes to the log alone.
            respond( out, DebugProtocol.Status.DENIED, "refused", "" );
        } catch( IOException ignored ) {
            // The peer is gone, it will not read the answer.
        }
    }


    private static void respond( DataOutputStream out, DebugProtocol.Status status, String output,
            String result ) throws IOException {
        // Three fields in a fixed order: status name, output, result. The flush sends the buffered
        // bytes.
        DebugProtocol.write( out, status.name(), 16 );
        DebugProtocol.write( out, output, DebugProtocol.MAX_RESPONSE_FRAME );
        DebugProtocol.write( out, result, DebugProtocol.MAX_RESPONSE_FRAME );
        out.flush();
    }


    /**
     * Being synchronized and checking closed, this body runs at most once, whichever thread calls
     * it first.
     */
    private synchronized void closeWith( String reason ) {
        if( closed ) {
            return;
        }
        closed = true;
        closeReason = reason;
        try {
            // Closing the selector ends the serve loop on its next select.
            selector.close();
            channel.close();
            Files.deleteIfExists( socket );
        } catch( IOException ex ) {
            LOG.log( System.Logger.Level.WARNING, "DebugPort: closing failed", ex );
        }
        LOG.log( System.Logger.Level.INFO, "DebugPort: closed ({0})", reason );
        // The close action runs after the socket file is deleted and before isOpen turns false.
        onClose.run();
        released = true;
        // A self-close runs on the port thread itself; it must not interrupt itself.
        if( Thread.currentThread() != thread ) {
            thread.interrupt();
        }
    }

}
