/*
 * The documents are copied into an unmodifiable list on construction, and the two-argument
 * constructor leaves the problem empty. total is stored as given and is not checked against the
 * size of the list.
 */
package com.cyteto.bsm2.store;

import com.cyteto.bsm2.document.Document;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * A page of documents, plus the total and an optional problem.
 */
public record Page(
    List<Document> documents,
    int total,
    Optional<String> problem ) {

  public Page {
    documents = List.copyOf( documents );
    Objects.requireNonNull( problem, "problem" );
  }

  public Page( List<Document> documents, int total ) {
    this( documents, total, Optional.empty() );
  }
}
