/*
 * Carries what a change reaction sees: the script context, the document before and after the
 * change, and the name of the changed field.
 */
package com.cyteto.bsm2.script;

import com.cyteto.bsm2.document.Document;

import java.util.Objects;

/** What a change reaction sees: the document before and after the change and the changed field. */
public record ChangeContext( ScriptContext script, Document before, Document after, String field ) {

    /**
     * All four are required, so a reaction always has both states and the field name.
     */
    public ChangeContext {
        Objects.requireNonNull( script, "script" );
        Objects.requireNonNull( before, "before" );
        Objects.requireNonNull( after, "after" );
        Objects.requireNonNull( field, "field" );
    }

}
