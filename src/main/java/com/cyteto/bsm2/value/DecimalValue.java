/*
 * A decimal number. Trailing zeros are dropped, so 1.50 and 1.5 are equal values, and the
 * canonical text is plain, never in exponent form.
 */
package com.cyteto.bsm2.value;

import java.math.BigDecimal;

/**
 * A decimal; null when unset.
 */
public record DecimalValue( BigDecimal value ) implements ScalarValue {

    public static final DecimalValue NULL = new DecimalValue( null );

    public DecimalValue {
        if( value != null ) {
            value = value.stripTrailingZeros();
        }
    }

    @Override
    public BaseType baseType() {
        return BaseType.DECIMAL;
    }

    @Override
    public boolean isNull() {
        return value == null;
    }

    @Override
    public String canonical() {
        return value == null ? "" : value.toPlainString();
    }
}
