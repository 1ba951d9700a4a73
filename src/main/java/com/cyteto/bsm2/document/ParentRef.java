/*
 * Locates a sub-document by its parent's template name and ID and the name of the children list
 * that holds it. All three parts are required.
 */
package com.cyteto.bsm2.document;

import java.util.Objects;

/**
 * Where a sub-document lives: the parent document's template and ID, and the name of
 * the children list in it.
 */
public record ParentRef(String template,
                        String id,
                        String children) {


    public ParentRef {
        Objects.requireNonNull( template, "template" );
        Objects.requireNonNull( id, "id" );
        Objects.requireNonNull( children, "children" );
    }

}
