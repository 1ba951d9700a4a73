/*
 * A text value. The empty text and the null value are the same, because a cleared text field in a
 * form and an unset field cannot be told apart.
 */
package com.cyteto.bsm2.value;

/**
 * A string; null when unset.
 */
public record StringValue( String value ) implements ScalarValue {

    public static final StringValue NULL = new StringValue( null );

    public StringValue {
        if( value != null && value.isEmpty() ) {
            value = null;
        }
    }

    public static StringValue of( String value ) {
        return new StringValue( value );
    }

    @Override
    public BaseType baseType() {
        return BaseType.STRING;
    }

    @Override
    public boolean isNull() {
        return value == null;
    }

    @Override
    public String canonical() {
        return value == null ? "" : value;
    }
}
