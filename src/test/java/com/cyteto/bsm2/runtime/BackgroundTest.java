/*
 * What the runtime does without a request, and what every request rests on, on the running
 * example: the timed action (woken by an action, once per due time across two runtimes, never in
 * an inactive tenant), housekeeping, the source templates, the config layers and the translations.
 */
package com.cyteto.bsm2.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.bsm2.server.ExampleServer;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives a running example app through its JSON API and reaches into its runtime for the jobs,
 * edit, auth and snapshot stores, to check work done off the request path. Each test has its own
 * temporary root and so its own database, and the clock-driven tests share one MovingClock with
 * the runtime. The helpers prefix "/api" to a call, require a save answer to say saved before
 * reading its document id, and read the effective StocktakeMinutes value from an edit answer.
 * Config and tenant checks switch the session between the system and main tenants, and each switch
 * is kept by later calls.
 */
class BackgroundTest {

  /**
   * Parses the body without checking the status code, so the tests can read problem and violations
   * fields from refused answers.
   */
  private static JsonNode call( ExampleServer app, String method, String path, String body )
      throws Exception {
    return ExampleServer.json( app.send( method, "/api" + path, body ) );
  }

  private static String id( JsonNode saved ) {
    // Fails with the whole answer as the message, so a violation shows here and not later as an
    // empty id.
    assertEquals( "saved", saved.path( "outcome" ).asText(), saved.toString() );
    return saved.path( "document" ).path( "id" ).asText();
  }

  private static String minutes( JsonNode edit ) {
    // path() never yields null, so an absent field reads as an empty string here.
    return edit.path( "effective" ).path( "StocktakeMinutes" ).path( "value" ).asText();
  }

  @Test
  void theTimedActionRunsWhenWokenOnceAcrossRuntimesAndNotInAnInactiveTenant(
      @TempDir Path root ) throws Exception {
    // On the system clock, because the timer thread has to run in real time.
    try( ExampleServer app = new ExampleServer( root, Map.of() ) ) {
      app.loginAdmin();
      // The hall is saved first because the asset's Location field takes its id.
      String hall = id( app.save( "{\"template\":\"Location\"}", "Name", "Hall" ) );
      String desk = id( app.save( "{\"template\":\"Asset\"}", "Name", "Desk", "Location", hall ) );
      // Retire wakes Location.Stocktake, which the runtime's timer then runs.
      call( app, "POST", "/actions/Asset/Retire", "{\"id\":\"" + desk
          + "\",\"inputs\":{\"Reason\":\"old\"}}" );
      String stock = "/documents/Location/" + hall + "/series/Stock?step=all";
      // Polls up to 100 times, 100 ms apart (about ten seconds), because the timer runs the action
      // on its own thread.
      for( int i = 0; i < 100 && call( app, "GET", stock, null ).path( "points" ).isEmpty(); i++ ) {
        Thread.sleep( 100 );
      }
      // If the loop ran out, get(0) on the empty points gives null, and the test fails here.
      assertEquals( "1", call( app, "GET", stock, null ).path( "points" ).get( 0 ).get( 1 )
          .asText() );

      // A second app on the same root opens the same database and stands for a second runtime.
      try( ExampleServer second = new ExampleServer( root, Map.of() ) ) {
        app.runtime.jobs().wake( "main", "Location.Stocktake" );
        // Runnable::run makes runDue execute due jobs on the test thread, and the two counts are
        // added up. A sum of 1 shows that one due time ran once across both runtimes.
        assertEquals( 1, app.runtime.jobs().runDue( Runnable::run, () -> {} )
            + second.runtime.jobs().runDue( Runnable::run, () -> {} ) );
      }

      // The Tenant document is saved while the session is on the system tenant.
      call( app, "POST", "/tenant", "{\"tenant\":\"system\"}" );
      String acme = id( app.save( "{\"template\":\"Tenant\"}", "Code", "acme", "Active", "false" ) );
      app.runtime.jobs().wake( "acme", "Location.Stocktake" );
      // The wake in the inactive tenant runs nothing.
      assertEquals( 0, app.runtime.jobs().runDue( Runnable::run, () -> {} ) );
      app.save( "{\"template\":\"Tenant\",\"id\":\"" + acme + "\"}", "Active", "true" );
      // The earlier wake is still due after reactivation, so this run takes it without a new wake.
      assertEquals( 1, app.runtime.jobs().runDue( Runnable::run, () -> {} ) );
    }
  }

