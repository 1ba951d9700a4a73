/*
 * The value of a many field: the elements in order, all of the list's element type. An empty list
 * is the null value of a many field.
 */
package com.cyteto.bsm2.value;

import java.util.List;

/**
 * A list of single values of one base type.
 */
public record ListValue( BaseType elementType, List<ScalarValue> elements ) implements Value {

    public ListValue {
        // The copy keeps the value immutable.
        elements = List.copyOf( elements );
    }

    /** The empty list of the type. */
    public static ListValue empty( BaseType type ) {
        return new ListValue( type, List.of() );
    }

    @Override
    public boolean isNull() {
        return elements.isEmpty();
    }
}
