/*
 * The UI as the server maps it at "/": the page for "/" and for any path no servlet takes, the
 * icon sprite and the app icon; and an icon that is not in the sprite fails the app load.
 */
package com.cyteto.bsm2.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.bsm2.app.AppLoader;
import com.cyteto.bsm2.app.Distribution;
import com.cyteto.bsm2.server.ExampleServer;
import com.cyteto.bsm2.source.SourceException;

import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UiTest {

  @Test
  void thePageTheSpriteAndTheAppIconAreServed( @TempDir Path root ) throws Exception {
    try( ExampleServer app = new ExampleServer( root, Map.of() ) ) {
      // Both the root and a deep path that no servlet maps must get the same HTML page, and its
      // base href "/" makes relative links resolve from the root even at "/assets/Location/42".
      for( String path : new String[] { "/", "/assets/Location/42" } ) {
        HttpResponse<String> page = app.get( path );
        assertEquals( 200, page.statusCode(), path );
        // The header is checked with startsWith because it may carry a charset, and orElse("")
        // turns a missing header into a failed assertion rather than an exception.
        assertTrue( page.headers().firstValue( "Content-Type" ).orElse( "" )
            .startsWith( "text/html" ), path );
        assertTrue( page.body().contains( "<base href=\"/\">" ), path );
      }
      HttpResponse<String> sprite = app.get( "/ui/icons/sprite.svg" );
      assertEquals( "image/svg+xml", sprite.headers().firstValue( "Content-Type" ).orElseThrow() );
      assertTrue( sprite.body().contains( "<symbol id=\"gear\"" ) );
      // The icon served at /icon must match the text of icon.svg in the example distribution
      // exactly.
      assertEquals( Files.readString( ExampleServer.DISTRIBUTION.resolve( "icon.svg" ) ),
          app.get( "/icon" ).body() );
      // Both paths must answer 404 and not fall through to the page.
      assertEquals( 404, app.get( "/sso-icon" ).statusCode() );
      assertEquals( 404, app.get( "/ui/nothing.svg" ).statusCode() );
    }
  }

  @Test
  void anIconThatIsNotInTheSpriteFailsTheLoad( @TempDir Path dir ) throws Exception {
    // The module sits under classes/modules/odd, with module.yaml next to its templates directory,
    // which resolveSibling gives.
    Path module = Files.createDirectories( dir.resolve( "classes/modules/odd/templates" ) );
    Files.writeString( module.resolveSibling( "module.yaml" ), "module: odd\n" );
    Files.writeString( module.resolve( "Odd.yaml" ), """
        template: Odd
        icon: no-such-icon
        fields:
          Name: { type: string }
        """ );
    Path distribution = Files.createDirectories( dir.resolve( "odd" ) );
    Files.writeString( distribution.resolve( "distribution.yaml" ), "name: odd\nmodules: [ odd ]\n" );
    // The loader serves the temporary classes directory on top of the test's own class loader, so
    // AppLoader finds the module as a class-path resource, and the try block closes the loader
    // afterwards.
    try( URLClassLoader loader = new URLClassLoader( new URL[] {
        dir.resolve( "classes" ).toUri().toURL() }, UiTest.class.getClassLoader() ) ) {
      SourceException ex = assertThrows( SourceException.class, () -> new AppLoader( loader )
          .load( Distribution.load( distribution ), Optional.empty() ) );
      // The actual message is passed as the failure text, so a mismatch shows what the loader
      // reported.
      assertTrue( ex.getMessage().contains( "Template Odd: icon no-such-icon is not in the sprite" ),
          ex.getMessage() );
    }
  }
}
