/*
 * A reference to another document: the target template and the document id. Its canonical text
 * is Template:id, the form that polymorphic links, filters and the API use.
 */
package com.cyteto.bsm2.value;

/**
 * A link; both parts are null when unset.
 */
public record LinkValue( String template, String id ) implements ScalarValue {

    public static final LinkValue NULL = new LinkValue( null, null );

    public static LinkValue of( String template, String id ) {
        return new LinkValue( template, id );
    }

    @Override
    public BaseType baseType() {
        return BaseType.LINK;
    }

    @Override
    public boolean isNull() {
        return id == null;
    }

    @Override
    public String canonical() {
        return id == null ? "" : template + ":" + id;
    }
}
