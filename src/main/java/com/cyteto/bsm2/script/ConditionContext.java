/*
 * Carries what a condition script receives: the script context and the document being tested.
 */
package com.cyteto.bsm2.script;

import com.cyteto.bsm2.document.Document;

import java.util.Objects;

/** What a condition sees: the document in question. */
public record ConditionContext( ScriptContext script, Document document ) {

    /**
     * Both are required.
     */
    public ConditionContext {
        Objects.requireNonNull( script, "script" );
        Objects.requireNonNull( document, "document" );
    }

}
