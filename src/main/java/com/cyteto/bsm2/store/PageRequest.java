/*
 * Validates paging arguments on construction, so a store that receives a PageRequest can rely on
 * an offset of at least 0, a limit from 1 to MAX_LIMIT, a stripped non-null filter and an
 * unmodifiable where list.
 */
package com.cyteto.bsm2.store;

import com.cyteto.bsm2.template.FieldFilter;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Paging for a collection.
 *
 * @param sort the field to sort by, if any
 * @param filter free text filter, stripped (empty = everything)
 * @param where field-restricted filters
 */
public record PageRequest(
    int offset,
    int limit,
    Optional<String> sort,
    boolean descending,
    String filter,
    List<FieldFilter> where ) {

  /** Upper bound for one page. */
  public static final int MAX_LIMIT = 500;

  public PageRequest {
    Objects.requireNonNull( sort, "sort" );
    Objects.requireNonNull( filter, "filter" );
    if( offset < 0 ) {
      throw new IllegalArgumentException( "offset must not be negative: " + offset );
    }
    // A limit of 0 or 501 throws, while 1 and 500 pass.
    if( limit < 1 || limit > MAX_LIMIT ) {
      throw new IllegalArgumentException(
          "limit must be 1 to " + MAX_LIMIT + ": " + limit );
    }
    // A filter made only of blanks becomes the empty string.
    filter = filter.strip();
    where = List.copyOf( where );
  }

  /** A convenience constructor without field-restricted filters. */
  public PageRequest( int offset, int limit, Optional<String> sort,
      boolean descending, String filter ) {
    this( offset, limit, sort, descending, filter, List.of() );
  }

  public static PageRequest first( int limit ) {
    // first(20) gives offset 0, no sort, ascending order, an empty filter and no where filters.
    // The limit still goes through the range check.
    return new PageRequest( 0, limit, Optional.empty(), false, "" );
  }
}
