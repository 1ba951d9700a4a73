/*
 * A calendar date without time or zone; its canonical text is ISO, 2026-12-31.
 */
package com.cyteto.bsm2.value;

import java.time.LocalDate;

/**
 * A date; null when unset.
 */
public record DateValue( LocalDate value ) implements ScalarValue {

    public static final DateValue NULL = new DateValue( null );

    @Override
    public BaseType baseType() {
        return BaseType.DATE;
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
