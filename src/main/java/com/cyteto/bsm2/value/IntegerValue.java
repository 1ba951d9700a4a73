/*
 * A whole number in the long range.
 */
package com.cyteto.bsm2.value;

/**
 * An integer; null when unset.
 */
public record IntegerValue( Long value ) implements ScalarValue {

    public static final IntegerValue NULL = new IntegerValue( null );

    @Override
    public BaseType baseType() {
        return BaseType.INTEGER;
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
