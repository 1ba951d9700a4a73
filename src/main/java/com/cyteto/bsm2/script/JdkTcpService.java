/*
 * Tests TCP reachability. The host is resolved first, then a plain Socket connects with the given
 * timeout and is closed at once. Every outcome comes back as a Result with the success flag,
 * elapsed milliseconds, an optional error and, once resolved, the address.
 */
package com.cyteto.bsm2.script;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.Optional;

/**
 * Connect with {@link Socket}: the result tells whether it connected, how long it took
 * and the resolved address.
 */
public final class JdkTcpService implements TcpService {

    @Override
    public Result connect( String host, int port, Duration timeout ) {
        long start = System.nanoTime();
        // The constructor resolves the host right away; an unresolved host fails without an
        // address and without a connect attempt.
        InetSocketAddress target = new InetSocketAddress( host, port );
        if (target.isUnresolved()) {
            return Result.failed( "unknown host " + host, millis( start ) );
        }
        String address = target.getAddress().getHostAddress();
        try (Socket socket = new Socket()) {
            // The timeout is clamped to int milliseconds. A zero Duration gives 0, which
            // Socket.connect treats as no timeout.
            socket.connect( target, (int) Math.min( Integer.MAX_VALUE, timeout.toMillis() ) );
            return Result.connected( millis( start ), address );
        }
        catch (SocketTimeoutException ex) {
            // A timeout reports the waited limit along with the resolved address.
            return new Result( false, millis( start ), Optional.of( "no answer within " + timeout.toMillis() + " ms" ), Optional.of( address ) );
        }
        catch (IOException ex) {
            // Other failures, such as a refused connection, report the exception message;
            // String.valueOf turns a null message into "null".
            return new Result( false, millis( start ), Optional.of( String.valueOf( ex.getMessage() ) ), Optional.of( address ) );
        }
    }

    private static long millis( long start ) {
        return (System.nanoTime() - start) / 1_000_000;
    }

}
