/*
 * Implements DocumentStore by routing each call on the template: source templates are answered
 * from a SourceReader's cached result, and all others go unchanged to the wrapped store. For
 * source templates, loading, listing, problems and paging all read through the reader. Paging
 * filters, sorts and slices that list in memory. Commits touching a source document are refused,
 * children and history are empty for source documents, and schema sync, history expiry and series
 * always go to the wrapped store.
 */
package com.cyteto.bsm2.store.source;

import com.cyteto.bsm2.document.ChangeSet;
import com.cyteto.bsm2.document.Document;
import com.cyteto.bsm2.document.SeriesPoint;
import com.cyteto.bsm2.script.DocumentSource;
import com.cyteto.bsm2.script.ScriptContext;
import com.cyteto.bsm2.store.CommitResult;
import com.cyteto.bsm2.store.DocumentStore;
import com.cyteto.bsm2.store.HistoryEntry;
import com.cyteto.bsm2.store.Page;
import com.cyteto.bsm2.store.PageRequest;
import com.cyteto.bsm2.store.SeriesQuery;
import com.cyteto.bsm2.template.FieldDef;
import com.cyteto.bsm2.template.FieldFilter;
import com.cyteto.bsm2.template.Template;
import com.cyteto.bsm2.value.BaseType;
import com.cyteto.bsm2.value.BooleanValue;
import com.cyteto.bsm2.value.DateTimeValue;
import com.cyteto.bsm2.value.DateValue;
import com.cyteto.bsm2.value.DecimalValue;
import com.cyteto.bsm2.value.IntegerValue;
import com.cyteto.bsm2.value.ScalarValue;
import com.cyteto.bsm2.value.Value;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;

/**
 * A document store that serves the documents of source templates from their
 * source and hands everything else to the stored one.
 *
 * <p><b>Read only:</b> source documents cannot be committed.</p>
 */
public final class SourcedDocumentStore implements DocumentStore {

   /**
    * Receives every call that is not answered from a source.
    */
   private final DocumentStore stored;
   private final SourceReader reader;

   public SourcedDocumentStore( DocumentStore stored,
                                Function<String, ScriptContext> contexts,
                                Function<Template, Optional<DocumentSource>> scripts ) {
      this.stored = stored;
      // The reader, and with it the source cache, belongs to this store instance.
      reader = new SourceReader( contexts, scripts );
   }

   @Override
   public List<String> syncSchema() {
      return stored.syncSchema();
   }

   @Override
   public Optional<Document> load( String tenant, Template template, String id ) {
      // A failed source has no documents, so loading from it gives empty, and the reason is
      // available through problem.
      return template.isSource()
            ? reader.read( tenant, template ).byId( id )
            : stored.load( tenant, template, id );
   }

   @Override
   public List<Document> list( String tenant, Template template ) {
      return template.isSource()
            ? reader.read( tenant, template ).documents()
            : stored.list( tenant, template );
   }

   @Override
   public Optional<String> problem( String tenant, Template template ) {
      // Empty when the source was read cleanly. Asking may itself trigger a read once the cache
      // has expired.
      return template.isSource()
            ? reader.read( tenant, template ).problem()
            : stored.problem( tenant, template );
   }

   @Override
   public Page page( String tenant, Template template, PageRequest request ) {
      if( !template.isSource() ) {
         return stored.page( tenant, template, request );
      }

      SourceReader.Result result = reader.read( tenant, template );
      // A mutable copy, since the reader's list is unmodifiable and removeIf and sort change the
      // list in place.
      List<Document> documents = new ArrayList<>( result.documents() );

      // the filter over the single string fields of the list
      if( !request.filter().isEmpty() ) {
         // A case-insensitive substring match. For example, the filter "ber" keeps a document
         // whose string field is "Albert".
         String filter = request.filter().toLowerCase( Locale.ROOT );
         List<FieldDef> fields = filterFields( template );
         // A document stays if any single string field contains the text. Null and list values
         // never match.
         documents.removeIf( d -> fields.stream().noneMatch( f -> {
            Value value = d.get( f.name() );
            return value instanceof ScalarValue v && !v.isNull()
                  && v.canonical().toLowerCase( Locale.ROOT ).contains( filter );
         } ) );
      }

      // Each where filter removes further documents, so a document must match all of them.
      for( FieldFilter filter : request.where() ) {
         FieldDef def = template.requireField( filter.field() );
         if( def.many() ) {
            throw new IllegalArgumentException(
                  "Cannot filter " + template.name() + " by " + def.name() + ": only single fields" );
         }
         documents.removeIf( d -> {
            Value value = d.get( def.name() );
            // A list value reaches the filter as null. Only single fields get this far, because
            // many fields are refused above.
            return !filter.matches( value instanceof ScalarValue v ? v : null );
         } );
      }

      // choice fields in their own order
      if( request.sort().isPresent() ) {
         FieldDef def = template.requireField( request.sort().get() );
         if( def.many() || def.isLink() ) {
            throw new IllegalArgumentException(
                  "Cannot sort " + template.name() + " by " + def.name() + ": only single fields that are no links" );
         }
         // Choice fields rank by their position in the choice list. Nulls and values outside the
         // list rank -1, so they come first in ascending order.
         Comparator<Document> order = def.choices().isEmpty()
               ? Comparator.comparing( d -> (ScalarValue) d.get( def.name() ), SourcedDocumentStore::compare )
               : Comparator.comparingInt( d -> choiceRank( def, (ScalarValue) d.get( def.name() ) ) );
         // List.sort is stable, so documents with equal values keep the source's order.
         documents.sort( request.descending() ? order.reversed() : order );
      }
      else if( request.descending() ) {
         // Without a sort field, descending simply reverses the source's order.
         Collections.reverse( documents );
      }

      // the requested page of the filtered, sorted documents
      int total = documents.size();
      // Example: offset 40, limit 20, 45 documents gives 40..45, which is 5 documents. An offset
      // of 50 is clamped to 45, which gives an empty page.
      int from = Math.min( request.offset(), total );
      int to = Math.min( from + request.limit(), total );
      return new Page( documents.subList( from, to ), total, result.problem() );
   }

