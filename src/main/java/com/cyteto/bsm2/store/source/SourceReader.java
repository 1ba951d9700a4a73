/*
 * Serves the documents of source templates from memory, rebuilding them from a file or a script
 * only when the cached copy has expired and the content has changed. read looks up an entry under
 * "tenant:templateName" and returns it while the tenant's clock is still before the entry's
 * expiry. Otherwise it dispatches to file or script. Each of these fingerprints the content with
 * SHA-256 and reuses the previous result when the fingerprint is unchanged. If the content
 * differs, it builds documents keyed by the source's key field, dropping blank or repeated keys,
 * and collects problems into one capped message. Failed reads are cached like good ones, so a
 * broken source is tried again only after its cache period.
 */
package com.cyteto.bsm2.store.source;

import com.cyteto.bsm2.document.Document;
import com.cyteto.bsm2.document.Meta;
import com.cyteto.bsm2.script.DocumentSource;
import com.cyteto.bsm2.script.ScriptContext;
import com.cyteto.bsm2.script.SourceContext;
import com.cyteto.bsm2.template.FieldDef;
import com.cyteto.bsm2.template.SourceDef;
import com.cyteto.bsm2.template.Template;
import com.cyteto.bsm2.value.BaseType;
import com.cyteto.bsm2.value.Conversions;
import com.cyteto.bsm2.value.LinkValue;
import com.cyteto.bsm2.value.ListValue;
import com.cyteto.bsm2.value.ScalarValue;
import com.cyteto.bsm2.value.Value;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the documents of source templates: reads the source file or asks the
 * document source script and turns the rows or items into documents. The result
 * is cached per tenant and template for the source's cache period.
 *
 * <p>Here nothing is ever written down: the documents are only read.</p>
 */
final class SourceReader {

   private static final System.Logger LOG =
         System.getLogger( SourceReader.class.getName() );

   /** at most this many cached sources; beyond that the cache starts over */
   static final int MAX_ENTRIES = 500;

   /** a source yielding more documents than this is truncated — and told so */
   static final int MAX_DOCUMENTS = 50000;

   /** no more problems than this in one message */
   private static final int MAX_PROBLEMS = 5;

   /**
    * Captures everything between "${" and the first "}". For example, "/data/${tenant}/x.csv"
    * yields the group "tenant".
    */
   private static final Pattern PLACEHOLDER = Pattern.compile( "\\$\\{([^}]*)\\}" );

   /**
    * Maps a tenant name to its script context, which supplies the clock, the services used to read
    * files, the configuration and the tenant name.
    */
   private final Function<String, ScriptContext> contexts;
   /**
    * Finds the document source script of a template. An empty result makes script throw, and read
    * caches that as a failed entry.
    */
   private final Function<Template, Optional<DocumentSource>> scripts;

   /** the read — or failed — source, with its problems spelled out */
   record Result( List<Document> documents, Optional<String> problem ) {

      Result {
         // The copy is unmodifiable, so one cached list can be handed to every caller without them
         // changing it.
         documents = List.copyOf( documents );
      }

      /** the document with an id */
      Optional<Document> byId( String id ) {
         // A linear scan. Keys are unique because accept drops repeated ones, so at most one
         // document matches.
         return documents.stream().filter( d -> d.id().equals( id ) ).findFirst();
      }

   }

   /** one read key, or a failed one: until when, which content, what came of it */
   private record Entry( Instant until, String fingerprint, Result result ) {}

   /**
    * Concurrent access is allowed. Two threads missing the same key may both read the source, and
    * the later put replaces the earlier entry.
    */
   private final Map<String, Entry> cache = new ConcurrentHashMap<>();

   SourceReader( Function<String, ScriptContext> contexts,
                 Function<Template, Optional<DocumentSource>> scripts ) {
      this.contexts = contexts;
      this.scripts = scripts;
   }

   /**
    * An expired entry is not thrown away. It is passed on as the previous entry so that an
    * unchanged fingerprint can reuse its result.
    */
   Result read( String tenant, Template template ) {
      ScriptContext context = contexts.apply( tenant );
      Instant now = context.clock().instant();
      String key = tenant + ":" + template.name();

      Entry entry = cache.get( key );
      // isBefore is strict. With cacheSeconds 0, until equals the read time, so no later call ever
      // hits the entry and every call reads again.
      if( entry != null && now.isBefore( entry.until() ) ) {
         return entry.result();
      }

      SourceDef source = template.source();
      // The expiry is counted from the start of this read, not from when the read finishes.
      Instant until = now.plus( Duration.ofSeconds( source.cacheSeconds() ) );

      Entry read;
      try {
         read = source.isScript()
               ? script( context, template, entry, until )
               : file( context, template, entry, until );
      }
      catch( RuntimeException ex ) {
         // Any runtime failure, including a missing script, becomes a cached entry with an empty
         // fingerprint. No SHA-256 hex string is empty, so the next read after expiry always
         // rebuilds.
         LOG.log( System.Logger.Level.WARNING,
               "Source of " + template.name() + " in " + tenant + " failed", ex );
         read = new Entry( until, "",
               new Result( List.of(), Optional.of( template.name() + ": " + ex.getMessage() ) ) );
      }

      // When the cache is full and the key is new, the whole cache is dropped rather than one
      // entry. Replacing an existing key never clears it.
      if( cache.size() >= MAX_ENTRIES && !cache.containsKey( key ) ) {
         cache.clear();
      }

      cache.put( key, read );
      return read.result();
   }

