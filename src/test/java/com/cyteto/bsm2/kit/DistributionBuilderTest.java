/*
 * The installed tree that DistributionBuilder makes of the example: the start script that runs
 * Launcher for the app, VERSION, the jars of lib, the distribution, the config samples and the
 * override templates with the scripts that the templates name.
 */
package com.cyteto.bsm2.kit;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DistributionBuilderTest {

  @Test
  void theTreeOfTheExample( @TempDir Path dir ) throws Exception {
    Path lib = Files.createDirectories( dir.resolve( "lib" ) );
    Files.writeString( lib.resolve( "assets.jar" ), "" );
    Files.writeString( lib.resolve( "notes.txt" ), "" );
    Path root = DistributionBuilder.build( "assets", "3", Path.of( "example", "modules" ),
        Path.of( "example", "assets" ), lib, dir.resolve( "out" ) );

    Path script = root.resolve( "app/bin/assets" );
    assertTrue( Files.isExecutable( script ) );
    assertTrue( Files.readString( script ).contains( "com.cyteto.bsm2.server.Launcher assets" ) );
    assertTrue( Files.readString( root.resolve( "app/VERSION" ) ).contains( "version=3" ) );
    assertTrue( Files.exists( root.resolve( "app/lib/assets.jar" ) ) );
    assertTrue( Files.notExists( root.resolve( "app/lib/notes.txt" ) ) );
    assertTrue( Files.exists( root.resolve( "app/distribution/distribution.yaml" ) ) );
    assertTrue( Files.exists( root.resolve( "config/bootstrap.yaml.sample" ) ) );
    Path overrides = root.resolve( "app/override-templates/modules/assets" );
    assertTrue( Files.exists( overrides.resolve( "templates/Asset.yaml" ) ) );
    assertTrue( Files.exists( overrides.resolve( "i18n/de.yaml" ) ) );
    assertTrue( Files.exists( overrides.resolve( "scripts/Retire.java" ) ) );
    assertTrue( Files.exists( overrides.resolve( "scripts/Total.java" ) ) );
  }
}
