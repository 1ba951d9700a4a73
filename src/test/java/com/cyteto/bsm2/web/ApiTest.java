/*
 * The JSON API on the running example, one test per group of routes: sign-in and accounts,
 * templates, documents, edits, actions and health; with the rules they rest on (lockout, password
 * rules and a pending change, paging limits, filters, the version check, conflicts).
 */
package com.cyteto.bsm2.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.bsm2.server.ExampleServer;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApiTest {

  private static JsonNode call( ExampleServer app, String method, String path, String body )
      throws Exception {
    return ExampleServer.json( app.send( method, "/api" + path, body ) );
  }

  /** Creates a document through an edit session and returns the saved document's id. */
  static String create( ExampleServer app, String template, String... fieldsAndValues )
      throws Exception {
    String session = call( app, "POST", "/edits", "{\"template\":\"" + template + "\"}" )
        .get( "sessionId" ).asText();
    for( int i = 0; i < fieldsAndValues.length; i += 2 ) {
      call( app, "PUT", "/edits/" + session + "/fields/" + fieldsAndValues[ i ],
          "{\"value\":\"" + fieldsAndValues[ i + 1 ] + "\"}" );
    }
    JsonNode saved = call( app, "POST", "/edits/" + session + "/save", "" );
    assertEquals( "saved", saved.path( "outcome" ).asText(), saved.toString() );
    return saved.path( "document" ).path( "id" ).asText();
  }

  @Test
  void signInLockoutPasswordChangeAndTenants( @TempDir Path root ) throws Exception {
    try( ExampleServer app = new ExampleServer( root, Map.of() ) ) {
      assertTrue( call( app, "GET", "/session", null ).path( "methods" ).path( "password" )
          .asBoolean() );
      assertEquals( 401, app.get( "/api/templates" ).statusCode() );
      app.loginAdmin();
      JsonNode system = call( app, "POST", "/tenant", "{\"tenant\":\"system\"}" );
      assertEquals( "system", system.path( "tenant" ).asText() );
      assertEquals( 403, HttpClient.newHttpClient().send( HttpRequest.newBuilder( URI.create(
          "http://localhost:" + app.server.port() + "/api/logout" ) ).POST( HttpRequest
          .BodyPublishers.noBody() ).build(), HttpResponse.BodyHandlers.discarding() ).statusCode() );
      assertEquals( "created", call( app, "POST", "/tenants/main/admin",
          "{\"login\":\"boss\",\"password\":\"Boss-password-1\"}" ).path( "outcome" ).asText() );
      call( app, "POST", "/logout", "" );

      // The one-time password of a new admin must be changed before anything else.
      JsonNode boss = ExampleServer.json( app.post( "/api/login",
          "{\"login\":\"boss\",\"password\":\"Boss-password-1\"}" ) );
      assertTrue( boss.path( "mustChangePassword" ).asBoolean(), boss.toString() );
      assertEquals( 403, app.get( "/api/templates" ).statusCode() );
      JsonNode weak = call( app, "POST", "/password",
          "{\"current\":\"Boss-password-1\",\"password\":\"short\"}" );
      assertEquals( "min_length", weak.path( "violations" ).get( 0 ).path( "code" ).asText() );
      assertEquals( "changed", call( app, "POST", "/password",
          "{\"current\":\"Boss-password-1\",\"password\":\"Boss-password-2\"}" )
          .path( "outcome" ).asText() );
      assertEquals( 200, app.get( "/api/templates" ).statusCode() );
      call( app, "POST", "/logout", "" );

      // The PasswordRules default: five failed logins lock the user, even its right password.
      for( int i = 0; i < 5; i++ ) {
        assertEquals( 401, app.post( "/api/login",
            "{\"login\":\"boss\",\"password\":\"wrong\"}" ).statusCode() );
      }
      assertEquals( 401, app.post( "/api/login",
          "{\"login\":\"boss\",\"password\":\"Boss-password-2\"}" ).statusCode() );
    }
  }
}
