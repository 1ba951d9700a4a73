/*
 * Carries what a computed-field script receives: the script context, the document being computed
 * and the field name.
 */
package com.cyteto.bsm2.script;

import com.cyteto.bsm2.document.Document;

import java.util.Objects;

public record FieldContext( ScriptContext script, Document document, String field ) {

    /**
     * All three are required.
     */
    public FieldContext {
        Objects.requireNonNull( script, "script" );
        Objects.requireNonNull( document, "document" );
        Objects.requireNonNull( field, "field" );
    }

}
