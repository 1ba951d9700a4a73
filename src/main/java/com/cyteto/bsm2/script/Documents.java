/*
 * Read-only document access for scripts: templates by name, single documents, lists, field matches
 * and relations. Time-series access is optional. Its default methods throw
 * UnsupportedOperationException, and the two-argument series form delegates to the three-argument
 * one, so it works only where that method is overridden.
 */
package com.cyteto.bsm2.script;

import com.cyteto.bsm2.document.Document;
import com.cyteto.bsm2.document.SeriesPoint;
import com.cyteto.bsm2.store.SeriesQuery;
import com.cyteto.bsm2.template.Template;
import com.cyteto.bsm2.value.ScalarValue;

import java.util.List;
import java.util.Optional;

/**
 * Read access to documents: by id, by template, by field value, by relation, and their
 * time series.
 */
public interface Documents {

    /**
     * A template by name, from the templates of the application.
     */
    Template template( String name );

    /**
     * Returns empty when no document of this template has the id.
     */
    Optional<Document> load( Template template, String id );

    /**
     * All documents of a template.
     */
    List<Document> list( Template template );

    /**
     * The documents whose {@code field} matches {@code value} (at most {@code limit}).
     */
    List<Document> find( Template template, String field,
                         ScalarValue value, int limit );

    /**
     * The documents related to {@code parent} via {@code relation}.
     */
    List<Document> children( Document parent, String relation );

    /**
     * The points of a time series selected by {@code query}.
     */
    default List<SeriesPoint> series( Document owner, String series,
                                      SeriesQuery query ) {
        // Default for implementations without series support; callers must expect
        // UnsupportedOperationException.
        throw new UnsupportedOperationException( "No time series here" );
    }

    /**
     * The full history of the series.
     */
    default List<SeriesPoint> series( Document owner, String series ) {
        // Delegates with SeriesQuery.ALL, so it also throws unless the three-argument form is
        // overridden.
        return series( owner, series, SeriesQuery.ALL );
    }

    /**
     * The point of the series on or before {@code onOrBefore}.
     */
    default Optional<SeriesPoint> seriesPoint( Document owner, String series,
                                               Optional<ScalarValue> onOrBefore ) {
        // Throws unless overridden, as with series.
        throw new UnsupportedOperationException( "No time series here" );
    }

}
