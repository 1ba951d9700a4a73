package com.cyteto.bsm2.script;

import com.cyteto.bsm2.document.Document;

/**
 * Reacts to a change of a field.
 */
@FunctionalInterface
public interface OnChange {

    /**
     * Returns the document as it should be after the change.
     */
    Document apply(ChangeContext context);
}
