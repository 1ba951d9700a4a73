/*
 * Bundles document operations (create, update, delete) and series writes into one immutable unit
 * identified by a generated ID. A Builder collects the operations, allowing at most one per
 * document ID, and build copies its lists into the record. An update keeps the base document, the
 * changed document and the field changes between them, so rebaseOnto can replay it onto a newer
 * stored version. A stored field that still holds the old value takes the new one, a field that
 * already holds the new value is skipped, and any other stored value becomes a conflict. Create
 * accepts only version-0 documents; Update and Delete accept only stored ones.
 */
package com.cyteto.bsm2.document;

import com.cyteto.bsm2.value.Value;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * A group of document operations and series writes.
 * <p>
 * Each document appears at most once among the operations.
 */
public record ChangeSet(String id,
                        List<Operation> operations,
                        List<SeriesWrite> series) {


    /**
     * List.copyOf makes both lists unmodifiable and rejects null lists or null elements, so later
     * changes to the caller's lists are not seen here.
     */
    public ChangeSet {
        Objects.requireNonNull(id, "id");
        operations = List.copyOf(operations);
        series = List.copyOf(series);
    }


    public ChangeSet(String id, List<Operation> operations) {
        this(id, operations, List.of());
    }


    /**
     * A change set with neither operations nor series writes counts as empty.
     */
    public boolean isEmpty() {
        return operations.isEmpty() && series.isEmpty();
    }


    public static Builder builder() {
        return new Builder();
    }



    /**
     * One change to a document.
     */
    public sealed interface Operation {

        Document document();

    }



    /**
     * Inserts a new document.
     */
    public record Create( Document document ) implements Operation {

        /**
         * isNew means version 0, so a document restored from storage cannot be created again.
         */
        public Create {
            if( !document.isNew() ) {
                throw new IllegalArgumentException( "Only a new document can be created: " + document );
            }
        }

    }



    /**
     * Changes a stored document. Carrying its base allows a field-by-field merge onto a
     * newer stored version: see {@link #rebaseOnto(Document)}.
     */
    public record Update( Document base, Document changed, List<FieldChange> changes ) implements Operation {

        /**
         * The copy comes first so that the checks below run on the unmodifiable list.
         */
        public Update {
            changes = List.copyOf( changes );
            if( base.isNew() ) {
                throw new IllegalArgumentException( "A new document is created, not updated: "
                        + base );
            }
            // An update with no field changes is still accepted when the parent differs, which is
            // how a pure move is expressed.
            if( changes.isEmpty() && Objects.equals( base.parent(), changed.parent() ) ) {
                throw new IllegalArgumentException( "An update needs changes: " + base );
            }
        }


        /**
         * Whether {@link #changed} has another parent than {@link #base}.
         */
        public boolean moved() {
            return !Objects.equals( base.parent(), changed.parent() );
        }


        /**
         * Derives the changes from base and changed document.
         */
        public static Update of( Document base, Document changed ) {
            // FieldChange.between throws if the two documents differ in ID or template name.
            return new Update( base, changed, FieldChange.between( base, changed ) );
        }


        @Override
        public Document document() {
            return changed;
        }


        /**
         * Merges this update onto {@code current}, the document as it is stored now.
         * <p>
         * The result is {@link RebaseResult.Conflicted} if a changed field holds another
         * value in {@code current} than both the old and the new value of the change.
         */
        public RebaseResult rebaseOnto( Document current ) {
            // Merging field values of two different documents would be meaningless, so this is a
            // hard precondition.
            if( !current.id().equals( base.id() ) ) {
                throw new IllegalArgumentException( "Not the same document: "
                        + current.id() + ", " + base.id() );
            }
            // Same version means nothing was stored since the base, so the recorded changes apply
            // unchanged.
            if( current.version() == base.version() ) {
                // on top of the base version: applies as it is
                return new RebaseResult.Rebased( this );
            }
            Document merged = current;
            List<FieldConflict> conflicts = new ArrayList<>();
            // Each change is judged against the stored value alone. Example: old 10, new 12. A
            // stored 10 takes 12, a stored 12 is left as it is, and a stored 11 gives the conflict
            // (field, 10, 12, 11).
            for( FieldChange change : changes ) {
                // A field missing from the template maps to false here, so it is merged like any
                // other field.
                if( current.template().field( change.field() )
                        .map( f -> f.isComputed() ).orElse( false ) ) {
                    // computed fields are not merged
                    continue;
                }
                Value stored = current.get( change.field() );
                if( stored.equals( change.oldValue() ) ) {
                    // the stored field is unchanged since the base: this change wins
                    merged = merged.with( change.field(), change.newValue() );
                }
                else if( !stored.equals( change.newValue() ) ) {
                    // both sides set the field, to different values
                    conflicts.add( new FieldConflict( change.field(), change.oldValue(),
                            change.newValue(), stored ) );
                }
            }
            // On a conflict the move below is not applied either, and the current document is
            // returned untouched.
            if( !conflicts.isEmpty() ) {
                return new RebaseResult.Conflicted( current, conflicts );
            }
            // This update's new parent overrides any parent the stored version has by now.
            if( moved() ) {
                merged = merged.withParent( changed.parent() );
            }
            // This check must run before of(), because the Update constructor throws when there
            // are no changes and the parent is the same.
            if( merged.values().equals( current.values() )
                    && Objects.equals( merged.parent(), current.parent() ) ) {
                return new RebaseResult.AlreadyApplied( current );
            }
            // The rebased update uses the current document as its base, so it carries the current
            // version and the changes between current and merged.
            return new RebaseResult.Rebased( of( current, merged ) );
        }

    }



    /**
     * Deletes a stored document.
     */
    public record Delete( Document document ) implements Operation {

        public Delete {
            if( document.isNew() ) {
                throw new IllegalArgumentException( "A new document cannot be deleted: " + document );
            }
        }

    }



    /**
     * Not thread-safe: it fills plain ArrayList and HashSet instances. Each build gets a new ID
     * and sees the operations added so far.
     */
    public static final class Builder {

        private final List<Operation> operations = new ArrayList<>();
        private final List<SeriesWrite> series = new ArrayList<>();
        /**
         * Document IDs already added; add uses it to reject a second operation on the same
         * document.
         */
        private final Set<String> ids = new HashSet<>();


        private Builder() {
        }


        public Builder create( Document document ) {
            return add( new Create( document ) );
        }


        /**
         * Adds the update, or nothing if {@code base} and {@code changed} are equal.
         */
        public Builder update( Document base, Document changed ) {
            // The same no-change test as in the Update constructor, checked first so that an
            // unchanged document is skipped rather than rejected.
            if( FieldChange.between( base, changed ).isEmpty()
                    && Objects.equals( base.parent(), changed.parent() ) ) {
                return this;
            }
            return add( Update.of( base, changed ) );
        }


        public Builder delete( Document document ) {
            return add( new Delete( document ) );
        }


        private Builder add( Operation operation ) {
            // Set.add returns false for an ID already present. Example: create(d) followed by
            // delete(d) throws here.
            if( !ids.add( operation.document().id() ) ) {
                throw new IllegalArgumentException( "Document " + operation.document().id()
                        + " is already in this change set" );
            }
            operations.add( operation );
            return this;
        }


        public Builder series( SeriesWrite write ) {
            series.add( write );
            return this;
        }


        public Builder mergeSeries( Document owner, String seriesName, List<SeriesPoint> points ) {
            return series( new SeriesWrite( owner, seriesName, SeriesWrite.Mode.MERGE, points ) );
        }


        public Builder replaceSeries( Document owner, String seriesName, List<SeriesPoint> points ) {
            return series( new SeriesWrite( owner, seriesName, SeriesWrite.Mode.REPLACE, points ) );
        }


        public ChangeSet build() {
            // The record constructor copies both lists, so later builder calls do not alter this
            // change set.
            return new ChangeSet( Ids.newId(), operations, series );
        }

    }

}
