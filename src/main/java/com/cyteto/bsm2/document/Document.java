/*
 * Holds one immutable document: its template, ID, tenant, version, save metadata, optional parent
 * reference and the map of set field values. New documents come from create or createChild, which
 * fill in the template's non-null defaults. Stored or unsaved documents are rebuilt through
 * restore or restoreNew, which type-check the values and drop null ones. Each changing method
 * (with, without, withParent, asSaved) returns a new instance, or this one when nothing changes,
 * and keeps values in template field order with only set values. Reads go through get, which
 * returns the field type's null value for an unset field.
 */
package com.cyteto.bsm2.document;

import com.cyteto.bsm2.template.ChildrenDef;
import com.cyteto.bsm2.template.FieldDef;
import com.cyteto.bsm2.template.Template;
import com.cyteto.bsm2.value.LinkValue;
import com.cyteto.bsm2.value.ListValue;
import com.cyteto.bsm2.value.ScalarValue;
import com.cyteto.bsm2.value.StringValue;
import com.cyteto.bsm2.value.Value;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * One document. Immutable: all changing methods return a new document.
 * <p>
 * A null value is not stored: setting a field to null unsets it.
 * {@link #get(String)} returns the null value of the field's type for an absent field.
 */
public final class Document implements FieldValues {

    private final Template template;

    /** UUIDv7 unless given on creation. */
    private final String id;

    /** Never null or empty. */
    private final String tenant;

    /** 0 for a new document, the stored version otherwise. */
    private final long version;

    /** Who saved this version and when, {@code null} for a new document. */
    private final Meta meta;

    /** Where this document lives, {@code null} for a top-level document. */
    private final ParentRef parent;

    /** Only the fields that are set. */
    private final Map<String, Value> values;


    /**
     * Private, so every instance passes through a factory or copy method that has already
     * validated its arguments; the map passed in is stored as is.
     */
    private Document( Template template,
                      String id,
                      String tenant,
                      long version,
                      Meta meta,
                      ParentRef parent,
                      Map<String, Value> values ) {
        this.template = template;
        this.id = id;
        this.tenant = tenant;
        this.version = version;
        this.meta = meta;
        this.parent = parent;
        this.values = values;
    }


    /**
     * A new document with a generated ID; default values are set unless the template
     * is a config template.
     */
    public static Document create( Template template, String tenant ) {
        return create( template, tenant, Ids.newId() );
    }


    /**
     * A new document with a given ID.
     */
    public static Document create( Template template, String tenant, String id ) {
        Objects.requireNonNull( id, "id" );
        // Child templates must go through createChild, which sets the parent reference they
        // require.
        if( template.isChild() ) {
            throw new IllegalArgumentException( template.name() + " documents are sub-documents of "
                    + template.parent() + "; use createChild" );
        }
        return createWithDefaults( template, tenant, id, null );
    }


    /**
     * A new sub-document with a generated ID; default values are set unless the template
     * is a config template.
     * <p>
     * {@code childrenName} is the name of the children list in {@code parent}'s template.
     * The template must be the list's children template.
     */
    public static Document createChild( Template template, Document parent, String childrenName ) {
        return createChild( template, parent, childrenName, Ids.newId() );
    }


    /**
     * A new sub-document with a given ID.
     */
    public static Document createChild( Template template,
                                        Document parent,
                                        String childrenName,
                                        String id ) {
        Objects.requireNonNull( id, "id" );
        // The parent's template decides which children list exists and which template it holds, so
        // the child's template name must match exactly.
        ChildrenDef children = parent.template.childrenDef( childrenName )
            .orElseThrow( () -> new IllegalArgumentException(
                "Template " + parent.template.name() + " has no children " + childrenName ) );
        if( !children.template().equals( template.name() ) ) {
            throw new IllegalArgumentException( parent.template.name() + "." + childrenName + " holds "
                + children.template() + ", not " + template.name() );
        }
        // A child always takes its parent's tenant, whatever tenant the caller has in mind.
        return createWithDefaults( template, parent.tenant, id,
            new ParentRef( parent.template.name(), parent.id, childrenName ) );
    }


    private static Document createWithDefaults( Template template,
                                                String tenant,
                                                String id,
                                                ParentRef parent ) {
        requireTenant( tenant );
        Map<String, Value> values = new LinkedHashMap<>();
        for( FieldDef field : template.fields() ) {
            // Config templates start with no values at all; for other templates, defaults that are
            // the type's null value are skipped so that values holds only set fields.
            if( !template.config() && !field.defaultValue().isNull() ) {
                values.put( field.name(), field.defaultValue() );
            }
        }
        // Version 0 with null meta marks the document as new; see isNew.
        return new Document( template, id, tenant, 0, null, parent, Collections.unmodifiableMap( values ) );
    }


    /**
     * Rebuilds a stored document. The values are type-checked, null values are dropped
     * and fields unknown to the template are rejected.
     *
     * @param parent how the document is nested, {@code null} for a top-level document
     */
    public static Document restore( Template template,
                                    String id,
                                    String tenant,
                                    long version,
                                    Meta meta,
                                    ParentRef parent,
                                    Map<String, ? extends Value> values ) {
        requireTenant( tenant );
        Objects.requireNonNull( id, "id" );
        Objects.requireNonNull( meta, "meta" );
        // Version 0 is reserved for new documents, so a stored one starts at 1.
        if( version < 1 ) {
            throw new IllegalArgumentException( "A stored document has version 1 or more, not "
                    + version );
        }
        // Child templates need a parent reference and top-level templates must not have one;
        // either mismatch is rejected.
        if( template.isChild() != (parent != null) ) {
            throw new IllegalArgumentException( template.isChild()
                    ? template.name() + " needs a parent"
                    : template.name() + " has no parent" );
        }
        Map<String, Value> checked = new LinkedHashMap<>();
        for( FieldDef field : template.fields() ) {
            Value value = values.get( field.name() );
            // A key mapped to Java null is skipped, while a null Value is type-checked first and
            // then dropped.
            if( value != null ) {
                checkType( template, field, value );
                if( !value.isNull() ) {
                    checked.put( field.name(), value );
                }
            }
        }
        // Every key goes through requireField, including keys whose value was skipped above, so an
        // unknown name is caught even when its value is null.
        for( String name : values.keySet() ) {
            template.requireField( name );
        }
        return new Document( template, id, tenant, version, meta, parent, Collections.unmodifiableMap( checked ));
    }


    /**
     * Rebuilds a document that never was saved: version 0, no meta. The values are
     * checked as in {@link #restore}.
     */
    public static Document restoreNew( Template template,
                                       String id,
                                       String tenant,
                                       ParentRef parent,
                                       Map<String, ? extends Value> values ) {
        requireTenant( tenant );
        Objects.requireNonNull( id, "id" );
        // The same parent rule as in restore; only the version and meta checks are left out.
        if( template.isChild() != (parent != null) ) {
            throw new IllegalArgumentException( template.isChild()
                    ? template.name() + " needs a parent"
                    : template.name() + " has no parent" );
        }
        Map<String, Value> checked = new LinkedHashMap<>();
        for( FieldDef field : template.fields() ) {
            Value value = values.get( field.name() );
            if( value != null ) {
                checkType( template, field, value );
                if( !value.isNull() ) {
                    checked.put( field.name(), value );
                }
            }
        }
        for( String name : values.keySet() ) {
            template.requireField( name );
        }
        return new Document( template, id, tenant, 0, null, parent,
                Collections.unmodifiableMap( checked ));
    }


    /**
     * This document in version {@code newVersion}, carrying {@code newMeta}.
     */
    public Document asSaved( long newVersion, Meta newMeta ) {
        // Versions must strictly increase. Example: a new document (version 0) can be saved as
        // version 1, while asSaved(1, m) on version 1 throws.
        if( newVersion <= version ) {
            throw new IllegalArgumentException( "New version " + newVersion
                    + " must be greater than " + version );
        }
        // Values and parent are shared with this instance; only version and meta change.
        return new Document( template, id, tenant, newVersion,
                Objects.requireNonNull( newMeta, "meta" ), parent, values );
    }


    @Override
    public Template template() {
        return template;
    }


    /**
     * The ID, set on creation.
     */
    public String id() {
        return id;
    }


    /**
     * The tenant.
     */
    public String tenant() {
        return tenant;
    }


    /**
     * The version. 0 for a new document.
     */
    public long version() {
        return version;
    }


    /**
     * Whether this document was never saved.
     */
    public boolean isNew() {
        return version == 0;
    }


    /**
     * Who saved this version, and its change set. {@code null} for a new document.
     */
    public Meta meta() {
        return meta;
    }


    /**
     * Where this sub-document lives. {@code null} for a top-level document.
     */
    public ParentRef parent() {
        return parent;
    }


    /**
     * A link value to this document.
     */
    public LinkValue link() {
        // The link carries the template name and ID only, not the version.
        return LinkValue.of( template.name(), id );
    }


    /**
     * The set fields.
     */
    public Map<String, Value> values() {
        return values;
    }


    @Override
    public Value get( String field ) {
        // An unknown field is rejected before the value lookup, so an absent value means unset
        // rather than unknown.
        FieldDef def = template.requireField( field );
        Value value = values.get( field );
        return value != null ? value : FieldValues.nullOf( def );
    }


    /**
     * A copy with {@code field} set; a null value unsets it.
     */
    public Document with( String field, Value value ) {
        FieldDef def = template.requireField( field );
        // A Java null is rejected; the type's null value is the way to unset a field.
        checkType( template, def, Objects.requireNonNull( value, "value" ) );
        if( value.isNull() ) {
            return without( field );
        }
        // Returns the same instance when the value is already stored, so callers can use identity
        // to detect that nothing changed.
        if( value.equals( values.get( field ) ) ) {
            return this;
        }
        Map<String, Value> changed = new LinkedHashMap<>();
        // The map is rebuilt in template field order rather than appended to, so field order does
        // not depend on the order of calls.
        for( FieldDef f : template.fields() ) {
            Value v = f.name().equals( field ) ? value : values.get( f.name() );
            if( v != null ) {
                changed.put( f.name(), v );
            }
        }
        return copy( Collections.unmodifiableMap( changed ) );
    }


    public Document with( String field, String value ) {
        return with( field, StringValue.of( value ) );
    }


    /**
     * A copy with {@code field} unset.
     */
    public Document without( String field ) {
        template.requireField( field );
        // Unsetting a field that is not set returns this instance unchanged.
        if( !values.containsKey( field ) ) {
            return this;
        }
        Map<String, Value> changed = new LinkedHashMap<>( values );
        changed.remove( field );
        return copy( Collections.unmodifiableMap( changed ) );
    }


    /**
     * A copy of this sub-document under another parent document of the same template
     * and tenant. The children list name stays what it was.
     */
    public Document withParent( Document newParent ) {
        if( parent == null ) {
            throw new IllegalArgumentException( template.name() + " documents have no parent" );
        }
        // The new parent must have the template named in the current parent reference and the same
        // tenant as this document.
        if( !newParent.template.name().equals( parent.template() )
                || !newParent.tenant.equals( tenant ) ) {
            throw new IllegalArgumentException( "A " + template.name() + " belongs to a "
                    + parent.template() + " of tenant " + tenant + ", not to "
                    + newParent.template.name() + " " + newParent.id );
        }
        // Only the parent ID changes; the parent template and the children list name are kept.
        return withParent( new ParentRef( parent.template(), newParent.id, parent.children() ) );
    }


    /**
     * A copy of this sub-document under another parent. The parent template and the
     * children list name must stay the same.
     */
    public Document withParent( ParentRef newParent ) {
        // A top-level document cannot be given a parent, and moving to another template or another
        // children list is rejected.
        if( parent == null || !newParent.template().equals( parent.template() )
                || !newParent.children().equals( parent.children() ) ) {
            throw new IllegalArgumentException( "Not a parent of " + template.name() + ": "
                    + newParent );
        }
        // Version and meta are kept, so a moved document still reports its stored version until it
        // is saved again.
        return new Document( template, id, tenant, version, meta, newParent, values );
    }


    private Document copy( Map<String, Value> newValues ) {
        return new Document( template, id, tenant, version, meta, parent, newValues );
    }


    /**
     * Checks that the value fits the field: list or single value, base type and link
     * targets.
     */
    private static void checkType( Template template, FieldDef field, Value value ) {
        String name = template.name() + "." + field.name();
        // A many field must hold a ListValue whose element type equals the field's base type, and
        // every element is then link-checked.
        if( field.many() ) {
            if( !(value instanceof ListValue list) ) {
                throw new IllegalArgumentException( name + " is many: true and needs a ListValue, not "
                        + value );
            }
            if( list.elementType() != field.baseType() ) {
                throw new IllegalArgumentException( name + " holds " + field.baseType().templateName()
                        + ", not " + list.elementType().templateName() );
            }
            for( ScalarValue element : list.elements() ) {
                checkLink( name, field, element );
            }
        }
        else {
            // A single field must hold a scalar of exactly the field's base type.
            if( !(value instanceof ScalarValue scalar) ) {
                throw new IllegalArgumentException( name + " holds a single value, not a list" );
            }
            if( scalar.baseType() != field.baseType() ) {
                throw new IllegalArgumentException( name + " is " + field.baseType().templateName()
                        + ", not " + scalar.baseType().templateName() );
            }
            checkLink( name, field, scalar );
        }
    }


    private static void checkLink( String name, FieldDef field, ScalarValue value ) {
        // A null link passes, so unset link fields never fail on targets.
        if( value instanceof LinkValue link
                && !link.isNull()
                && !field.targets().contains( link.template() ) ) {
            throw new IllegalArgumentException( name + " links to " + field.targets()
                + ", not " + link.template() );
        }
    }


    private static void requireTenant( String tenant ) {
        if( tenant == null || tenant.isEmpty() ) {
            throw new IllegalArgumentException( "A document needs a tenant" );
        }
    }


    @Override
    public boolean equals( Object other ) {
        // Templates are compared by name only; two template instances with the same name count as
        // equal here.
        return other instanceof Document d
                && template.name().equals( d.template.name() )
                && id.equals( d.id )
                && tenant.equals( d.tenant )
                && version == d.version
                && Objects.equals( meta, d.meta )
                && Objects.equals( parent, d.parent )
                && values.equals( d.values );
    }


    @Override
    public int hashCode() {
        // It hashes a subset of the fields that equals compares, so equal documents get equal
        // hashes.
        return Objects.hash( id, version, values );
    }


    @Override
    public String toString() {
        return template.name() + ":" + id + "@" + version + " " + values;
    }

}
