/*
 * Edits config documents so their own values and the ClearedFields list stay in step: each
 * operation checks the target, changes the field's value, and rebuilds ClearedFields with the
 * field added or removed through withCleared. Each returns the document produced by with and
 * without; cleared also serves Config to read the list.
 */
package com.cyteto.bsm2.config;

import com.cyteto.bsm2.document.Document;
import com.cyteto.bsm2.value.BaseType;
import com.cyteto.bsm2.value.ListValue;
import com.cyteto.bsm2.value.ScalarValue;
import com.cyteto.bsm2.value.StringValue;
import com.cyteto.bsm2.value.Value;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Document-level operations on config documents and
 * their ClearedFields list.
 * <p>
 * ClearedFields is framework-managed: it is maintained only
 * through set, clear and inherit here, and is rejected as a
 * field to set directly.
 */
public final class ConfigDocuments {

   private ConfigDocuments() {
   }


   /** The document with the field set; a null value means inherit. */
   public static Document set( Document document, String field, Value value ) {
      requireSettable( document, field );
      if ( value.isNull() ) {
         // A null value is not stored: it behaves like inherit, dropping both the value and any
         // clear.
         return inherit( document, field );
      }
      // Setting a value also removes the field from ClearedFields, so no stale clear is left
      // behind.
      return withCleared( document.with( field, value ), cleared( document ), field, false );
   }


   /** The document without a value and with the field cleared - a system default has no effect. */
   public static Document clear( Document document, String field ) {
      requireSettable( document, field );
      // Example: clearing Color on a document with ClearedFields [Size] yields no Color value and
      // ClearedFields [Size, Color].
      return withCleared( document.without( field ), cleared( document ), field, true );
   }


   /** The document without a value, no longer overriding a system default. */
   public static Document inherit( Document document, String field ) {
      requireSettable( document, field );
      return withCleared( document.without( field ), cleared( document ), field, false );
   }


   /** Whether the field has no own value and is cleared. */
   public static boolean isCleared( Document document, String field ) {
      requireSettable( document, field );
      // Both conditions must hold: a field with its own value is not cleared even if its name is
      // listed.
      return document.get( field ).isNull()
         && cleared( document ).contains( field );
   }


   static Set<String> cleared( Document document ) {
      Set<String> names = new LinkedHashSet<>();
      for ( ScalarValue element : document.list( "ClearedFields" ).elements() ) {
         // Each element is cast to StringValue, matching the string list withCleared writes.
         names.add( ( (StringValue) element ).value() );
      }
      return names;
   }


   /**
    * The document with the ClearedFields list updated: the field
    * added if cleared, removed otherwise, keeping the order
    * of the other names.
    */
   private static Document withCleared( Document document, Set<String> current,
                                        String field, boolean cleared ) {
      // The LinkedHashSet keeps first-seen order and drops duplicates; adding a name already
      // present does not move it.
      Set<String> names = new LinkedHashSet<>( current );
      if ( cleared ) {
         names.add( field );
      }
      else {
         names.remove( field );
      }

      List<ScalarValue> elements = new ArrayList<>();
      for ( String name : names ) {
         elements.add( StringValue.of( name ) );
      }
      // The whole list is rewritten on every call, even when its content did not change.
      return document.with( "ClearedFields",
         new ListValue( BaseType.STRING, elements ) );
   }


   private static void requireSettable( Document document, String field ) {
      if ( !document.template().config() ) {
         throw new IllegalArgumentException(
            document.template().name() + " is not a config template" );
      }
      document.template().requireField( field );
      // Runs after requireField, so an undefined name is handled there before this check.
      if ( field.equals( "ClearedFields" ) ) {
         throw new IllegalArgumentException(
            "ClearedFields is managed by the framework" );
      }
   }

}
