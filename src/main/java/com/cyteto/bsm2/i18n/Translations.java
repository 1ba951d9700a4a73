/*
 * Holds every language's entries, keyed by language tag and then by text key, and answers lookups
 * by trying the requested language and then English. It also picks a request's language from an
 * Accept-Language header among the loaded ones and hands out a Translator bound to one language.
 */
package com.cyteto.bsm2.i18n;

import com.cyteto.bsm2.source.Location;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

/// The texts of the application in every language. A key a language does not know uses the
/// English text.
///
/// Every translation remembers the English text it was made from, that is how the check tells
/// an outdated translation from a current one. Immutable.
///
public final class Translations {

   /// The language the key names live in.
   public static final String SOURCE_LANGUAGE = "en";

   /**
    * Outer and inner maps are unmodifiable copies made in the constructor, and English is always
    * one of the keys.
    */
   private final Map<String, Map<String, Entry>> byLanguage;

   /// A translated text: the text and, for every language but English, the English text it was
   /// made from.
   ///
   public record Entry (String key, String text, Optional<String> from, String module, Location location) {

      /**
       * module and location may be null; key, text and from may not, so an English entry carries
       * an empty Optional rather than null.
       */
      public Entry {
         Objects.requireNonNull( key, "key" );
         Objects.requireNonNull( text, "text" );
         Objects.requireNonNull( from, "from" );
      }
   }

   Translations( Map<String, Map<String, Entry>> byLanguage ) {
      // Copying each inner map into its own LinkedHashMap keeps insertion order and detaches this
      // object from later changes to the caller's maps.
      var copy = new LinkedHashMap<String, Map<String, Entry>>();
      byLanguage.forEach( ( language, entries ) ->
            copy.put( language, Collections.unmodifiableMap( new LinkedHashMap<>( entries ) ) ) );
      // English is always present as a language, if need be with no entries.
      copy.putIfAbsent( SOURCE_LANGUAGE, Map.of() );
      this.byLanguage = Collections.unmodifiableMap( copy );
   }

   /// No texts at all: every key falls back to the written out name.
   ///
   /// @return An empty translation set; never null
   ///
   public static Translations none() {
      return new Translations( Map.of() );
   }

   /// The languages at hand, English first and the rest alphabetically.
   ///
   /// @return The languages; never null
   ///
   public Set<String> languages() {
      // A new set on each call: with de, fr and pt-BR loaded the order is en, de, fr, pt-BR.
      var languages = new TreeSet<String>( byLanguage.keySet() );
      languages.remove( SOURCE_LANGUAGE );
      var ordered = new LinkedHashSet<String>();
      ordered.add( SOURCE_LANGUAGE );
      ordered.addAll( languages );
      return ordered;
   }

   /// The entries of one language; an unknown language has none.
   ///
   /// @param language The language tag
   /// @return The entries; never null
   ///
   public Map<String, Entry> entries( String language ) {
      return byLanguage.getOrDefault( language, Map.of() );
   }

   /// The text of one key in one language, falling back to English.
   ///
   /// @param language The language tag
   /// @param key The key
   /// @return The text, if the language or English knows the key
   ///
   public Optional<String> text( String language, String key ) {
      // Only a missing key falls through to English; for English itself the second lookup repeats
      // the first.
      var entry = entries( language ).get( key );
      if ( entry == null ) {
         entry = entries( SOURCE_LANGUAGE ).get( key );
      }
      return Optional.ofNullable( entry ).map( Entry::text );
   }

   /// A translator for one language; an unknown language is English.
   ///
   /// @param language The language tag
   /// @return The translator; never null
   ///
   public Translator translator( String language ) {
      // A language with no map, such as it, gives an English translator; a loaded language keeps
      // its tag and falls back key by key.
      return new Translator( this, byLanguage.containsKey( language ) ? language : SOURCE_LANGUAGE );
   }

   /// The language of a request, out of the Accept-Language header. Unknown or absent is
   /// English.
   ///
   /// @param acceptLanguage The header value
   /// @return The language tag; never null
   ///
   public String negotiate( String acceptLanguage ) {
      if ( acceptLanguage == null || acceptLanguage.isBlank() ) {
         return SOURCE_LANGUAGE;
      }
      try {
         // Example: with en and de loaded, "fr-CH, de;q=0.8" tries fr-CH and fr without a match,
         // then de, and returns de. A header that does not parse throws IllegalArgumentException
         // and lands on English.
         List<Locale.LanguageRange> ranges = Locale.LanguageRange.parse( acceptLanguage );
         var match = Locale.lookupTag( ranges, languages() );
         return match == null ? SOURCE_LANGUAGE : match;
      }
      catch ( IllegalArgumentException ex ) {
         return SOURCE_LANGUAGE;
      }
   }
}
