/*
 * The translation check as its command runs it, on the framework and the example's modules: the
 * example passes, a copy with a broken pattern, a key English lacks and a stale text does not.
 */
package com.cyteto.bsm2.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TranslationCheckToolTest {

  /**
   * The framework's own translations come from this class loader; each run gets it alongside the
   * modules folder.
   */
  private static final ClassLoader FRAMEWORK = TranslationCheckTool.class.getClassLoader();

  @Test
  void theExamplePassesAndABrokenCopyIsReported( @TempDir Path copy ) throws Exception {
    // A path relative to the working directory; the unchanged example must pass.
    assertTrue( TranslationCheckTool.run( Optional.of( Path.of( "example/modules" ) ), FRAMEWORK ).ok() );

    Path resources = copy.resolve( "assets/resources" );
    // Files.walk gives each directory before its contents, so createDirectories runs before the
    // files in it are copied.
    for( Path file : Files.walk( Path.of( "example/modules/assets/resources" ) ).toList() ) {
      Path target = resources.resolve( Path.of( "example/modules/assets/resources" ).relativize( file ).toString() );
      if( Files.isDirectory( file ) ) Files.createDirectories( target ); else Files.copy( file, target );
    }
    Path german = resources.resolve( "i18n/de.yaml" );
    // One defect per error: an unclosed brace gives "not a valid message", a from text unlike
    // English gives "outdated", a key English lacks gives "unused", three errors in all.
    Files.writeString( german, Files.readString( german )
        .replace( "\"{0} ist ausgemustert\"", "\"{0 ist ausgemustert\"" )
        .replace( "from: Total value", "from: Total" )
        + "Asset.Bogus.label: { text: Unsinn, from: Nonsense }\n" );
    // The copy's modules folder holds only the assets module.
    TranslationCheck.Report report = TranslationCheckTool.run( Optional.of( copy ), FRAMEWORK );
    assertFalse( report.ok() );
    assertEquals( 3, report.errors().size(), report.text() );
    String text = report.text();
    assertTrue( text.contains( "Asset.status.retired: not a valid message" )
        && text.contains( "Asset.Total.label: outdated" )
        && text.contains( "Asset.Bogus.label: unused" ), text );
  }
}
