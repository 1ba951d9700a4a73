/*
 * The operator's commands as both launchers call them, Commands.run with the bootstrap, the
 * distribution and the command line: accounts, version, systemd-unit, backup, and update and
 * rollback on a tree that DistributionBuilder built. A wrong command line answers 2, a failure 1.
 */
package com.cyteto.bsm2.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.bsm2.app.Distribution;
import com.cyteto.bsm2.config.Bootstrap;
import com.cyteto.bsm2.kit.DistributionBuilder;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Calls the operator commands in-process through Commands.run, capturing what they print to
 * System.out and System.err and the exit code they return. Each call loads a new Bootstrap on the
 * given root, so a later command sees what an earlier one wrote to that root's database and files.
 * The distribution comes from the root's own app/distribution when DistributionBuilder made the
 * tree, and from the example folder otherwise.
 */
class CommandsTest {

  private record Run( int code, String out, String err ) {}

  /** Runs a command as DevLauncher --command and Launcher do, on the example at root. */
  private static Run run( Path root, String... command ) {
    // Keeps the real streams to put back in finally, so a thrown command still leaves later output
    // visible.
    PrintStream out = System.out;
    PrintStream err = System.err;
    ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
    ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
    System.setOut( new PrintStream( outBytes, true, StandardCharsets.UTF_8 ) );
    System.setErr( new PrintStream( errBytes, true, StandardCharsets.UTF_8 ) );
    try {
      // HTTP port 0 and no environment entries, matching how ExampleServer starts the app.
      Bootstrap bootstrap = Bootstrap.load( ExampleServer.APP, Map.of(), Map.of(
          ExampleServer.APP + ".root", root.toString(), ExampleServer.APP + ".http.port", "0" ) );
      Path distribution = Files.isDirectory( root.resolve( "app/distribution" ) )
          ? root.resolve( "app/distribution" ) : ExampleServer.DISTRIBUTION;
      int code = Commands.run( bootstrap, Distribution.load( distribution ),
          CommandsTest.class.getClassLoader(), List.of( command ) );
      return new Run( code, outBytes.toString( StandardCharsets.UTF_8 ),
          errBytes.toString( StandardCharsets.UTF_8 ) );
    } finally {
      System.setOut( out );
      System.setErr( err );
    }
  }

  @Test
  void accountsResetPasswordForcesAChangeAndCreateAdminAddsOne( @TempDir Path root )
      throws Exception {
    // The first command on a fresh root sets up the database with its admin.
    assertTrue( run( root, "users" ).out().contains( "admin  active, system admin, password" ) );
    Run reset = run( root, "reset-password", "main", "admin" );
    // The new password is printed after the tenant name, as in "main: secret".
    Matcher password = Pattern.compile( "main: (\\S+)" ).matcher( reset.out() );
    assertTrue( password.find(), reset.out() );
    // An unknown user is a failure, answered with 1.
    assertEquals( 1, run( root, "reset-password", "main", "nobody" ).code() );

    Run created = run( root, "create-admin", "main", "boss", "--system-admin" );
    assertEquals( 0, created.code(), created.err() );
    assertTrue( run( root, "users", "main" ).out()
        .contains( "boss   active, system admin, one-time password" ) );

    // A server on the same root sees the password the command set.
    try( ExampleServer app = new ExampleServer( root, Map.of() ) ) {
      JsonNode session = ExampleServer.json( app.post( "/api/login",
          "{\"login\":\"admin\",\"password\":\"" + password.group( 1 ) + "\"}" ) );
      assertTrue( session.path( "mustChangePassword" ).asBoolean(), session.toString() );
      // Until the forced change is made, other API calls are refused with 403.
      assertEquals( 403, app.get( "/api/templates" ).statusCode() );
    }
  }

  @Test
  void versionSystemdUnitAndAWrongCommandLine( @TempDir Path root ) {
    assertTrue( run( root, "version" ).out().startsWith( "assets " ) );
    Run unit = run( root, "systemd-unit", "assets" );
    assertTrue( unit.out().contains( "User=assets" ) && unit.out().contains( "ExecStart=" + root
        .resolve( "app/bin/assets" ) ), unit.out() );
    // systemd reads these two paths as written, so a space in them is not quoted.
    Path spaced = root.resolve( "my shop" );
    // The path with a space is only put into the unit text.
    String spacedUnit = run( spaced, "systemd-unit" ).out();
    assertTrue( spacedUnit.contains( "\nWorkingDirectory=" + spaced + "\n" )
        && spacedUnit.contains( "\nEnvironmentFile=-" + spaced.resolve( "config/env" ) + "\n" ), spacedUnit );
    Run wrong = run( root, "users", "a", "b" );
    // Too many arguments is a wrong command line: code 2, with the usage on stderr.
    assertEquals( 2, wrong.code() );
    assertTrue( wrong.err().startsWith( "commands: users" ) );
  }

  @Test
  void backupWritesAZipOfDatabaseAndData( @TempDir Path root ) throws Exception {
    // Running any command first gives the backup a database and a data folder to save.
    run( root, "users" );
    Run backup = run( root, "backup", root.resolve( "saved" ).toString() );
    assertEquals( 0, backup.code(), backup.err() );
    // Takes the path after "Backup: ".
    Path zip = Path.of( backup.out().strip().substring( "Backup: ".length() ) );
    try( ZipFile file = new ZipFile( zip.toFile() ) ) {
      for( String entry : List.of( "database.db", "data/initial-admin-password" ) ) {
        assertTrue( file.getEntry( entry ) != null, entry );
      }
    }
  }

  @Test
  void updateToABuiltReleaseAndRollBack( @TempDir Path dir ) throws Exception {
    Path lib = Files.createDirectories( dir.resolve( "lib" ) );
    Path modules = Path.of( "example", "modules" );
    // Both releases come from the same modules and an empty lib, and differ only in version.
    Path root = DistributionBuilder.build( "assets", "1", modules, ExampleServer.DISTRIBUTION,
        lib, dir.resolve( "one" ) );
    DistributionBuilder.build( "assets", "2", modules, ExampleServer.DISTRIBUTION, lib,
        dir.resolve( "two" ) );
    Path tarball = dir.resolve( "assets-2.tgz" );
    // The tarball holds the release folder assets-2 that the build made below two.
    assertEquals( 0, new ProcessBuilder( "tar", "czf", tarball.toString(), "-C",
        dir.resolve( "two" ).toString(), "assets-2" ).inheritIO().start().waitFor() );

    Run update = run( root, "update", tarball.toString(), "--no-backup" );
    assertEquals( 0, update.code(), update.err() );
    // The trailing space keeps "assets 2" from also matching a version such as 21.
    assertTrue( run( root, "version" ).out().startsWith( "assets 2 " ) );
    assertEquals( 0, run( root, "rollback" ).code() );
    assertTrue( run( root, "version" ).out().startsWith( "assets 1 " ) );
    // A tarball that does not exist is a failure, answered with 1.
    assertEquals( 1, run( root, "update", dir.resolve( "none.tgz" ).toString() ).code() );
  }
}
