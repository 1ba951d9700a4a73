/*
 * Command-line front end for the translation check: it assembles the framework modules plus any
 * app modules found in a folder, loads their templates and texts, and runs the check. main prints
 * the report and exits with 0 only when it has no errors. A SourceException, which run raises for
 * any text problem, prints its message and exits with 1.
 */
package com.cyteto.bsm2.i18n;

import com.cyteto.bsm2.app.AppLoader;
import com.cyteto.bsm2.app.AppModule;
import com.cyteto.bsm2.source.Problem;
import com.cyteto.bsm2.source.SourceException;
import com.cyteto.bsm2.template.TemplateLoader;
import com.cyteto.bsm2.template.TemplateSource;
import com.cyteto.bsm2.template.Templates;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/// The command line of the translation completeness check. The framework modules and the
/// application modules of a folder are loaded, then their templates and texts.
///
public final class TranslationCheckTool {

   private TranslationCheckTool() {
   }

   /// The entry point.
   ///
   /// @param args Optionally a modules folder
   ///
   public static void main( String[] args ) {
      try {
         // Without an argument only the framework modules are checked; this class's own loader is
         // passed as the one holding the framework bundles.
         var report = run( args.length > 0 ? Optional.of( Path.of( args[0] ) ) : Optional.empty(),
               TranslationCheckTool.class.getClassLoader() );
         System.out.print( report.text() );
         System.exit( report.ok() ? 0 : 1 );
      }
      catch ( SourceException ex ) {
         System.err.println( ex.getMessage() );
         System.exit( 1 );
      }
   }

   /// The check itself.
   ///
   /// @param modulesDir The application modules folder
   /// @param frameworkLoader The loader that has the framework bundles on its class path
   /// @return The report
   ///
   public static TranslationCheck.Report run( Optional<Path> modulesDir, ClassLoader frameworkLoader ) {
      var modules = new ArrayList<AppModule>( AppLoader.frameworkModules( frameworkLoader ) );
      // A path that does not exist or is not a directory is ignored without a message, leaving the
      // framework modules alone.
      if ( modulesDir.isPresent() && Files.isDirectory( modulesDir.get() ) ) {
         try ( var dirs = Files.list( modulesDir.get() ) ) {
            // Subfolders are sorted so modules are added in the same order whatever the file
            // system lists; only folders with resources/module.yaml become modules.
            for ( var dir : dirs.filter( Files::isDirectory ).sorted().toList() ) {
               var resources = dir.resolve( "resources" );
               if ( Files.isRegularFile( resources.resolve( "module.yaml" ) ) ) {
                  // Such a module is named after its folder and carries its resources path and the
                  // contents of every file under it, all read into memory.
                  modules.add( new AppModule( dir.getFileName().toString(), Optional.empty(),
                        List.of(), resources.toString(), files( resources ) ) );
               }
            }
         }
         catch ( IOException ex ) {
            throw new UncheckedIOException( ex );
         }
      }
      var templates = new ArrayList<TemplateSource>();
      for ( var module : modules ) {
         for ( var file : module.list( "templates", ".yaml" ) ) {
            templates.add( new TemplateSource( module.name(), module.resourcePath( file ),
                  module.files().get( file ) ) );
         }
      }
      Templates loaded = new TemplateLoader().load( templates, AppLoader.choiceSources( modules ) );
      var problems = new ArrayList<Problem>();
      var translations = new TranslationLoader().load( AppLoader.bundles( modules ), loaded, problems );
      // Any text problem aborts the run with all problems in one exception, so the check only runs
      // on texts that loaded without problems.
      if ( !problems.isEmpty() ) {
         throw new SourceException( "texts", problems );
      }
      return TranslationCheck.check( translations, loaded );
   }

   private static Map<String, String> files( Path root ) throws IOException {
      var files = new HashMap<String, String>();
      try ( Stream<Path> walk = Files.walk( root ) ) {
         for ( var file : walk.filter( Files::isRegularFile ).toList() ) {
            // Keys are paths relative to the resources folder with forward slashes, e.g.
            // templates/invoice.yaml, even where the separator is a backslash; contents are read
            // as UTF-8.
            files.put( root.relativize( file ).toString().replace( '\\', '/' ),
                  Files.readString( file, StandardCharsets.UTF_8 ) );
         }
      }
      return files;
   }
}
