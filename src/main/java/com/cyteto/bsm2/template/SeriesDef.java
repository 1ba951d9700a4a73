/*
 * Defines a named time series with a date or datetime key and decimal or integer value columns;
 * chart names the values that get a curve. Both constructors validate these types and throw
 * IllegalArgumentException otherwise.
 */
package com.cyteto.bsm2.template;

import com.cyteto.bsm2.source.Location;
import com.cyteto.bsm2.value.BaseType;
import com.cyteto.bsm2.value.Kind;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * A series block: measured values over time, keyed by date or datetime,
 * with decimal or integer numbers.
 *
 * <p>{@code chart} lists the values that get a curve.
 */
public record SeriesDef(
    String name,
    BaseType key,
    List< SeriesDef.Value > values,
    List< String > chart,
		String caption,
		Location location ) {

  public record Value( String name, BaseType type, Kind kind ) {

    public Value {
      Objects.requireNonNull( name, "name" );
      Objects.requireNonNull( type, "type" );
      // Only DECIMAL and INTEGER pass; kind is not checked and may be null.
      if ( type != BaseType.DECIMAL && type != BaseType.INTEGER )
        throw new IllegalArgumentException(
            "A series value is decimal or integer: " + name );
    }

  }

  public SeriesDef {
    Objects.requireNonNull( name, "name" );
    Objects.requireNonNull( key, "key" );
    // A STRING key, for example, throws here.
    if ( key != BaseType.DATE && key != BaseType.DATETIME )
      throw new IllegalArgumentException(
          "A series key is date or datetime: " + name );
    values = List.copyOf( values );
    // chart names are not checked against the values.
    chart = List.copyOf( chart );
  }

  public Optional< Value > value( String valueName ) {
    // Returns the first value with that exact name.
    return values.stream()
        .filter( v -> v.name().equals( valueName ) ).findFirst();
  }

}
