/*
 * The JSON API on the running example, one test per group of routes: sign-in and accounts,
 * templates, documents, edits, actions and health; with the rules they rest on (lockout, password
 * rules and a pending change, paging limits, filters, the version check, conflicts).
 */
package com.cyteto.bsm2.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

/**
 * Each test starts its own ExampleServer on a fresh temporary root. Most tests sign in as admin
 * first, and call sends JSON to a path under /api and parses the reply.
 */
class ApiTest {

  /**
   * Returns the response body as JSON whatever the status code, so a test reads the outcome or the
   * violations from the body.
   */
  private static JsonNode call( ExampleServer app, String method, String path, String body )
      throws Exception {
    return ExampleServer.json( app.send( method, "/api" + path, body ) );
  }

  /** Creates a document through an edit session and returns the saved document's id. */
  static String create( ExampleServer app, String template, String... fieldsAndValues )
      throws Exception {
    // fieldsAndValues alternate field name and value, as in "Name", "Hall". The whole reply is
    // shown if the outcome is not saved.
    JsonNode saved = app.save( "{\"template\":\"" + template + "\"}", fieldsAndValues );
    assertEquals( "saved", saved.path( "outcome" ).asText(), saved.toString() );
    return saved.path( "document" ).path( "id" ).asText();
  }

