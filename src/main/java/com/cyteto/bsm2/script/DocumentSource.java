/*
 * Script that lists documents for a SourceContext.
 */
package com.cyteto.bsm2.script;

import com.cyteto.bsm2.document.Document;

import java.util.List;

/**
 * A source of documents, listed for the given source context.
 */
@FunctionalInterface
public interface DocumentSource {

    List<Document> list( SourceContext context );

}
