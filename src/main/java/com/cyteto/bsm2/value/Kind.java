/*
 * The kinds that refine how a field of a base type is entered and shown: a choice from a list, a
 * multi-line text, an e-mail address, a web address or a percentage. A kind applies only to some
 * base types; TemplateLoader reports any other combination.
 */
package com.cyteto.bsm2.value;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * The kind of a field or series value.
 */
public enum Kind {
    CHOICE( EnumSet.of( BaseType.STRING, BaseType.INTEGER ) ),
    TEXT( EnumSet.of( BaseType.STRING ) ),
    EMAIL( EnumSet.of( BaseType.STRING ) ),
    URL( EnumSet.of( BaseType.STRING ) ),
    PERCENT( EnumSet.of( BaseType.INTEGER, BaseType.DECIMAL ) );

    private final Set<BaseType> types;

    Kind( Set<BaseType> types ) {
        this.types = types;
    }

    /** Whether the kind can refine a value of the type. */
    public boolean appliesTo( BaseType type ) {
        return types.contains( type );
    }

    /** The spelling in templates, for example {@code choice}. */
    public String templateName() {
        return name().toLowerCase( Locale.ROOT );
    }

    /** The kind a template names; the schema allows only the known names. */
    public static Kind ofTemplateName( String name ) {
        for( Kind kind : values() ) {
            if( kind.templateName().equals( name ) ) {
                return kind;
            }
        }
        throw new IllegalArgumentException( "Unknown kind " + name );
    }
}
