/*
 * A single typed value. Its canonical text is the form that is stored, sent by the API and
 * compared; Conversions.parse reads it back to an equal value, and the null value's text is empty.
 */
package com.cyteto.bsm2.value;

/**
 * A single value of one base type.
 */
public sealed interface ScalarValue extends Value
        permits StringValue, IntegerValue, DecimalValue, BooleanValue, DateValue, DateTimeValue,
        LinkValue {

    BaseType baseType();

    /** The text that {@link Conversions#parse} turns back into this value; empty for null. */
    String canonical();
}