  @Test
  void signInLockoutPasswordChangeAndTenants( @TempDir Path root ) throws Exception {
    try( ExampleServer app = new ExampleServer( root, Map.of() ) ) {
      // The session route answers before sign-in and reports password sign-in as available, while
      // other routes give 401.
      assertTrue( call( app, "GET", "/session", null ).path( "methods" ).path( "password" )
          .asBoolean() );
      assertEquals( 401, app.get( "/api/templates" ).statusCode() );
      app.loginAdmin();
      // Switches the signed-in admin to the system tenant. The tenant admin is then created from
      // there, for tenant main.
      JsonNode system = call( app, "POST", "/tenant", "{\"tenant\":\"system\"}" );
      assertEquals( "system", system.path( "tenant" ).asText() );
      // A bare POST from a separate client, which carries none of app's cookies or headers, is
      // refused with 403.
      assertEquals( 403, HttpClient.newHttpClient().send( HttpRequest.newBuilder( URI.create(
          "http://localhost:" + app.server.port() + "/api/logout" ) ).POST( HttpRequest
          .BodyPublishers.noBody() ).build(), HttpResponse.BodyHandlers.discarding() ).statusCode() );
      assertEquals( "created", call( app, "POST", "/tenants/main/admin",
          "{\"login\":\"boss\",\"password\":\"Boss-password-1\"}" ).path( "outcome" ).asText() );
      call( app, "POST", "/logout", "" );

      // The one-time password of a new admin must be changed before anything else.
      JsonNode boss = ExampleServer.json( app.post( "/api/login",
          "{\"login\":\"boss\",\"password\":\"Boss-password-1\"}" ) );
      // After signing in as boss, other routes give 403 until the password is changed. A new
      // password that is too short is refused with the code min_length.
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

  @Test
  void templatesAsTheUsersRightsAndScopeAllow( @TempDir Path root ) throws Exception {
    try( ExampleServer app = new ExampleServer( root, Map.of() ) ) {
      app.loginAdmin();
      // findValues searches the whole fields tree for caption values, so the field with that
      // caption can sit at any depth.
      assertEquals( "Total value", call( app, "GET", "/templates/Asset", null ).path( "fields" )
          .findValues( "caption" ).stream().map( JsonNode::asText )
          .filter( "Total value"::equals ).findFirst().orElse( "" ) );
      // Even the admin gets 403 for Tenant documents, and an unknown template gives 404.
      assertEquals( 403, app.get( "/api/documents/Tenant" ).statusCode() );
      assertEquals( 404, app.get( "/api/templates/Nothing" ).statusCode() );
    }
  }

  @Test
  void documentsPagedFilteredSortedAndDeletedAtTheirVersion( @TempDir Path root )
      throws Exception {
    try( ExampleServer app = new ExampleServer( root, Map.of() ) ) {
      app.loginAdmin();
      String hall = create( app, "Location", "Name", "Hall" );
      // The Location field takes the id of the hall document, which links the laptop to it.
      String laptop = create( app, "Asset", "Name", "Laptop", "Location", hall );
      create( app, "Asset", "Name", "Desk", "Kind", "furniture" );

      // limit=1 returns one document, but total still counts both assets. Sorting by Name in
      // descending order puts Laptop before Desk.
      JsonNode page = call( app, "GET", "/documents/Asset?limit=1&sort=Name&desc=true", null );
      assertEquals( 2, page.path( "total" ).asInt() );
      assertEquals( "Laptop", page.path( "documents" ).get( 0 ).path( "values" ).path( "Name" )
          .asText() );
      // where.Kind filters on one field's value, while filter=Lap matches text. Each leaves one
      // asset.
      assertEquals( 1, call( app, "GET", "/documents/Asset?limit=10&where.Kind=furniture", null )
          .path( "total" ).asInt() );
      assertEquals( 1, call( app, "GET", "/documents/Asset?limit=10&filter=Lap", null )
          .path( "total" ).asInt() );
      // A limit of 501 is refused with 400.
      assertEquals( 400, app.get( "/api/documents/Asset?limit=501" ).statusCode() );
      // The hall's references list the laptop that links to it.
      assertEquals( "Asset", call( app, "GET", "/documents/Location/" + hall + "/references",
          null ).get( 0 ).path( "template" ).asText() );
      assertEquals( "create", call( app, "GET", "/documents/Asset/" + laptop + "/history", null )
          .path( "entries" ).get( 0 ).path( "operation" ).asText() );
      assertEquals( laptop, call( app, "GET", "/documents/Asset/" + laptop + "/graph", null )
          .path( "focus" ).path( "id" ).asText() );
      assertEquals( 1, call( app, "GET", "/search?q=Lap", null ).path( "types" ).get( 0 )
          .path( "total" ).asInt() );

      // Deleting at version 7 conflicts. Version 1, the version right after the create, deletes
      // the laptop, and reading it afterwards gives 404.
      assertEquals( "conflicted", call( app, "DELETE", "/documents/Asset/" + laptop
          + "?version=7", null ).path( "outcome" ).asText() );
      app.send( "DELETE", "/api/documents/Asset/" + laptop + "?version=1", null );
      assertEquals( 404, app.get( "/api/documents/Asset/" + laptop ).statusCode() );
    }
  }

  @Test
  void editsComputeRequireMoveConflictAndRebase( @TempDir Path root ) throws Exception {
    try( ExampleServer app = new ExampleServer( root, Map.of() ) ) {
      app.loginAdmin();
      // The saved values are derived: Serial ab-1 is stored as AB-1, and Total is Price times
      // Quantity, 2.5 × 4 = 10.
      String desk = create( app, "Asset", "Name", "Desk", "Serial", "ab-1", "Price", "2.5",
          "Quantity", "4" );
      JsonNode saved = call( app, "GET", "/documents/Asset/" + desk, null ).path( "values" );
      assertEquals( "AB-1", saved.path( "Serial" ).asText() );
      assertEquals( "10", saved.path( "Total" ).asText() );

      // A new child, moved to another parent before it is saved.
      String chair = create( app, "Asset", "Name", "Chair" );
      // Opens a session for a new child in the desk's Checks. Its parent is changed to the chair
      // before saving, so the check ends up under the chair.
      String check = call( app, "POST", "/edits", "{\"parentTemplate\":\"Asset\",\"parentId\":\""
          + desk + "\",\"children\":\"Checks\"}" ).path( "sessionId" ).asText();
      call( app, "PUT", "/edits/" + check + "/fields/Date", "{\"value\":\"2026-12-01\"}" );
      call( app, "PUT", "/edits/" + check + "/parent", "{\"id\":\"" + chair + "\"}" );
      call( app, "POST", "/edits/" + check + "/save", "" );
      assertEquals( 1, call( app, "GET", "/documents/Asset/" + chair + "/children/Checks", null )
          .size() );

      String edit = call( app, "POST", "/edits", "{\"template\":\"Asset\",\"id\":\"" + desk
          + "\"}" ).path( "sessionId" ).asText();
      // Clearing Name makes the save fail with the code required. The session stays open and is
      // fixed and reused below.
      call( app, "DELETE", "/edits/" + edit + "/fields/Name", null );
      assertEquals( "required", call( app, "POST", "/edits/" + edit + "/save", "" )
          .path( "violations" ).get( 0 ).path( "code" ).asText() );
      call( app, "PUT", "/edits/" + edit + "/fields/Name", "{\"value\":\"Desk\"}" );
      call( app, "PUT", "/edits/" + edit + "/fields/Note", "{\"value\":\"mine\"}" );

      // Retire commits a note meanwhile: the save conflicts, a refresh rebases and saves.
      call( app, "POST", "/actions/Asset/Retire", "{\"id\":\"" + desk
          + "\",\"inputs\":{\"Reason\":\"old\"}}" );
      assertEquals( "conflicted", call( app, "POST", "/edits/" + edit + "/save", "" )
          .path( "outcome" ).asText() );
      JsonNode rebased = call( app, "POST", "/edits/" + edit + "/refresh", "" );
      assertEquals( "retired", rebased.path( "document" ).path( "values" ).path( "Status" )
          .asText() );
      assertEquals( "saved", call( app, "POST", "/edits/" + edit + "/save", "" )
          .path( "outcome" ).asText() );
    }
  }

  @Test
  void anEditSessionSurvivesARestart( @TempDir Path root ) throws Exception {
    String edit;
    // The first server creates a session and sets Name. A second server on the same root saves
    // that session by its id after signing in again.
    try( ExampleServer app = new ExampleServer( root, Map.of() ) ) {
      app.loginAdmin();
      edit = call( app, "POST", "/edits", "{\"template\":\"Location\"}" ).path( "sessionId" )
          .asText();
      call( app, "PUT", "/edits/" + edit + "/fields/Name", "{\"value\":\"Cellar\"}" );
    }
    try( ExampleServer app = new ExampleServer( root, Map.of() ) ) {
      app.loginAdmin();
      assertEquals( "saved", call( app, "POST", "/edits/" + edit + "/save", "" )
          .path( "outcome" ).asText() );
    }
  }

  @Test
  void actionsWithFormConditionDownloadPageAndSeries( @TempDir Path root ) throws Exception {
    try( ExampleServer app = new ExampleServer( root, Map.of() ) ) {
      app.loginAdmin();
      String hall = create( app, "Location", "Name", "Hall" );
      String laptop = create( app, "Asset", "Name", "Laptop", "Location", hall );
      String retire = "/actions/Asset/Retire";
      // Without the Reason input, Retire is invalid. With it, Retire runs. Run again on the
      // retired laptop, it is notAvailable.
      assertEquals( "invalid", call( app, "POST", retire, "{\"id\":\"" + laptop + "\"}" )
          .path( "outcome" ).asText() );
      JsonNode done = call( app, "POST", retire, "{\"id\":\"" + laptop
          + "\",\"inputs\":{\"Reason\":\"broken\"}}" );
      assertEquals( "Laptop is retired", done.path( "message" ).asText() );
      assertEquals( "notAvailable", call( app, "POST", retire, "{\"id\":\"" + laptop
          + "\",\"inputs\":{\"Reason\":\"again\"}}" ).path( "outcome" ).asText() );

      // Count returns a download whose CSV content lists the assets with their status. Only the
      // retired laptop exists here.
      JsonNode count = call( app, "POST", "/actions/Asset/Count", "{}" );
      assertEquals( "Name,Status\nLaptop,retired\n", count.path( "download" ).path( "content" )
          .asText() );
      // Summary is an app-level action under /app/actions, and its page text counts the assets and
      // locations.
      assertEquals( "1 assets at 1 locations", call( app, "POST", "/app/actions/Summary", "{}" )
          .path( "page" ).path( "text" ).asText() );

      // Stocktake records the series point that the series route returns with step=all. The second
      // element of the first point is 1. step=day is refused with 400.
      call( app, "POST", "/actions/Location/Stocktake", "{}" );
      JsonNode series = call( app, "GET", "/documents/Location/" + hall + "/series/Stock?step=all",
          null );
      assertEquals( "1", series.path( "points" ).get( 0 ).get( 1 ).asText(), series.toString() );
      assertEquals( 400, app.get( "/api/documents/Location/" + hall + "/series/Stock?step=day" )
          .statusCode() );
    }
  }

  @Test
  void healthAnswersTheDatabaseRoundTripAnd503WithoutIt( @TempDir Path root ) throws Exception {
    try( ExampleServer app = new ExampleServer( root, Map.of() ) ) {
      // Health answers without sign-in.
      JsonNode health = ExampleServer.json( app.get( "/api/health" ) );
      assertEquals( "up", health.path( "database" ).asText() );
      // A directory where the SQLite file was: no connection opens any more.
      Path database = root.resolve( "data/assets.db" );
      java.nio.file.Files.delete( database );
      java.nio.file.Files.createDirectory( database );
      assertEquals( 503, app.get( "/api/health" ).statusCode() );
    }
  }
}
