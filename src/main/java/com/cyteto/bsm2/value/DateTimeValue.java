/*
 * A point in time; its canonical text is the ISO instant in UTC, 2026-12-31T08:15:00Z.
 */
package com.cyteto.bsm2.value;

import java.time.Instant;

/**
 * A date and time; null when unset.
 */
public record DateTimeValue( Instant value ) implements ScalarValue {

    public static final DateTimeValue NULL = new DateTimeValue( null );

    public static DateTimeValue of( Instant value ) {
        return new DateTimeValue( value );
    }

    @Override
    public BaseType baseType() {
        return BaseType.DATETIME;
    }

    @Override
    public boolean isNull() {
        return value == null;
    }

    @Override
    public String canonical() {
        return value == null ? "" : value.toString();
    }
}