   private Entry file( ScriptContext context, Template template, Entry previous, Instant until ) {
      SourceDef source = template.source();
      String name = template.name();

      Path path;
      try {
         path = path( source.path(), context );
      }
      catch( IllegalArgumentException ex ) {
         // A placeholder that cannot be filled, or a relative path, becomes a cached failure
         // instead of an exception.
         return failed( until, name + ": " + ex.getMessage() );
      }

      Optional<String> content = context.services().files().read( path );
      if( content.isEmpty() ) {
         return failed( until, name + ": the file " + path + " does not exist" );
      }

      // unchanged: same bytes, no reading again
      String fingerprint = fingerprint( path + "\n" + content.get() );
      if( previous != null && previous.fingerprint().equals( fingerprint ) ) {
         // The earlier documents, versions included, are reused as they are. Only the expiry moves
         // forward.
         return new Entry( until, fingerprint, previous.result() );
      }

      List<SourceFormats.Row> rows;
      try {
         rows = SourceFormats.read( source, content.get() );
      }
      catch( SourceFormats.FormatException ex ) {
         return failed( until, name + ": " + path + " is no " + source.type() + " file: " + ex.getMessage() );
      }

      List<String> problems = new ArrayList<>();
      // The version comes from the fingerprint, so identical content always yields the same
      // version number.
      List<Document> documents = documents( context, template, rows, version( fingerprint ), problems );
      return new Entry( until, fingerprint, result( documents, problems, name + " (" + path + ")" ) );
   }

   private Entry script( ScriptContext context, Template template, Entry previous, Instant until ) {
      DocumentSource script = scripts.apply( template )
            .orElseThrow( () -> new IllegalStateException( "no script " + template.source().script() ) );

      // The script is asked every time the entry has expired. The fingerprint check below only
      // saves the conversion.
      List<Document> listed = script.list( new SourceContext( context, template ) );

      // unchanged: the same field values, no converting again
      StringBuilder all = new StringBuilder();
      for( Document document : listed ) {
         for( FieldDef field : template.fields() ) {
            // Only the template's fields, in the listed order, enter the hash. Reordering the
            // documents changes the fingerprint.
            all.append( field.name() ).append( '=' ).append( canonical( document.get( field.name() ) ) ).append( '\n' );
         }
      }
      String fingerprint = fingerprint( all.toString() );
      if( previous != null && previous.fingerprint().equals( fingerprint ) ) {
         return new Entry( until, fingerprint, previous.result() );
      }

      List<String> problems = new ArrayList<>();
      List<Document> documents = new ArrayList<>();
      Set<String> ids = new HashSet<>();
      Meta meta = meta( context );
      long version = version( fingerprint );
      int number = 0;

      for( Document document : listed ) {
         // number is the 1-based position in the script's list and is used only in problem
         // messages.
         number++;

         // a document of a foreign template is not let through
         if( !document.template().name().equals( template.name() ) ) {
            problems.add( "document " + number + " is a " + document.template().name() );
            continue;
         }

         Value key = document.get( template.source().key() );
         // A null key becomes "", which accept reports as "has no key". A non-null key is read as
         // a scalar.
         String id = key.isNull() ? "" : ( (ScalarValue) key ).canonical();
         if( !accept( id, number, ids, problems, documents.size() ) ) {
            continue;
         }

         // re-created under this tenant with the source's key and meta;
         // the field values follow the script's document
         Document keyed = Document.create( template, context.tenant(), id );
         for( FieldDef field : template.fields() ) {
            keyed = keyed.with( field.name(), document.get( field.name() ) );
         }
         // Every document of one read shares the content version and the meta taken at read time.
         documents.add( keyed.asSaved( version, meta ) );
      }

      return new Entry( until, fingerprint, result( documents, problems, template.name() ) );
   }

