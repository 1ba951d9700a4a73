/*
 * Command-line client for a debug port. It parses the options, picks a port file under the home
 * directory, and reads the socket, token and metadata from it. With --status it prints from that
 * file alone. Otherwise it sends three frames (hello, token, code) over a Unix domain socket,
 * reads back three frames (status, output, value), and maps the status to its exit code.
 */
package com.cyteto.bsm2.debug;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The remote control for the open debug port.
 * <p>
 * Reads Java from standard input with {@code -}, or from a file with {@code -f}.
 * Without either, the rest of the command line is taken as the code. Finds the port by
 * itself when only one port is open.
 */
public final class DebugClient {

    private DebugClient() {}


    public static void main( String[] args ) {
        // run takes the home directory as a parameter, so another directory can be passed in.
        System.exit( run( args, System.out, System.err,
                Path.of( System.getProperty( "user.home" ) ) ) );
    }


    /**
     * @return 0 = executed, 1 = executed with an error, 2 = unreachable or rejected
     */
    static int run( String[] args, PrintStream out, PrintStream err, Path home ) {
        String app = null;
        boolean status = false;
        String code = null;
        List< String > rest = new ArrayList<>();
        try {
            // Options are read in order, and a later "-" or "-f" replaces earlier code. An option
            // missing its argument reads past the array end, so ["--app"] ends with exit 2 in the
            // catch below.
            for( int i = 0; i < args.length; i++ ) {
                switch( args[ i ] ) {
                    case "--home" -> home = Path.of( args[ ++i ] );
                    case "--app" -> app = args[ ++i ];
                    case "--status" -> status = true;
                    case "-" -> code = new String( System.in.readAllBytes(), StandardCharsets.UTF_8 );
                    case "-f" -> code = Files.readString( Path.of( args[ ++i ] ), StandardCharsets.UTF_8 );
                    default -> rest.add( args[ i ] );
                }
            }
        }
        catch( IOException | ArrayIndexOutOfBoundsException ex ) {
            err.println( "bsm2debug: " + ex.getMessage() );
            return 2;
        }
        // Without "-" or "-f", the remaining words are joined with single spaces, so the three
        // arguments x + 1 become "x + 1". Once code is given, those words are ignored.
        if( code == null ) code = String.join( " ", rest );

        // This is the same directory under which DebugPort writes its port files.
        Path directory = home.resolve( DebugPort.DIRECTORY );
        Path portFile;
        try {
            portFile = portFile( directory, app );
        }
        catch( IOException ex ) {
            err.println( "bsm2debug: " + ex.getMessage() );
            return 2;
        }
        Properties port = new Properties();
        try {
            // The port file holds key=value lines as DebugPort writes them.
            port.load( new StringReader(
                    Files.readString( portFile, StandardCharsets.UTF_8 ) ) );
        }
        catch( IOException ex ) {
            err.println( "bsm2debug: cannot read " + portFile + ": " + ex.getMessage() );
            return 2;
        }

        // --status is handled before the blank-code check, so it needs no code.
        if( status ) {
            // Only the port file is read, the socket is not contacted.
            out.println( "open: " + port.getProperty( "app" ) + " until " + port.getProperty( "closes" )
                    + ", opened by " + port.getProperty( "openedBy" ) );
            return 0;
        }
        if( code.isBlank() ) {
            err.println( "bsm2debug: no code; see --help in DebugClient" );
            return 2;
        }

        try( SocketChannel channel = SocketChannel.open( StandardProtocolFamily.UNIX ) ) {
            channel.connect( UnixDomainSocketAddress.of( port.getProperty( "socket" ) ) );
            DataOutputStream requestOut =
                    new DataOutputStream( new BufferedOutputStream( Channels.newOutputStream( channel ) ) );
            // The frames go in the fixed order hello, token, code, and write cuts any text longer
            // than the given maximum.
            DebugProtocol.write( requestOut, DebugProtocol.HELLO, 64 );
            DebugProtocol.write( requestOut, port.getProperty( "token" ), 256 );
            DebugProtocol.write( requestOut, code, DebugProtocol.MAX_REQUEST_FRAME );
            // The buffered frames must be flushed before the reply is read, otherwise they stay in
            // the buffer while the client waits.
            requestOut.flush();

            DataInputStream responseIn =
                    new DataInputStream( new BufferedInputStream( Channels.newInputStream( channel ) ) );
            DebugProtocol.Status result =
                    DebugProtocol.Status.valueOf( DebugProtocol.read( responseIn, 16 ) );
            String output = DebugProtocol.read( responseIn, DebugProtocol.MAX_RESPONSE_FRAME );
            String value = DebugProtocol.read( responseIn, DebugProtocol.MAX_RESPONSE_FRAME );

            out.print( output );
            // A line break is added only when the output does not end with one.
            if( !output.isEmpty() && !output.endsWith( "\n" ) ) out.println();
            if( !value.isEmpty() ) out.println( "=> " + value );
            return switch( result ) {
                case OK -> 0;
                case ERROR -> 1;
                case DENIED -> 2;
            };
        }
        catch( IOException | IllegalArgumentException ex ) {
            // Covers a port file that lived on although the port has closed.
            err.println( "bsm2debug: " + ex.getMessage() );
            return 2;
        }
    }


    /**
     * The port to use: explicitly named, or the only one. The socket is not probed here,
     * the connection tells that on the spot.
     */
    private static Path portFile( Path directory, String app ) throws IOException {
        // A named app must have a regular file "<app>-debug".
        if( app != null ) {
            Path file = directory.resolve( app + "-debug" );
            if( !Files.isRegularFile( file ) ) {
                throw new IOException( "no open debug port of " + app + " (" + file + ")" );
            }
            return file;
        }
        List< Path > files = new ArrayList<>();
        // A missing directory counts as no open port.
        if( Files.isDirectory( directory ) ) {
            try( DirectoryStream< Path > stream =
                         Files.newDirectoryStream( directory, "*-debug" ) ) {
                stream.forEach( files::add );
            }
        }
        if( files.isEmpty() ) {
            throw new IOException( "no open debug port in " + directory );
        }
        // With more than one port open, the caller must choose one with --app.
        if( files.size() > 1 ) {
            throw new IOException( "several debug ports are open, choose one with --app: " + files );
        }
        return files.get( 0 );
    }

}
