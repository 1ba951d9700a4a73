/*
 * Describes one write to a named series of an owner document, in merge or replace mode, as part of
 * a change set. The constructor validates the whole write: the owner's template must define the
 * series, every point must fit its definition, and no two points may share a key.
 */
package com.cyteto.bsm2.document;

import com.cyteto.bsm2.template.SeriesDef;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * A write of one series in a {@link ChangeSet}.
 */
public record SeriesWrite(Document owner,
                          String series,
                          SeriesWrite.Mode mode,
                          List<SeriesPoint> points) {


    public enum Mode {

        /**
         * The points are merged into the series.
         */
        MERGE,

        /**
         * The points replace the series.
         */
        REPLACE

    }


    public SeriesWrite {
        Objects.requireNonNull( owner, "owner" );
        Objects.requireNonNull( series, "series" );
        Objects.requireNonNull( mode, "mode" );
        // Copied before the checks, so the validated list is the one stored.
        points = List.copyOf( points );
        SeriesDef def = owner.template().series( series ).orElseThrow( () ->
                new IllegalArgumentException( "Template " + owner.template().name()
                        + " has no series " + series ) );
        Set<String> keys = new HashSet<>();
        for( SeriesPoint point : points ) {
            point.check( def );
            // Keys are compared by their canonical string. Example: two points for the same date
            // make the write fail.
            if( !keys.add( point.key().canonical() ) ) {
                throw new IllegalArgumentException( "Series " + series
                        + " gets two points for " + point.key().canonical() );
            }
        }
    }


    /**
     * The template name and the series name, joined by a dot.
     */
    public String qualifiedName() {
        return owner.template().name() + "." + series;
    }


    public SeriesDef def() {
        // It cannot throw for a write built through the constructor, which already required this
        // series.
        return owner.template().series( series ).orElseThrow();
    }

}
