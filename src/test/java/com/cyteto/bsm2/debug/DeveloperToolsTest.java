/*
 * DevLauncher's developer options on the running example: the debug port with DebugClient, as
 * --debug-port opens it, and the developer listener that --local-ui adds.
 */
package com.cyteto.bsm2.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.bsm2.server.ExampleServer;
import com.cyteto.bsm2.server.Server;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.URI;
import java.net.UnixDomainSocketAddress;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeveloperToolsTest {

  /**
   * Shared by every client() call, which resets it first, so after a call it holds only what that
   * call printed on both its output and its error stream.
   */
  private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

  /** DebugClient's exit code; what it printed is in printed. */
  private int client( Path home, String... args ) {
    // Prepends "--home" and the home directory, so client(home, "1 + 1") runs DebugClient with
    // ["--home", home, "1 + 1"], finds the port file under that home and prints to the same buffer
    // for both streams.
    printed.reset();
    PrintStream out = new PrintStream( printed, true, StandardCharsets.UTF_8 );
    String[] all = new String[ args.length + 2 ];
    all[ 0 ] = "--home";
    all[ 1 ] = home.toString();
    System.arraycopy( args, 0, all, 2, args.length );
    return DebugClient.run( all, out, out, home );
  }

  @Test
  void snippetsRunInTheAppAndAWrongTokenIsRefused( @TempDir Path root, @TempDir Path temporary )
      throws Exception {
    // A backslash in the home directory reaches the port file's socket path.
    Path home = temporary.resolve( "back\\slash" );
    // Creates the .bsm2 folder in the home, where the empty develop file is written and where the
    // port file appears once the port opens.
    Files.createDirectories( home.resolve( ".bsm2" ) );
    Files.writeString( home.resolve( ".bsm2/develop" ), "" );
    try( ExampleServer app = new ExampleServer( root, Map.of() ) ) {
      app.loginAdmin();
      // The id of the saved Location, which the snippet below must print as its result.
      String hall = app.save( "{\"template\":\"Location\"}", "Name", "Hall" ).path( "document" )
          .path( "id" ).asText();

      // Opens the port for five minutes; the port file it writes under home is what client() and
      // the hand-written connection below find.
      DebugPort.open( ExampleServer.APP, app.runtime.services(), Duration.ofMinutes( 5 ), "test",
          home, Clock.systemUTC() );
      try {
        // Two snippets in one call: the first prints through out, the second is an expression
        // whose value follows "=>", quoted as a string.
        assertEquals( 0, client( home, "out.println(\"reading\");",
            "app.store().list(\"main\", app.get(\"main\").templates().require(\"Location\")).get(0).id()" ),
            printed.toString() );
        assertTrue( printed.toString().contains( "reading" ) && printed.toString().contains( "=> \"" + hall ),
            printed.toString() );
        // A snippet that throws gives exit code 1, and the exception's message is still printed.
        assertEquals( 1, client( home, "throw new IllegalStateException(\"boom\");" ) );
        assertTrue( printed.toString().contains( "boom" ), printed.toString() );
        // The status line names the open application, assets, and when the port closes.
        assertEquals( 0, client( home, "--status" ) );
        assertTrue( printed.toString().startsWith( "open: assets until" ), printed.toString() );

        // A client that leaves before its answer is written ends only its own connection.
        Path portFile = home.resolve( ".bsm2/assets-debug" );
        // Properties.load treats backslashes as escapes, so the socket path with the backslash
        // home comes out right only if the port file wrote it escaped.
        Properties port = new Properties();
        port.load( new StringReader( Files.readString( portFile ) ) );
        try( SocketChannel gone = SocketChannel.open( UnixDomainSocketAddress.of( port.getProperty( "socket" ) ) ) ) {
          DataOutputStream request = new DataOutputStream( Channels.newOutputStream( gone ) );
          // Hello, token and a snippet that sleeps 500 ms; the channel closes at the end of the
          // try, before the answer can be written, and the later client call shows the port still
          // answers.
          DebugProtocol.write( request, DebugProtocol.HELLO, 64 );
          DebugProtocol.write( request, port.getProperty( "token" ), 256 );
          DebugProtocol.write( request, "Thread.sleep(500)", DebugProtocol.MAX_REQUEST_FRAME );
          request.flush();
        }
        // Another application's port that closes leaves this port's services in place.
        DebugPort.open( "other", app.runtime.services(), Duration.ofMinutes( 5 ), "test", home,
            Clock.systemUTC() );
        // Opening and closing "other" with the same services must not remove the services that
        // ExampleServer.APP's port uses, which the next call checks through --app.
        DebugPort.close( "other" );
        assertEquals( 0, client( home, "--app", ExampleServer.APP, "Debug.services() != null" ),
            printed.toString() );

        // With a wrong token the client exits with 2 and the snippet is not run, so no "=> 2"
        // appears.
        Files.writeString( portFile, Files.readString( portFile ).replaceAll( "token=\\w+", "token=wrong" ) );
        assertEquals( 2, client( home, "1 + 1" ) );
        assertFalse( printed.toString().contains( "=> 2" ) );
      } finally {
        // Closes the port even when an assertion fails, so it does not stay open past the test.
        DebugPort.close( ExampleServer.APP );
      }
    }
  }

  @Test
  void theDeveloperListenerAnswersAsTheDeveloperWithoutAPassword( @TempDir Path root ) throws Exception {
    // Port 0 lets the developer listener take a free port, read back through developerPort();
    // requests on it act as admin.
    try( ExampleServer app = new ExampleServer( root, Map.of(), Clock.systemUTC(),
        Optional.of( new Server.DeveloperListener( 0, "admin" ) ) ) ) {
      HttpClient plain = HttpClient.newHttpClient();
      // A plain client with no session cookie is logged in as admin on the developer port.
      JsonNode developer = ExampleServer.json( plain.send( HttpRequest.newBuilder( URI.create(
          "http://127.0.0.1:" + app.server.developerPort().orElseThrow() + "/api/session" ) ).build(),
          HttpResponse.BodyHandlers.ofString() ) );
      assertTrue( developer.path( "loggedIn" ).asBoolean(), developer.toString() );
      assertEquals( "admin", developer.path( "login" ).asText() );
      // The normal listener, without a login, reports no session, so the developer login holds
      // only on its own port.
      assertFalse( ExampleServer.json( app.get( "/api/session" ) ).path( "loggedIn" ).asBoolean() );
    }
  }
}
