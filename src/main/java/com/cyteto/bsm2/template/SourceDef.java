/*
 * Holds how documents of an external template are read: the source type, path, key field,
 * separators, element, cache time and an optional script.
 */
package com.cyteto.bsm2.template;

import com.cyteto.bsm2.source.Location;

import java.util.Objects;

/**
 * The source declaration of an external template (`@source`): where its
 * documents are read from, with separators, the key field, caching and an
 * optional script.
 */
public record SourceDef(
    String type,
    String path,
    String key,
    String separator,
    String listSeparator,
    String element,
		int cacheSeconds,
    String script,
    Location location ) {

  /**
   * Only type and key must be set; every other text component may be null.
   */
  public SourceDef {
    Objects.requireNonNull( type, "type" );
    Objects.requireNonNull( key, "key" );
  }

  /**
   * A non-null script marks a script source whatever the path.
   */
  public boolean isScript() { return script != null; }

}
