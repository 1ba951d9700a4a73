/*
 * Gives typed read access on top of two abstract methods, template and get. Each scalar getter
 * goes through scalar, which looks up the field definition, rejects many fields and a base type
 * other than the requested one, and only then casts the value from get. list does the same for
 * many fields. The casts rely on get returning values that match the field definition, which
 * Document ensures through its type checks and nullOf.
 */
package com.cyteto.bsm2.document;

import com.cyteto.bsm2.template.FieldDef;
import com.cyteto.bsm2.template.Template;
import com.cyteto.bsm2.value.BaseType;
import com.cyteto.bsm2.value.BooleanValue;
import com.cyteto.bsm2.value.DateTimeValue;
import com.cyteto.bsm2.value.DateValue;
import com.cyteto.bsm2.value.DecimalValue;
import com.cyteto.bsm2.value.IntegerValue;
import com.cyteto.bsm2.value.LinkValue;
import com.cyteto.bsm2.value.ListValue;
import com.cyteto.bsm2.value.ScalarValue;
import com.cyteto.bsm2.value.StringValue;
import com.cyteto.bsm2.value.Value;

/**
 * Typed access to field values.
 * <p>
 * The typed getters fail on an unknown field, on a {@code many} field or on a wrong
 * base type.
 */
public interface FieldValues {


    Template template();


    /**
     * The field's value.
     */
    Value get( String field );


    /**
     * Whether the template models the field.
     */
    default boolean has( String field ) {
        // Unlike the getters, this only asks the template and never throws for an unknown name.
        return template().field( field ).isPresent();
    }


    default StringValue string( String field ) {
        return (StringValue) scalar( field, BaseType.STRING );
    }


    default DecimalValue decimal( String field ) {
        return (DecimalValue) scalar( field, BaseType.DECIMAL );
    }


    default IntegerValue integer( String field ) {
        return (IntegerValue) scalar( field, BaseType.INTEGER );
    }


    default BooleanValue bool( String field ) {
        return (BooleanValue) scalar( field, BaseType.BOOLEAN );
    }


    default DateValue date( String field ) {
        return (DateValue) scalar( field, BaseType.DATE );
    }


    default DateTimeValue dateTime( String field ) {
        return (DateTimeValue) scalar( field, BaseType.DATETIME );
    }


    default LinkValue link( String field ) {

        return (LinkValue) scalar( field, BaseType.LINK );
    }


    /**
     * The value of a {@code many} field.
     */
    default ListValue list( String field ) {
        // requireField runs first, so an unknown field fails before the many check.
        FieldDef def = template().requireField( field );
        if( !def.many() ) {
            throw new IllegalArgumentException( template().name() + "." + field
                    + " is not many: true" );
        }
        // For an unset many field, Document.get returns the empty list from nullOf, so the cast
        // holds there too.
        return (ListValue) get( field );
    }


    /**
     * The value of an unset field: an empty list for a {@code many} field, the null
     * value of the base type otherwise.
     */
    static Value nullOf( FieldDef def ) {
        // A many field of base type INTEGER yields an empty INTEGER list instead of a null scalar.
        return def.many() ? ListValue.empty( def.baseType() ) : Value.nullOf( def.baseType() );
    }


    private ScalarValue scalar( String field, BaseType expected ) {
        FieldDef def = template().requireField( field );
        if( def.many() ) {
            throw new IllegalArgumentException( template().name() + "." + field
                + " is many: true; use list()" );
        }
        // The check uses the definition, not the stored value, so a wrong getter fails even on an
        // unset field.
        if( def.baseType() != expected ) {
            throw new IllegalArgumentException( template().name() + "." + field + " is "
                    + def.baseType().templateName() + ", not " + expected.templateName() );
        }
        return (ScalarValue) get( field );
    }

}
