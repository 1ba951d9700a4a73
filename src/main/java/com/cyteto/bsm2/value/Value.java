/*
 * The value of a document field: either a single typed value or a list of them. Every type has a
 * null value, so a field always holds a Value and never a Java null.
 */
package com.cyteto.bsm2.value;

/**
 * A field value.
 */
public sealed interface Value permits ScalarValue, ListValue {

    /** Whether the value is unset; an empty list counts as unset. */
    boolean isNull();

    /** The null value of a single field of the type. */
    static ScalarValue nullOf( BaseType type ) {
        return switch( type ) {
            case STRING -> StringValue.NULL;
            case INTEGER -> IntegerValue.NULL;
            case DECIMAL -> DecimalValue.NULL;
            case BOOLEAN -> BooleanValue.NULL;
            case DATE -> DateValue.NULL;
            case DATETIME -> DateTimeValue.NULL;
            case LINK -> LinkValue.NULL;
        };
    }
}
