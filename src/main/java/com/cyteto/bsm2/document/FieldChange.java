/*
 * Records one field's value before and after a change and computes the list of such changes
 * between two versions of a document. between walks every field of the changed document's
 * template, reads both sides through get, and keeps only the fields whose values differ.
 * ChangeSet.Update uses this list for its changes and replays it in rebaseOnto.
 */
package com.cyteto.bsm2.document;

import com.cyteto.bsm2.template.FieldDef;
import com.cyteto.bsm2.value.Value;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One value change on a document: field, old value, new value.
 * <p>
 * A {@code many} field is changed as a whole.
 */
public record FieldChange(String field,
                          Value oldValue,
                          Value newValue) {


    public FieldChange {
        Objects.requireNonNull( field, "field" );
        Objects.requireNonNull( oldValue, "oldValue" );
        Objects.requireNonNull( newValue, "newValue" );
        // A change whose old and new values are equal is rejected, so every entry records a real
        // difference.
        if( Objects.equals( oldValue, newValue ) ) {
            throw new IllegalArgumentException( field + " did not change" );
        }
    }


    /**
     * The changes between two versions of the same document, one entry per field that
     * changed.
     */
    public static List<FieldChange> between( Document base, Document changed ) {
        // Both documents must share ID and template name, the same identity that Document.equals
        // uses for templates.
        if( !base.id().equals( changed.id() )
                || !base.template().name().equals( changed.template().name() ) ) {
            throw new IllegalArgumentException( "Not the same document: "
                    + base.id() + ", " + changed.id() );
        }
        List<FieldChange> changes = new ArrayList<>();
        for( FieldDef field : changed.template().fields() ) {
            // get returns the type's null value for unset fields, so an unset field and one
            // holding an explicit null value compare equal. Example: unset price before and 5
            // after gives (price, null value, 5).
            Value before = base.get( field.name() );
            Value after = changed.get( field.name() );
            if( !before.equals( after ) ) {
                changes.add( new FieldChange( field.name(), before, after ) );
            }
        }
        // The result is unmodifiable and in template field order.
        return List.copyOf( changes );
    }

}
