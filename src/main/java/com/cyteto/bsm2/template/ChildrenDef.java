/*
 * Records a named children view pointing at a child template, with an optional list of child
 * fields to show.
 */
package com.cyteto.bsm2.template;

import com.cyteto.bsm2.source.Location;

import java.util.List;
import java.util.Objects;

/**
 * A parent/child relation from the parent's side.
 */
// {@code list} names the child fields shown in the children view; null
// counts as empty.
public record ChildrenDef( String name, String template, String caption, Location location,
		List< String > list ) {

  public ChildrenDef {
    Objects.requireNonNull( name, "name" );
    Objects.requireNonNull( template, "template" );
    // A null list becomes an empty immutable list; otherwise List.copyOf rejects null elements.
    list = list == null ? List.of() : List.copyOf( list );
  }

  /** Convenience constructor for children views without a field list. */
  public ChildrenDef( String name, String template, String caption, Location location ) {
    // Delegates with an empty list, which has the same effect as passing null.
    this( name, template, caption, location, List.of() );
  }

}
