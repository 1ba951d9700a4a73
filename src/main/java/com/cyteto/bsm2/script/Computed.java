/*
 * Fills the script-bound fields of a document by walking its template's fields in order. For each
 * field that has a script, it computes the value and writes it into a new document via with().
 * Each script sees the document as updated so far, so a later field can use values computed for
 * earlier fields.
 */
package com.cyteto.bsm2.script;

import com.cyteto.bsm2.document.Document;
import com.cyteto.bsm2.template.FieldDef;
import com.cyteto.bsm2.value.Value;

import java.util.Optional;

/**
 * Computes the script-bound fields of a document. Fields without a script are
 * not touched.
 */
public final class Computed {

    private Computed() {}

    public static Document apply( Document document, Scripts scripts, ScriptContext context ) {
        Document result = document;
        for (FieldDef field : document.template().fields()) {
            Optional<ComputedField> script = scripts.computed( document.template(), field );
            if (script.isEmpty()) {
                continue;
            }
            String name = document.template().name() + "." + field.name();
            try {
                // Receives the partially updated result, not the original document, so field order
                // matters.
                Value value = script.get().compute( new FieldContext( context, result, field.name() ) );
                result = result.with( field.name(), value );
            }
            catch (RuntimeException ex) {
                // The first failing script stops the whole computation: no partial result is
                // returned. The ScriptException names the field's computed entry and
                // "Template.field".
                throw new ScriptException( field.computed() + " (" + name + ")", ex );
            }
        }
        return result;
    }

}
