/*
 * Thrown when a text is no valid value of a base type. The message is shown to users as it is,
 * by the API, the template loader and the source reader.
 */
package com.cyteto.bsm2.value;

/**
 * A text that does not parse as a value.
 */
public class ValueFormatException extends IllegalArgumentException {

    public ValueFormatException( String message ) {
        super( message );
    }
}