  @Test
  void housekeepingRemovesExpiredEditsLoginSessionsAndOldHistory( @TempDir Path root )
      throws Exception {
    // The same clock drives the runtime, so advancing it ages every stored time at once.
    ExampleServer.MovingClock clock = new ExampleServer.MovingClock();
    try( ExampleServer app = new ExampleServer( root, Map.of(), clock ) ) {
      app.loginAdmin();
      // The save leaves history for expireHistory to find.
      id( app.save( "{\"template\":\"Asset\"}", "Name", "Desk" ) );
      // An edit session that is opened and never saved.
      String edit = call( app, "POST", "/edits", "{\"template\":\"Asset\"}" ).get( "sessionId" )
          .asText();
      // Jumps over a year at once, so the open edit, the login session and the history become old
      // enough to expire in one step.
      clock.advance( Duration.ofDays( 366 ) );
      assertEquals( 1, app.runtime.services().edits().expire() );
      assertTrue( app.runtime.auth().expire() >= 1 );
      // Both counts use at least 1, not an exact number.
      assertTrue( app.runtime.services().snapshots().store().expireHistory() >= 1 );
      // Once the edit and login sessions are gone, the edit's URL answers 401.
      assertEquals( 401, app.get( "/api/edits/" + edit ).statusCode() );
    }
  }

