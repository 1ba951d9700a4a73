/*
 * The example on a real MariaDB server through MysqlDialect: the first-start flow of sign-in,
 * create, save, action and list survives a restart, and a backup's SQL dump loads into an empty
 * database that the app then serves. Runs when BSM2_TEST_MARIADB names the server (.ci/run sets
 * it up); skipped otherwise.
 */
package com.cyteto.bsm2.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.cyteto.bsm2.app.Distribution;
import com.cyteto.bsm2.config.Bootstrap;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test creates its own databases on the shared server and drops any database of the same name
 * first, so a rerun starts clean. The server address and credentials are read from the environment
 * once, when the class loads.
 */
class MariadbTest {

  /**
   * Used both as the JDBC URL for the server itself and as a prefix that a database name is
   * appended to, so its value must end where a database name can directly follow.
   */
  private static final String SERVER = System.getenv( "BSM2_TEST_MARIADB" );
  private static final String USER = System.getenv( "BSM2_TEST_MARIADB_USER" );
  private static final String PASSWORD = System.getenv( "BSM2_TEST_MARIADB_PASSWORD" );

  /** An empty database of that name, and the bootstrap properties that point the app at it. */
  private static Map<String, String> database( String name, Path root ) throws Exception {
    // Connects to the server without a database. The name is concatenated unquoted into the SQL,
    // so it must be a plain identifier such as bsm2_first.
    try( Connection connection = DriverManager.getConnection( SERVER, USER, PASSWORD );
        Statement statement = connection.createStatement() ) {
      statement.execute( "DROP DATABASE IF EXISTS " + name );
      statement.execute( "CREATE DATABASE " + name );
    }
    // The password goes into a file under the test root, and the property names that file with a
    // file: prefix instead of carrying the password. Both databases share this file, and the
    // second call rewrites it with the same content.
    Path secret = root.resolve( "db-password" );
    Files.writeString( secret, PASSWORD );
    return Map.of( "assets.db.url", SERVER + name, "assets.db.user", USER,
        "assets.db.password", "file:" + secret );
  }

  /**
   * Prefixes the path with /api and parses the response body as JSON.
   */
  private static JsonNode call( ExampleServer app, String method, String path, String body )
      throws Exception {
    return ExampleServer.json( app.send( method, "/api" + path, body ) );
  }

  @Test
  void signInCreateSaveRunListRestartBackupAndRestore( @TempDir Path root ) throws Exception {
    // Skips the test before any connection is attempted when the server is not configured.
    assumeTrue( SERVER != null, "BSM2_TEST_MARIADB is not set" );
    Map<String, String> first = database( "bsm2_first", root );
    try( ExampleServer app = new ExampleServer( root, first ) ) {
      app.loginAdmin();
      // The save reply carries the stored document, and its id is needed for the action call
      // below.
      String id = app.save( "{\"template\":\"Asset\"}", "Name", "Laptop" ).path( "document" )
          .path( "id" ).asText();
      // Retire takes a Reason input. The expected message shows that the action ran against the
      // Laptop document just saved.
      assertEquals( "Laptop is retired", call( app, "POST", "/actions/Asset/Retire", "{\"id\":\""
          + id + "\",\"inputs\":{\"Reason\":\"old\"}}" ).path( "message" ).asText() );
    }
    // A second server on the same root and database stands in for a restart. The history then
    // holds two entries: the create and the change made by Retire.
    try( ExampleServer app = new ExampleServer( root, first ) ) {
      app.loginAdmin();
      // The id from the first block is out of scope here, so the helper looks it up again from the
      // document list.
      assertEquals( 2, call( app, "GET", "/documents/Asset/" + id( app ) + "/history", null )
          .path( "entries" ).size() );
    }

    // A boolean column of another table in the database goes into the dump too.
    try( Connection connection = DriverManager.getConnection( SERVER + "bsm2_first", USER, PASSWORD );
        Statement statement = connection.createStatement() ) {
      // The flags table is not one of the app's tables. It checks that the backup dumps a BOOLEAN
      // column and that the value reads back as true after the restore.
      statement.execute( "CREATE TABLE flags (name VARCHAR(20), flag BOOLEAN)" );
      statement.execute( "INSERT INTO flags VALUES ('on', TRUE)" );
    }
    // Copied into a HashMap because the map from database is immutable. assets.root is added so
    // that the backup command works on the same root as the running servers.
    Map<String, String> properties = new HashMap<>( first );
    properties.put( "assets.root", root.toString() );
    Bootstrap bootstrap = Bootstrap.load( "assets", Map.of(), properties );
    // Runs the backup command outside the server, with the saved directory as its target. Exit
    // code 0 means success.
    assertEquals( 0, Commands.run( bootstrap, Distribution.load( ExampleServer.DISTRIBUTION ),
        getClass().getClassLoader(), List.of( "backup", root.resolve( "saved" ).toString() ) ) );
    Path zip;
    // The saved directory is new in this test, so its first entry is the archive the backup just
    // wrote.
    try( var files = Files.list( root.resolve( "saved" ) ) ) {
      zip = files.findFirst().orElseThrow();
    }
    Map<String, String> restored = database( "bsm2_restored", root );
    try( ZipFile file = new ZipFile( zip.toFile() );
        InputStream dump = file.getInputStream( file.getEntry( "database.sql" ) ) ) {
      // Loads the dump into the empty database with the mariadb command-line client, which must be
      // on the PATH. stderr is merged into stdout so that any client error appears in the failure
      // message.
      Process mariadb = new ProcessBuilder( "mariadb", "-u" + USER, "-p" + PASSWORD,
          "bsm2_restored" ).redirectErrorStream( true ).start();
      // Closing the client's input ends the dump, which lets the client finish and exit.
      try( var in = mariadb.getOutputStream() ) {
        dump.transferTo( in );
      }
      String out = new String( mariadb.getInputStream().readAllBytes() );
      assertEquals( 0, mariadb.waitFor(), out );
    }
    // A server on the restored database must show the retired Laptop, which proves the app's own
    // tables came back through the SQL dump.
    try( ExampleServer app = new ExampleServer( root, restored ) ) {
      app.loginAdmin();
      assertTrue( app.get( "/api/documents/Asset" ).body().contains( "\"Status\":\"retired\"" ) );
    }
    try( Connection connection = DriverManager.getConnection( SERVER + "bsm2_restored", USER, PASSWORD );
        Statement statement = connection.createStatement();
        ResultSet flag = statement.executeQuery( "SELECT flag FROM flags WHERE name = 'on'" ) ) {
      assertTrue( flag.next() && flag.getBoolean( 1 ) );
    }
  }

  /**
   * Returns the first Asset in the list. This gives the Laptop only because the test creates no
   * other asset.
   */
  private static String id( ExampleServer app ) throws Exception {
    return call( app, "GET", "/documents/Asset", null ).get( 0 ).path( "id" ).asText();
  }
}
