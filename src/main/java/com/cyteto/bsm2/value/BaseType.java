/*
 * The base types a template field, a series key or a series value can have. Each has the name a
 * template writes after type:, which is also how the API and error messages spell it.
 */
package com.cyteto.bsm2.value;

import java.util.Locale;

/**
 * The base type of a value.
 */
public enum BaseType {
    STRING, INTEGER, DECIMAL, BOOLEAN, DATE, DATETIME, LINK;

    /** The spelling in templates, for example {@code datetime}. */
    public String templateName() {
        return name().toLowerCase( Locale.ROOT );
    }

    /**
     * The type a template names. The schema allows only the known names, so an unknown one is a
     * programming error.
     */
    public static BaseType ofTemplateName( String name ) {
        for( BaseType type : values() ) {
            if( type.templateName().equals( name ) ) {
                return type;
            }
        }
        throw new IllegalArgumentException( "Unknown type " + name );
    }
}
