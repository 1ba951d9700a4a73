/*
 * Holds one finding as a field name, a code and arguments such as the maximum length or the
 * rejected choice. Field and code must not be null, and the arguments are kept as an unmodifiable
 * copy.
 */
package com.cyteto.bsm2.document;

import java.util.List;
import java.util.Objects;

/**
 * A validation finding. The {@link #code} and {@link #arguments} are the language independent
 * facts.
 */
public record Violation( String field, Code code, List<Object> arguments ) {

  public enum Code {
    REQUIRED, MAX_LENGTH, NOT_A_CHOICE, UNIQUE,
    MIN_LENGTH, MIN_DIGITS, MIN_UPPER_CASE, MIN_LOWER_CASE, MIN_SPECIAL_CHARS
  }

  public Violation {
    Objects.requireNonNull( field, "field" );
    Objects.requireNonNull( code, "code" );
    arguments = List.copyOf( arguments );
  }
}
