/*
 * Declares the storage contract through which documents are loaded, listed, paged, searched and
 * committed, each time per tenant and template. A commit takes a change set and a user and answers
 * with a CommitResult. history and expireHistory expose the field history. Time series reads are
 * optional, because their defaults throw, and problem reports none unless an implementation
 * overrides it.
 */
package com.cyteto.bsm2.store;

import com.cyteto.bsm2.document.ChangeSet;
import com.cyteto.bsm2.document.Document;
import com.cyteto.bsm2.document.SeriesPoint;
import com.cyteto.bsm2.template.Template;
import com.cyteto.bsm2.value.ScalarValue;

import java.util.List;
import java.util.Optional;

public interface DocumentStore {

  List<String> syncSchema();

  Optional<Document> load( String tenant, Template template, String id );

  List<Document> list( String tenant, Template template );

  Page page( String tenant, Template template, PageRequest request );

  List<Document> find( String tenant, Template template, String field,
      ScalarValue value, boolean newestFirst, int limit );

  List<Document> children( Document parent, String childrenName );

  /**
   * The result is exactly one of Committed, Conflicted or Rejected, so callers must handle all
   * three.
   */
  CommitResult commit( ChangeSet changes, String user );

  List<HistoryEntry> history( String tenant, Template template, String id, int limit );

  int expireHistory();

  /** The points of a time series. Stores without series support throw. */
  default List<SeriesPoint> series( String tenant, Template template, String ownerId,
      String series, SeriesQuery query ) {
    throw new UnsupportedOperationException( "This store has no time series" );
  }

  /** The point of a time series on or before the given key, or empty.
   * Stores without series support throw. */
  default Optional<SeriesPoint> seriesPoint( String tenant, Template template,
      String ownerId, String series, Optional<ScalarValue> onOrBefore ) {
    throw new UnsupportedOperationException( "This store has no time series" );
  }

  /** A problem of the template, or empty. */
  default Optional<String> problem( String tenant, Template template ) {
    return Optional.empty();
  }
}