   /** the columns of rows — keyed by the key field */
   private static List<Document> documents( ScriptContext context, Template template,
         List<SourceFormats.Row> rows, long version, List<String> problems ) {
      // Turns parsed rows into documents. The id is the stripped first text of the key column, and
      // each non-computed field present in the row is converted by value.
      String keyField = template.source().key();
      Meta meta = meta( context );
      Set<String> ids = new HashSet<>();
      List<Document> documents = new ArrayList<>();

      for( SourceFormats.Row row : rows ) {
         List<String> keyTexts = texts( row, keyField );
         // A missing key column gives an empty list, so the id is "" and the row is rejected.
         String id = keyTexts.isEmpty() ? "" : keyTexts.get( 0 ).strip();
         if( !accept( id, row.number(), ids, problems, documents.size() ) ) {
            continue;
         }

         Document document = Document.create( template, context.tenant(), id );
         for( FieldDef field : template.fields() ) {
            // Computed fields and columns absent from the row stay as Document.create left them. A
            // present but empty column passes an empty text to value.
            if( field.isComputed() || !has( row, field.name() ) ) {
               continue;
            }
            try {
               document = document.with( field.name(), value( field, texts( row, field.name() ) ) );
            }
            catch( IllegalArgumentException ex ) {
               // A bad value is reported, and the row is still kept without that field.
               problems.add( "row " + row.number() + ", " + field.name() + ": " + ex.getMessage() );
            }
         }
         documents.add( document.asSaved( version, meta ) );
      }
      return documents;
   }

   /** the key is present and not used yet — and the cap is not reached yet */
   private static boolean accept( String id, int number, Set<String> ids,
         List<String> problems, int count ) {
      // The same checks serve file rows and script documents: number is the row number or the list
      // position. The checks run in order: no key, repeated key, then the cap.
      if( id.isEmpty() ) {
         problems.add( "entry " + number + " has no key" );
         return false;
      }
      // Set.add fails for an id already seen, so the earliest entry with a key wins and later ones
      // are only reported.
      if( !ids.add( id ) ) {
         problems.add( "entry " + number + ": key " + id + " twice (the first one counts)" );
         return false;
      }
      // count is the number of documents kept so far, which stays at the cap. ids already holds
      // this entry's key, so only the first entry past the cap finds one id more than kept
      // documents, and the problem is added once.
      if( count >= MAX_DOCUMENTS ) {
         if( ids.size() == count + 1 ) {
            problems.add( "more than " + MAX_DOCUMENTS + " documents: the rest is left out" );
         }
         return false;
      }
      return true;
   }

   /**
    * the texts of a field, read tolerantly — blanks around them are stripped (except
    * in STRING fields), several parts make a {@code many: true} field, empty parts
    * are left out, links may be given without their template
    */
   static Value value( FieldDef field, List<String> texts ) {
      List<ScalarValue> values = new ArrayList<>();
      for( String text : texts ) {
         // strings keep their blanks
         ScalarValue value = scalar( field, field.baseType() == BaseType.STRING ? text : text.strip() );
         // Texts that parse to null are not collected, so they neither add list elements nor count
         // as a second value.
         if( !value.isNull() ) {
            values.add( value );
         }
      }

      // A many field gets a ListValue of the non-null values, which may be empty.
      if( field.many() ) {
         return new ListValue( field.baseType(), values );
      }
      if( values.size() > 1 ) {
         // For example, texts "a" and "b" for a single field throw "2 values for a single field".
         // documents catches this as a row problem.
         throw new IllegalArgumentException( values.size() + " values for a single field" );
      }
      // With no non-null value, the field is set to the typed null of its base type.
      return values.isEmpty() ? Value.nullOf( field.baseType() ) : values.get( 0 );
   }

   private static ScalarValue scalar( FieldDef field, String text ) {
      // a link without its template: the only target's id
      if( field.isLink() && !text.isEmpty() && text.indexOf( ':' ) < 0 ) {
         // For example, with the single target Customer the text "42" becomes a link to
         // Customer:42. With several targets the text must name the template. Text containing ':'
         // goes to the ordinary parsing.
         if( field.targets().size() != 1 ) {
            throw new IllegalArgumentException( "a link to one of " + field.targets()
                  + " needs Template:id, not " + text );
         }
         return LinkValue.of( field.targets().get( 0 ), text );
      }

      // The comparison ignores case, so "YES" and "1" become true and "No" and "0" become false.
      if( field.baseType() == BaseType.BOOLEAN ) {
         String lower = text.toLowerCase( Locale.ROOT );
         if( lower.equals( "yes" ) || lower.equals( "1" ) ) {
            return Conversions.parse( BaseType.BOOLEAN, "true" );
         }
         if( lower.equals( "no" ) || lower.equals( "0" ) ) {
            return Conversions.parse( BaseType.BOOLEAN, "false" );
         }
         // anything else: the usual parsing
         return Conversions.parse( BaseType.BOOLEAN, lower );
      }

      return Conversions.parse( field.baseType(), text );
   }

