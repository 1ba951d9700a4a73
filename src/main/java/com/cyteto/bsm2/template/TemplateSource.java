/*
 * Carries one template file's module, path and text. It can load a file from disk as UTF-8 and
 * derive the base name from the path.
 */
package com.cyteto.bsm2.template;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

/**
 * One template file of a module, with its path and content.
 */
public record TemplateSource(
    String module,
    String path,
    String content ) {

  /**
   * All three components must be non-null.
   */
  public TemplateSource {
    Objects.requireNonNull( module, "module" );
    Objects.requireNonNull( path, "path" );
    Objects.requireNonNull( content, "content" );
  }

  /** Reads a UTF-8 file for the given module. */
  public static TemplateSource ofFile( String module, Path file ) {
    try {
      // The path stored is the Path's toString form, so its separator depends on the platform;
      // baseName accepts both kinds.
      return new TemplateSource(
          module, file.toString(),
          Files.readString( file, StandardCharsets.UTF_8 ) );
    }
    catch ( IOException ex ) {
      // Read failures become unchecked, so callers need no throws clause.
      throw new UncheckedIOException(
          "Cannot read template " + file, ex );
    }
  }

  /** The file base name without directory and extension. */
  public String baseName() {
    // Cuts after the last slash or backslash. With neither, both lastIndexOf calls give -1 and the
    // whole path is kept.
    String name = path.substring(
        Math.max( path.lastIndexOf( '/' ), path.lastIndexOf( '\\' ) ) + 1 );
    int dot = name.lastIndexOf( '.' );
    // dot > 0 keeps dot-leading names whole. "a/b/order.tpl" gives "order", and ".hidden" stays
    // ".hidden".
    return dot > 0 ? name.substring( 0, dot ) : name;
  }

}
