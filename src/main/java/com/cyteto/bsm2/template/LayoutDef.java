/*
 * Models a detail layout as tabs that hold field sets plus lists of children, references and
 * series. fields() flattens all field names across tabs and sets. Every list is kept as an
 * immutable copy.
 */
package com.cyteto.bsm2.template;

import com.cyteto.bsm2.source.Location;

import java.util.List;
import java.util.Objects;

/**
 * Declared detail layout: tabs, each with field sets and optional children,
 * references and series.
 */
public record LayoutDef( List< Tab > tabs ) {

	public LayoutDef {
		// The tabs list must be non-null and contain no null elements.
		tabs = List.copyOf( tabs );
	}

  /** All field names of the layout. */
  public List< String > fields() {
    // Names come in tab order, then set order; a field placed in two sets appears twice.
    return tabs.stream()
        .flatMap( t -> t.sets().stream() )
        .flatMap( s -> s.fields().stream() )
        .toList();
  }

  /** Pseudo reference: the parent document. */
  public static final String PARENT = "parent";

	/** A named tab with a caption. */
  public record Tab(
      String name,
      String caption,
      List< FieldSet > sets,
      List< String > children,
      List< String > references,
			List< String > series,
      Location location ) {

    public Tab {
      Objects.requireNonNull( name, "name" );
      sets = List.copyOf( sets );
			children = List.copyOf( children );
			references = List.copyOf( references );
			// Only series accepts null, which becomes empty; sets, children and references must be
			// non-null.
			series = series == null ? List.of() : List.copyOf( series );
		}

		public Tab( String name, String caption, List< FieldSet > sets, List< String > children,
				List< String > references, Location location ) {
			// Delegates with no series.
			this( name, caption, sets, children, references, List.of(), location );
		}

	}

  /** A field set with a caption, a column count and a collapse option. */
  public record FieldSet(
      String name,
      String caption,
      int columns,
      boolean collapsed,
      List< String > fields,
      Location location ) {

    public FieldSet {
      Objects.requireNonNull( name, "name" );
      // columns and collapsed are not checked.
      fields = List.copyOf( fields );
    }

  }

}
