/*
 * Describes a progress-bar decorator whose min, max, warn and error bounds are each either a fixed
 * number or the name of a field. fields() collects the referenced field names.
 */
package com.cyteto.bsm2.template;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * A {@code @bar} decorator on a decimal or integer field: a progress bar.
 * Bounds are numbers or other fields of the same document.
 */
public record BarDef(
    Bound min,
    Bound max,
    Mode mode,
    Bound warn,
    Bound error,
    // Brand color token.
    String color ) {

  /**
   * LIMIT fills as consumption grows against the max; GOAL fills as the
   * value grows against the target.
   */
  public enum Mode { LIMIT, GOAL }

  /**
   * A bound: a number or the name of another field of the same document.
   */
  public record Bound( BigDecimal value, String field ) {

    public Bound {
      // Exactly one of value and field must be set; both null or both set throws.
      if ( ( value == null ) == ( field == null ) ) {
        throw new IllegalArgumentException(
            "A bound is a number or a field" );
      }
    }

    public static Bound of( BigDecimal value ) {
      return new Bound( value, null );
    }

    public static Bound field( String field ) {
      return new Bound( null, field );
    }

  }

  /**
   * warn, error and color are not checked and may be null.
   */
  public BarDef {
    Objects.requireNonNull( min, "min" );
    Objects.requireNonNull( max, "max" );
    Objects.requireNonNull( mode, "mode" );
  }

  /** The field bounds this bar depends on. */
  public Stream< String > fields() {
    // Null bounds and numeric bounds are skipped. With min 0 and max field "Budget", the result is
    // just "Budget". Order is min, max, warn, error, and duplicates are kept.
    return Stream.of( min, max, warn, error )
        .filter( b -> b != null && b.field() != null )
        .map( Bound::field );
  }

}
