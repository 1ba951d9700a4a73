/*
 * The OIDC sign-in of the running example through OidcServlet and OidcLogin, against the stand-in
 * provider in stubs/: the redirect legs followed by hand as a browser would, keeping cookies.
 */
package com.cyteto.bsm2.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.bsm2.server.ExampleServer;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import oidc.OidcProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The test drives one browser client through the OIDC start, the provider's authorize page and the
 * callback. Each step must be a 302, and the Location header gives the next address.
 */
class OidcTest {

  /** A browser of its own: keeps cookies, follows no redirects. */
  private final HttpClient browser = HttpClient.newBuilder().cookieHandler( new CookieManager() ).build();

  /**
   * Uses the shared browser so that cookies set in one step are sent in the next.
   */
  private HttpResponse<String> get( String uri ) throws Exception {
    return get( browser, uri );
  }

  private static HttpResponse<String> get( HttpClient client, String uri ) throws Exception {
    return client.send( HttpRequest.newBuilder( URI.create( uri ) ).build(),
        HttpResponse.BodyHandlers.ofString() );
  }

  /**
   * Fails unless the response is a 302, showing the body, and returns its Location header.
   */
  private static String location( HttpResponse<String> response ) {
    assertEquals( 302, response.statusCode(), response.body() );
    return response.headers().firstValue( "Location" ).orElseThrow();
  }

  /** From /auth/oidc/start through the provider; the callback address it redirects to. */
  private String throughProvider( String app, String start, String user ) throws Exception {
    String authorize = location( get( app + start ) );
    assertTrue( authorize.contains( "code_challenge=" ) && authorize.contains( "nonce=" ), authorize );
    return location( get( authorize + "&user=" + user ) );
  }

  @Test
  void signsInAtTheProviderAndFailsForAnUnknownIdentityABadStateAndAReplayedCode(
      @TempDir Path root ) throws Exception {
    // The client secret is given to the app as a file: reference to this file.
    Files.writeString( root.resolve( "secret" ), "s3cret" );
    try( OidcProvider provider = new OidcProvider( 0, "nobody", "assets", "s3cret" );
        ExampleServer app = new ExampleServer( root, Map.of(
            "assets.auth.oidc.active", "true",
            "assets.auth.oidc.issuer", provider.issuer(),
            "assets.auth.oidc.clientId", "assets",
            "assets.auth.oidc.clientSecret", "file:" + root.resolve( "secret" ),
            "assets.auth.oidc.label", "Stand-in",
            "assets.auth.oidc.icon", Path.of( "example/assets/icon.svg" ).toAbsolutePath().toString() ) ) ) {
      String base = "http://localhost:" + app.server.port();
      // The session route reports OIDC as available, with the configured label and the presence of
      // an icon.
      JsonNode methods = ExampleServer.json( app.get( "/api/session" ) ).path( "methods" );
      assertTrue( methods.path( "oidc" ).asBoolean() );
      assertEquals( "Stand-in", methods.path( "oidcLabel" ).asText() );
      assertTrue( methods.path( "oidcIcon" ).asBoolean() );

      app.loginAdmin();
      String admin = ExampleServer.json( app.get( "/api/documents/User" ) ).get( 0 ).path( "id" ).asText();
      // Saving alice as the admin's OidcIdentifier makes the provider identity alice sign in as
      // the admin user.
      app.save( "{\"template\":\"User\",\"id\":\"" + admin + "\"}", "OidcIdentifier", "alice" );

      // Following the callback redirects to /, and the browser's session is then signed in to
      // tenant main.
      String callback = throughProvider( base, "/auth/oidc/start?tenant=main", "alice" );
      assertTrue( callback.startsWith( base + OidcServlet.CALLBACK + "?" ), callback );
      assertEquals( "/", location( get( callback ) ) );
      JsonNode session = ExampleServer.json( get( base + "/api/session" ) );
      assertTrue( session.path( "loggedIn" ).asBoolean(), session.toString() );
      assertEquals( "main", session.path( "tenant" ).asText(), session.toString() );

      // The same code and state again, a state that was never issued, and an identity no user has.
      assertEquals( "/?sso=failed", location( get( callback ) ) );
      // A state that was never issued fails the same way as a replayed code.
      assertEquals( "/?sso=failed", location( get( base + OidcServlet.CALLBACK + "?code=x&state=forged" ) ) );
      // A separate client with its own cookie store follows the callback issued for bob. It is
      // sent to the failure page and stays signed out.
      HttpClient stranger = HttpClient.newBuilder().cookieHandler( new CookieManager() ).build();
      String unknown = throughProvider( base, "/auth/oidc/start", "bob" );
      assertEquals( "/?sso=failed", location( get( stranger, unknown ) ) );
      assertFalse( ExampleServer.json( get( stranger, base + "/api/session" ) ).path( "loggedIn" )
          .asBoolean() );
    }
  }
}