   @Override
   public List<Document> find( String tenant, Template template, String field, ScalarValue value,
                               boolean newestFirst, int limit ) {
      if( !template.isSource() ) {
         return stored.find( tenant, template, field, value, newestFirst, limit );
      }
      FieldDef def = template.requireField( field );
      if( def.many() ) {
         throw new IllegalArgumentException(
               template.name() + "." + field + " is many: true; find needs a single value" );
      }
      // A null or differently typed value is refused before reading, so equality below compares
      // like with like.
      if( value.baseType() != def.baseType() || value.isNull() ) {
         throw new IllegalArgumentException(
               "find " + template.name() + "." + field + " needs a value of its type, not " + value );
      }
      // a source has no creation times: newest first is the reverse of the source's order
      List<Document> found = new ArrayList<>(
            reader.read( tenant, template ).documents().stream()
                  .filter( d -> value.equals( d.get( field ) ) ).toList() );
      if( newestFirst ) {
         Collections.reverse( found );
      }
      // The result is a copy, at most limit long, taken from the front after any reversal.
      return found.size() <= limit ? List.copyOf( found ) : List.copyOf( found.subList( 0, limit ) );
   }

   @Override
   public List<Document> children( Document parent, String childrenName ) {
      // source documents have no stored children
      return parent.template().isSource()
            ? List.of()
            : stored.children( parent, childrenName );
   }

   @Override
   public CommitResult commit( ChangeSet changeSet, String user ) {
      // source documents are read only: a change set touching one is refused whole
      for( ChangeSet.Operation operation : changeSet.operations() ) {
         Template template = operation.document().template();
         if( template.isSource() ) {
            throw new IllegalArgumentException( template.name() + " documents come"
                  + " from a source; they are read only" );
         }
      }
      return stored.commit( changeSet, user );
   }

   @Override
   public List<HistoryEntry> history( String tenant, Template template, String id, int limit ) {
      // source documents write no history
      return template.isSource() ? List.of() : stored.history( tenant, template, id, limit );
   }

   @Override
   public int expireHistory() {
      return stored.expireHistory();
   }

   @Override
   public List<SeriesPoint> series( String tenant, Template template, String ownerId, String series,
                                    SeriesQuery query ) {
      // Series are always answered by the wrapped store, even for source templates.
      return stored.series( tenant, template, ownerId, series, query );
   }

   @Override
   public Optional<SeriesPoint> seriesPoint( String tenant, Template template, String ownerId,
                                             String series, Optional<ScalarValue> onOrBefore ) {
      return stored.seriesPoint( tenant, template, ownerId, series, onOrBefore );
   }

   // -- Filtering and ordering of the source documents -----------------------------

   private static List<FieldDef> filterFields( Template template ) {
      // Uses the template's list columns if it has any, otherwise all fields. Only single STRING
      // fields are kept for the text filter.
      List<FieldDef> fields = template.list().isEmpty()
            ? template.fields()
            : template.list().stream().map( template::requireField ).toList();
      return fields.stream()
            .filter( f -> f.baseType() == BaseType.STRING && !f.many() ).toList();
   }

   static int choiceRank( FieldDef def, ScalarValue value ) {
      // A null ranks like an unknown value, ahead of every listed choice.
      if( value.isNull() ) {
         return -1;
      }
      for( int i = 0; i < def.choices().size(); i++ ) {
         // Compares the choice value with the value's canonical text.
         if( def.choices().get( i ).value().equals( value.canonical() ) ) {
            return i;
         }
      }
      return -1;
   }

   static int compare( ScalarValue a, ScalarValue b ) {
      if( a.isNull() || b.isNull() ) {
         // Boolean.compare(false, true) is negative, so a null sorts before a non-null value and
         // two nulls are equal.
         return Boolean.compare( !a.isNull(), !b.isNull() );
      }
      // The cast to a's type assumes both values come from the same field. Strings and other types
      // compare by canonical text, ignoring case.
      return switch( a ) {
         case IntegerValue i -> Long.compare( i.value(), ( (IntegerValue) b ).value() );
         case DecimalValue d -> d.value().compareTo( ( (DecimalValue) b ).value() );
         case DateValue d -> d.value().compareTo( ( (DateValue) b ).value() );
         case DateTimeValue d -> d.value().compareTo( ( (DateTimeValue) b ).value() );
         case BooleanValue v -> Boolean.compare( v.value(), ( (BooleanValue) b ).value() );
         default -> String.CASE_INSENSITIVE_ORDER.compare( a.canonical(), b.canonical() );
      };
   }
}
