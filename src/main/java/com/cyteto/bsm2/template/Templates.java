/*
 * Indexes templates by unique name in an unmodifiable map that keeps the input order. Lookups
 * return an Optional or throw for an unknown name.
 */
package com.cyteto.bsm2.template;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The template set, by unique name.
 */
public final class Templates {

  private final Map< String, Template > byName;

  Templates( List< Template > templates ) {
    LinkedHashMap< String, Template > map = new LinkedHashMap<>();
    for ( Template template : templates ) {
      // put returns the earlier mapping, so the second template with the same name throws.
      if ( map.put( template.name(), template ) != null )
        throw new IllegalArgumentException(
            "Duplicate template " + template.name() );
    }
    this.byName = Collections.unmodifiableMap( map );
  }

	/** A template by name. */
	public Optional< Template > get( String name ) {
		// Empty for an unknown name.
		return Optional.ofNullable( byName.get( name ) );
	}

  /** A template by name, throws if it does not exist. */
  public Template require( String name ) {
    Template template = byName.get( name );
    if ( template == null ) throw new IllegalArgumentException(
        "Unknown template " + name );
    return template;
  }

  /**
   * The values view of the unmodifiable map, in input order.
   */
  public Collection< Template > all() { return byName.values(); }

  public int size() { return byName.size(); }

}
