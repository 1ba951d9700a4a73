/*
 * The first start of the README example as DevLauncher joins it: the runtime writes the initial
 * admin password, the server answers the sign-in, the templates, a new document's edit session,
 * a field change and the save, and the saved document is in the list.
 */
package com.cyteto.bsm2.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FirstStartTest {

  @Test
  void signInCreateSaveAndList( @TempDir Path root ) throws Exception {
    try( ExampleServer app = new ExampleServer( root, Map.of() ) ) {
      assertTrue( app.loginAdmin().path( "loggedIn" ).asBoolean(), "signed in" );
      assertTrue( app.get( "/api/templates" ).body().contains( "\"name\":\"Location\"" ) );

      JsonNode saved = app.save( "{\"template\":\"Location\"}", "Name", "Store room" );
      assertEquals( "saved", saved.path( "outcome" ).asText(), saved.toString() );

      assertTrue( app.get( "/api/documents/Location" ).body().contains( "Store room" ) );
    }
  }
}
