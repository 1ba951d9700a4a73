/*
 * Holds one allowed value of a choice field, with an optional caption and color.
 */
package com.cyteto.bsm2.template;

import java.util.Objects;

/**
 * One value of an `@choice` field.
 */
public record Choice(
    String value,
    String caption,
    // Color token or value.
    String color ) {

	public Choice {
		Objects.requireNonNull( value, "value" );
	}

	/** A caption-less choice. */
	public static Choice of( String value ) {
		// Caption and color stay null; value must not be null.
		return new Choice( value, null, null );
	}

}
