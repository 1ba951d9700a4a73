/*
 * A yes/no value; its canonical texts are true and false.
 */
package com.cyteto.bsm2.value;

/**
 * A boolean; null when unset.
 */
public record BooleanValue( Boolean value ) implements ScalarValue {

    public static final BooleanValue NULL = new BooleanValue( null );
    public static final BooleanValue TRUE = new BooleanValue( true );
    public static final BooleanValue FALSE = new BooleanValue( false );

    @Override
    public BaseType baseType() {
        return BaseType.BOOLEAN;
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
