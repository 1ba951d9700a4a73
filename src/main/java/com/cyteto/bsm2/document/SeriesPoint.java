/*
 * Models one point of a time series: a non-null date or date-time key with named scalar values.
 * The constructor checks only the key; check validates the point against a series definition for
 * key type, value names and value types, and SeriesWrite calls it for each point. The getters
 * never throw for a missing name and return the type's null value instead, so a point may leave
 * out any value of its series.
 */
package com.cyteto.bsm2.document;

import com.cyteto.bsm2.template.SeriesDef;
import com.cyteto.bsm2.value.BaseType;
import com.cyteto.bsm2.value.DecimalValue;
import com.cyteto.bsm2.value.IntegerValue;
import com.cyteto.bsm2.value.ScalarValue;
import com.cyteto.bsm2.value.Value;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * One point of a series: a date or date-time key and its values, by the names of the
 * template's {@link SeriesDef.Value}s.
 */
public record SeriesPoint(ScalarValue key,
                          Map<String, ScalarValue> values) {


    public SeriesPoint {
        Objects.requireNonNull( key, "key" );
        // A key that is present but holds the type's null value is rejected as well as a Java
        // null.
        if( key.isNull() ) {
            throw new IllegalArgumentException( "A series point needs a key" );
        }
        if( key.baseType() != BaseType.DATE && key.baseType() != BaseType.DATETIME ) {
            throw new IllegalArgumentException( "A series key is a date or a date-time, not "
                    + key.baseType() );
        }
        // The copy in a LinkedHashMap keeps the caller's order and makes later changes to the
        // caller's map invisible.
        values = Collections.unmodifiableMap( new LinkedHashMap<>( values ) );
    }


    public static SeriesPoint of( ScalarValue key, Map<String, ScalarValue> values ) {
        return new SeriesPoint( key, values );
    }


    /**
     * The value for {@code def}, the series value's null value if it is not in
     * {@link #values()}.
     */
    public ScalarValue get( SeriesDef.Value def ) {
        ScalarValue value = values.get( def.name() );
        // The null value follows the definition's type, so an absent value is still typed.
        return value == null ? Value.nullOf( def.type() ) : value;
    }


    /**
     * The named DECIMAL value, the null value if it is not in {@link #values()}.
     */
    public DecimalValue decimal( String name ) {
        ScalarValue value = values.get( name );
        // A value of another type is treated like an absent one and yields DecimalValue.NULL
        // rather than an error.
        return value instanceof DecimalValue d ? d : DecimalValue.NULL;
    }


    /**
     * The named INTEGER value, the null value if it is not in {@link #values()}.
     */
    public IntegerValue integer( String name ) {
        ScalarValue value = values.get( name );
        // The same rule as decimal: a missing or non-integer value gives IntegerValue.NULL.
        return value instanceof IntegerValue i ? i : IntegerValue.NULL;
    }


    /**
     * Fits the point shape: key type, value names and value types.
     */
    public void check( SeriesDef def ) {
        // The key must have exactly the definition's key type; a DATE key does not fit a DATETIME
        // series.
        if( key.baseType() != def.key() ) {
            throw new IllegalArgumentException( "Series " + def.name() + " has "
                    + def.key().templateName() + " keys, not " + key.baseType().templateName() );
        }
        // Only the values that are present are checked, so omitting a defined value is allowed.
        for( Map.Entry<String,ScalarValue> entry : values.entrySet() ) {
            SeriesDef.Value value = def.value( entry.getKey() ).orElseThrow( () ->
                    new IllegalArgumentException( "Series " + def.name() + " has no value "
                            + entry.getKey() ) );
            if( entry.getValue().baseType() != value.type() ) {
                throw new IllegalArgumentException( "Series " + def.name() + "." + value.name()
                        + " is " + value.type().templateName() + ", not "
                        + entry.getValue().baseType().templateName() );
            }
        }
    }

}
