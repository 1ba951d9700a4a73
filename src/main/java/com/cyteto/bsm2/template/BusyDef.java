/*
 * Holds the field, values, condition and refresh of a working indicator.
 */
package com.cyteto.bsm2.template;

import com.cyteto.bsm2.source.Location;

import java.util.List;

/**
 * Working indicator: active while the named field of a document from this
 * template has one of the values.
 */
public record BusyDef(
    String field,
    List< String > values,
		String condition,
    int refresh,
    Location location ) {

  public BusyDef {
    // List.copyOf makes values immutable and throws on a null list or a null element.
    values = List.copyOf( values );
  }

}
