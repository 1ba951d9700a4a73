/*
 * Computes a fixed snapshot of effective field values for a config template from up to two
 * documents and the template defaults, remembering which layer decided each field. resolve checks
 * that each document belongs to the template and to the right tenant, then walks the template's
 * fields through the layers tenant first; get and source answer later from the two unmodifiable
 * maps without touching the documents again.
 */
package com.cyteto.bsm2.config;

import com.cyteto.bsm2.document.Document;
import com.cyteto.bsm2.document.FieldValues;
import com.cyteto.bsm2.template.FieldDef;
import com.cyteto.bsm2.template.Template;
import com.cyteto.bsm2.value.Value;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The effective configuration of a config template against
 * an optional system document and an optional tenant document:
 * a field takes the value of the first layer that sets it,
 * tenant before system; a layer that cleared the field (ClearedFields)
 * decides it as empty. Without either, the template default applies.
 * A field neither set in any layer nor defaulted in the template
 * stays absent.
 */
public final class Config implements FieldValues {

   /**
    * Search order of resolve; DEFAULT is not listed because defaults apply only after both
    * documents leave a field undecided.
    */
   private static final List<ConfigLayer> TOP_DOWN =
      List.of( ConfigLayer.TENANT, ConfigLayer.SYSTEM );


   private final Template template;

   /**
    * Holds only non-null effective values; a field decided as cleared has a source but no entry
    * here.
    */
   private final Map<String, Value> values;

   private final Map<String, ConfigLayer> sources;


   private Config( Template template, Map<String, Value> values,
                   Map<String, ConfigLayer> sources ) {
      this.template = template;
      this.values = values;
      this.sources = sources;
   }


   /**
    * The effective configuration.
    *
    * @param system the system document, if there is one
    * @param tenant the tenant document, if there is one
    *
    * @throws IllegalArgumentException if any document is not
    *    of the template, if the template is not a config template,
    *    if the system document is not of the system tenant,
    *    or if the tenant document is of the system tenant
    */
   public static Config resolve( Template template, Optional<Document> system,
                                 Optional<Document> tenant ) {
      if ( !template.config() ) {
         throw new IllegalArgumentException(
            template.name() + " is not a config template" );
      }
      system.ifPresent( d -> requireLayer( template, d, true ) );
      tenant.ifPresent( d -> requireLayer( template, d, false ) );

      Map<String, Value> values = new LinkedHashMap<>();
      Map<String, ConfigLayer> sources = new LinkedHashMap<>();
      // Keyed by layer so the loop can skip a layer whose document is absent.
      Map<ConfigLayer, Document> documents = new EnumMap<>( ConfigLayer.class );
      tenant.ifPresent( d -> documents.put( ConfigLayer.TENANT, d ) );
      system.ifPresent( d -> documents.put( ConfigLayer.SYSTEM, d ) );

      for ( FieldDef field : template.fields() ) {
         // Framework mechanics, not part of the effective configuration
         if ( field.name().equals( "ClearedFields" ) ) {
            continue;
         }
         ConfigLayer decided = null;
         Value value = null;
         for ( ConfigLayer layer : TOP_DOWN ) {
            Document document = documents.get( layer );
            if ( document == null ) {
               continue;
            }
            Value own = document.get( field.name() );
            // A document decides a field by its own value or by listing it in ClearedFields;
            // example: tenant clears Color while system sets it, so Color resolves to TENANT with
            // no value and get returns the null value.
            if ( !own.isNull()
               || ConfigDocuments.cleared( document ).contains( field.name() ) ) {
               decided = layer;
               value = own;
               break;
            }
         }
         // The default applies only if no document decided, so a cleared field never falls back to
         // it.
         if ( decided == null && !field.defaultValue().isNull() ) {
            decided = ConfigLayer.DEFAULT;
            value = field.defaultValue();
         }
         if ( decided != null ) {
            sources.put( field.name(), decided );
            // A decided null, from a clear, is recorded as a source only.
            if ( !value.isNull() ) {
               values.put( field.name(), value );
            }
         }
      }
      return new Config(
         template,
         Collections.unmodifiableMap( values ),
         Collections.unmodifiableMap( sources ) );
   }


   private static void requireLayer( Template template, Document document, boolean system ) {
      if ( !document.template().name().equals( template.name() ) ) {
         throw new IllegalArgumentException(
            document + " is not a " + template.name() );
      }
      // The tenant must be system exactly when the document fills the system layer, so a
      // tenant-layer document from system is rejected too.
      if ( system != document.tenant().equals( "system" ) ) {
         throw new IllegalArgumentException(
            document + ( system ? " is not" : " must not be" ) + " of the system tenant" );
      }
   }


   @Override
   public Template template() {
      return template;
   }


   /**
    * The effective value - the field's null value if nothing is set
    * in any layer and the template defines no default.
    *
    * @throws IllegalArgumentException if the field is not defined
    */
   @Override
   public Value get( String field ) {
      // Undefined names throw through requireField; a known field without an entry in values gets
      // FieldValues.nullOf for its definition.
      FieldDef def = template.requireField( field );
      Value value = values.get( field );
      return value != null ? value : FieldValues.nullOf( def );
   }


   /**
    * The layer the effective value comes from -
    * empty if no layer and no default decides the field.
    */
   public Optional<ConfigLayer> source( String field ) {
      // Checks the name like get does, so an undefined field is not reported as merely undecided.
      template.requireField( field );
      return Optional.ofNullable( sources.get( field ) );
   }


   @Override
   public String toString() {
      return template.name() + " " + values;
   }
}