   private static boolean has( SourceFormats.Row row, String field ) {
      // The exact column name wins. Otherwise any column whose name matches ignoring case counts.
      return row.texts().containsKey( field ) || row.texts().keySet().stream().anyMatch( k -> k.equalsIgnoreCase( field ) );
   }

   private static List<String> texts( SourceFormats.Row row, String field ) {
      // Uses the same lookup as has: exact name first, then the first case-insensitive match in
      // the map's iteration order. A missing column gives an empty list.
      List<String> exact = row.texts().get( field );
      if( exact != null ) {
         return exact;
      }
      return row.texts().entrySet().stream()
            .filter( e -> e.getKey().equalsIgnoreCase( field ) )
            .map( Map.Entry::getValue ).findFirst().orElse( List.of() );
   }

   /**
    * the source path with the placeholders filled in: {@code ${tenant}} is the
    * tenant, {@code ${record.field}} a configuration value that must not be empty.
    * A leading {@code ~} stands for the user's home; a path that is not absolute
    * is refused.
    */
   static Path path( String pattern, ScriptContext context ) {
      // Example: "~/data/${tenant}.csv" for tenant t1 becomes the home directory followed by
      // /data/t1.csv.
      Matcher m = PLACEHOLDER.matcher( pattern );
      StringBuilder resolved = new StringBuilder();
      while( m.find() ) {
         String name = m.group( 1 );
         String value;
         if( name.equals( "tenant" ) ) {
            value = context.tenant();
         }
         else {
            // At most two parts: the text before the first dot names the configuration record, and
            // the rest names its field.
            String[] parts = name.split( "\\.", 2 );
            value = context.config().require( parts[0] ).string( parts[1] ).canonical().strip();
            if( value.isEmpty() ) {
               throw new IllegalArgumentException( "fill in " + parts[1] + " in " + parts[0]
                     + " first (source path " + pattern + ")" );
            }
         }
         // quoteReplacement makes a "$" or "\" in the value appear literally instead of being read
         // as a group reference.
         m.appendReplacement( resolved, Matcher.quoteReplacement( value ) );
      }
      m.appendTail( resolved );

      String text = resolved.toString();
      // Only "~" on its own or "~/" is expanded. A form such as "~name" stays as written and then
      // fails the absolute check.
      if( text.equals( "~" ) || text.startsWith( "~/" ) ) {
         text = System.getProperty( "user.home" ) + text.substring( 1 );
      }

      Path path = Path.of( text );
      if( !path.isAbsolute() ) {
         throw new IllegalArgumentException( "the source path " + text + " is not absolute" );
      }
      // Normalizing removes "." and ".." segments, so equal locations print the same in messages
      // and fingerprints.
      return path.normalize();
   }

   /**
    * Example: seven problems show the first five joined by "; ", followed by " … (7 problems)".
    */
   private static Result result( List<Document> documents, List<String> problems, String what ) {
      if( problems.isEmpty() ) {
         return new Result( documents, Optional.empty() );
      }
      String shown = String.join( "; ", problems.subList( 0, Math.min( MAX_PROBLEMS, problems.size() ) ) );
      String more = problems.size() > MAX_PROBLEMS ? " … (" + problems.size() + " problems)" : "";
      return new Result( documents, Optional.of( what + ": " + shown + more ) );
   }

   private static Entry failed( Instant until, String problem ) {
      // The empty fingerprint never matches a real hash, so the next read after expiry rebuilds.
      return new Entry( until, "", new Result( List.of(), Optional.of( problem ) ) );
   }

   private static Meta meta( ScriptContext context ) {
      // Taken from the tenant's clock at read time, so the documents of one read share one
      // instant.
      return new Meta( "source", context.clock().instant(), "source" );
   }

   private static String canonical( Value value ) {
      if( value instanceof ListValue list ) {
         // List elements are joined with the unit separator character, so ["a,b"] and ["a","b"]
         // hash differently.
         return String.join( "\u001f", list.elements().stream().map( ScalarValue::canonical ).toList() );
      }
      return ( (ScalarValue) value ).canonical();
   }

   private static String fingerprint( String text ) {
      try {
         // Hex of a 32-byte digest, which is always 64 characters.
         byte[] hash = MessageDigest.getInstance( "SHA-256" ).digest( text.getBytes( StandardCharsets.UTF_8 ) );
         return HexFormat.of().formatHex( hash );
      }
      catch( NoSuchAlgorithmException ex ) {
         throw new IllegalStateException( ex ); // always available
      }
   }

   /** a version for the contents: the same bytes, the same version — unconditionally positive */
   private static long version( String fingerprint ) {
      // Fifteen hex digits hold 60 bits, so the value fits below 2^60 and is never negative. Only
      // 0 needs mapping to 1.
      long version = Long.parseUnsignedLong( fingerprint.substring( 0, 15 ), 16 );
      return version == 0 ? 1 : version;
   }

}
