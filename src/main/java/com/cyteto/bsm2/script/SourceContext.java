/*
 * Carries a script context and the template that a document source produces documents for;
 * document creates a fresh one for the context's tenant.
 */
package com.cyteto.bsm2.script;

import com.cyteto.bsm2.document.Document;
import com.cyteto.bsm2.template.Template;

import java.util.Objects;

/**
 * What a document source is called with. {@link #USER} names the user a source
 * acts as.
 */
public record SourceContext(ScriptContext script, Template template) {

    public static final String USER = "source";

    public SourceContext {
        Objects.requireNonNull(script, "script");
        Objects.requireNonNull(template, "template");
    }

    /**
     * A new, unsaved document of the template; the source fills it.
     */
    public Document document() {
        // Uses the context's tenant, so the new document belongs to the same tenant as the
        // documents view.
        return Document.create(template, script.tenant());
    }
}