  @Test
  void sourcesConfigLayersAndTranslations( @TempDir Path root ) throws Exception {
    ExampleServer.MovingClock clock = new ExampleServer.MovingClock();
    // The example data is copied so the test can later overwrite manufacturers.json without
    // touching the example.
    Path data = Files.createDirectories( root.resolve( "files" ) );
    try( var files = Files.list( Path.of( "example", "data" ) ) ) {
      for( Path file : files.toList() ) {
        Files.copy( file, data.resolve( file.getFileName() ) );
      }
    }
    try( ExampleServer app = new ExampleServer( root, Map.of(), clock ) ) {
      app.loginAdmin();
      // Before DataFolder is set, a source list says what to fill in.
      assertTrue( call( app, "GET", "/documents/Supplier?limit=5", null ).path( "problem" )
          .asText().contains( "fill in DataFolder in Settings first" ) );
      // The failed read is cached like a good one, for the source's 10 seconds.
      clock.advance( Duration.ofSeconds( 11 ) );
      // A required config field is reported until a layer fills it; the system layer is shared.
      assertEquals( "required", call( app, "POST", "/edits", "{\"config\":\"Settings\"}" )
          .path( "violations" ).get( 0 ).path( "code" ).asText() );
      call( app, "POST", "/tenant", "{\"tenant\":\"system\"}" );
      // The system layer holds 30, the value the main layer falls back to.
      id( app.save( "{\"config\":\"Settings\"}", "DataFolder", data.toString(),
          "StocktakeMinutes", "30" ) );
      // The system tenant's PasswordRules govern every password change.
      id( app.save( "{\"config\":\"PasswordRules\"}", "MinDigits", "3" ) );
      // "no-digits-here" has zero digits against MinDigits 3, so min_digits is the first
      // violation.
      assertEquals( "min_digits", call( app, "POST", "/password", "{\"current\":\""
          + app.initialPassword() + "\",\"password\":\"no-digits-here\"}" ).path( "violations" )
          .get( 0 ).path( "code" ).asText() );
      call( app, "POST", "/tenant", "{\"tenant\":\"main\"}" );
      String config = "{\"config\":\"Settings\"}";
      // The main layer's 5 overrides the system layer's 30.
      id( app.save( config, "StocktakeMinutes", "5" ) );
      assertEquals( "5", minutes( call( app, "POST", "/edits", config ) ) );
      // Clearing decides the field as empty; an empty value inherits the system layer again.
      id( app.save( config, "StocktakeMinutes", null ) );
      assertEquals( "", minutes( call( app, "POST", "/edits", config ) ) );
      id( app.save( config, "StocktakeMinutes", "" ) );
      assertEquals( "30", minutes( call( app, "POST", "/edits", config ) ) );

      // The earlier 11-second advance outlived the cached failed read, so the list now reads the
      // copied files.
      assertEquals( 2, call( app, "GET", "/documents/Supplier?limit=10", null ).path( "total" )
          .asInt() );
      assertEquals( "Ikea", call( app, "GET", "/documents/Manufacturer?limit=1&sort=Name", null )
          .path( "documents" ).get( 0 ).path( "values" ).path( "Name" ).asText() );
      assertEquals( 2, call( app, "GET", "/documents/Category?limit=10", null ).path( "total" )
          .asInt() );
      assertTrue( call( app, "GET", "/documents/Site?limit=10", null ).toString()
          .contains( "+49 30 2" ) );
      // With limit 5 and offset 5 this is the second page of five.
      JsonNode currencies = call( app, "GET", "/documents/Currency?limit=5&offset=5", null );
      assertEquals( 5, currencies.path( "documents" ).size() );
      assertTrue( currencies.path( "total" ).asInt() > 100 );
      // Supplier documents come from a source, so beginning an edit on one is refused.
      assertTrue( app.send( "POST", "/api/edits", "{\"template\":\"Supplier\"}" )
          .statusCode() >= 400 );

      // A changed file is read again once its cache time is over; a bad row is a problem.
      Files.writeString( data.resolve( "manufacturers.json" ), "[ { \"Code\": \"A\", \"Name\": "
          + "\"Acme\", \"Founded\": 1 }, { \"Code\": \"B\", \"Founded\": \"x\" } ]" );
      // The file has just changed, but the clock has not moved since the last read, so the cached
      // list still comes first.
      assertEquals( "LEN", call( app, "GET", "/documents/Manufacturer?limit=10", null )
          .path( "documents" ).get( 0 ).path( "id" ).asText() );
      // Eleven seconds passes the source's 10-second cache time.
      clock.advance( Duration.ofSeconds( 11 ) );
      JsonNode changed = call( app, "GET", "/documents/Manufacturer?limit=10", null );
      assertEquals( "Acme", changed.path( "documents" ).get( 0 ).path( "values" ).path( "Name" )
          .asText() );
      // Row 2 is the entry with no Name and a non-numeric Founded, while row 1 is still listed.
      assertTrue( changed.path( "problem" ).asText().contains( "row 2" ), changed.toString() );

      // German where the module has it, English where not, else the humanized name.
      String admin = call( app, "GET", "/documents/User", null ).get( 0 ).path( "id" ).asText();
      app.save( "{\"template\":\"User\",\"id\":\"" + admin + "\"}", "Language", "de" );
      // Logs in again after the language is set.
      app.loginAdmin();
      JsonNode german = call( app, "GET", "/templates/Asset", null );
      assertEquals( "Gegenstand", german.path( "caption" ).asText() );
      Map<String, String> captions = new java.util.HashMap<>();
      german.path( "fields" ).forEach( f -> captions.put( f.path( "name" ).asText(),
          f.path( "caption" ).asText() ) );
      assertEquals( "Gesamtwert", captions.get( "Total" ) );
      assertEquals( "Quantity in stock", captions.get( "Quantity" ) );
      assertEquals( "Serial", captions.get( "Serial" ) );
    }
  }
}
