/*
 * The README example app, started for a test as DevLauncher starts it: Bootstrap on a temporary
 * root with a free port, AppRuntime.start and Server.start, and an HTTP client that keeps the
 * session cookie and sends the CSRF header.
 */
package com.cyteto.bsm2.server;

import com.cyteto.bsm2.app.Distribution;
import com.cyteto.bsm2.auth.AuthSettings;
import com.cyteto.bsm2.config.Bootstrap;
import com.cyteto.bsm2.runtime.AppRuntime;
import com.cyteto.bsm2.web.ApiServlet;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/** One running example app; close stops the server and the runtime. */
public final class ExampleServer implements AutoCloseable {

  /** The example's app name and its distribution folder, as the README starts it. */
  public static final String APP = "assets";
  public static final Path DISTRIBUTION = Path.of( "example", "assets" );

  private static final ObjectMapper JSON = new ObjectMapper();

  public final Path root;
  public final AppRuntime runtime;
  public final Server server;
  private final HttpClient client = HttpClient.newBuilder()
      .cookieHandler( new CookieManager() ).build();

  /** A clock that a test moves on, for what the runtime does when time has passed. */
  public static final class MovingClock extends Clock {
    private volatile Instant now = Instant.now();

    public void advance( Duration duration ) { now = now.plus( duration ); }

    @Override public Instant instant() { return now; }
    @Override public ZoneId getZone() { return ZoneOffset.UTC; }
    @Override public Clock withZone( ZoneId zone ) { return this; }
  }

  /** Starts the example on a new database below root; extra holds more bootstrap properties. */
  public ExampleServer( Path root, Map<String, String> extra ) {
    this( root, extra, Clock.systemUTC() );
  }

  /** Starts the example with the runtime on the given clock. */
  public ExampleServer( Path root, Map<String, String> extra, Clock clock ) {
    this( root, extra, clock, Optional.empty() );
  }

  /** Starts the example with DevLauncher's developer listener when one is given. */
  public ExampleServer( Path root, Map<String, String> extra, Clock clock,
      Optional<Server.DeveloperListener> developer ) {
    this.root = root;
    Map<String, String> properties = new HashMap<>( extra );
    properties.put( APP + ".root", root.toString() );
    properties.put( APP + ".http.port", "0" );
    Bootstrap bootstrap = Bootstrap.load( APP, Map.of(), properties );
    runtime = AppRuntime.start( bootstrap, Distribution.load( DISTRIBUTION ),
        ExampleServer.class.getClassLoader(), Map.of(),
        AuthSettings.DEFAULT.withPasswordLogin( bootstrap.auth().password() ), clock );
    server = Server.start( runtime, developer );
  }

  /** The password the first start wrote for admin. */
  public String initialPassword() throws IOException {
    return Files.readString( root.resolve( "data/initial-admin-password" ) ).strip();
  }

  /** Signs in as admin with the initial password and returns the session answer. */
  public JsonNode loginAdmin() throws Exception {
    return json( post( "/api/login", "{\"login\":\"admin\",\"password\":\""
        + initialPassword() + "\"}" ) );
  }

  public HttpResponse<String> get( String path ) throws Exception {
    return send( HttpRequest.newBuilder( uri( path ) ).GET() );
  }

  public HttpResponse<String> post( String path, String body ) throws Exception {
    return send( HttpRequest.newBuilder( uri( path ) ).POST( HttpRequest.BodyPublishers
        .ofString( body ) ) );
  }

  public HttpResponse<String> send( String method, String path, String body ) throws Exception {
    return send( HttpRequest.newBuilder( uri( path ) ).method( method, body == null
        ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString( body ) ) );
  }

  /** Begins an edit (new document or config layer), sets the fields (null clears one) and saves it. */
  public JsonNode save( String begin, String... fieldsAndValues ) throws Exception {
    String session = json( post( "/api/edits", begin ) ).get( "sessionId" ).asText();
    for( int i = 0; i < fieldsAndValues.length; i += 2 ) {
      String value = fieldsAndValues[ i + 1 ];
      send( value == null ? "DELETE" : "PUT", "/api/edits/" + session + "/fields/"
          + fieldsAndValues[ i ], value == null ? null : "{\"value\":\"" + value + "\"}" );
    }
    return json( post( "/api/edits/" + session + "/save", "" ) );
  }

  public static JsonNode json( HttpResponse<String> response ) throws IOException {
    return JSON.readTree( response.body() );
  }

  private URI uri( String path ) {
    return URI.create( "http://localhost:" + server.port() + path );
  }

  private HttpResponse<String> send( HttpRequest.Builder request ) throws Exception {
    return client.send( request.header( ApiServlet.CSRF_HEADER, "1" )
        .header( "Content-Type", "application/json" ).build(),
        HttpResponse.BodyHandlers.ofString() );
  }

  @Override
  public void close() {
    server.close();
    runtime.close();
  }
}
