/*
 * Builds a Translations from templates and text files, gathering problems rather than stopping at
 * the first. The English map is filled first from the captions, hints, choice captions, children,
 * tab, set and action texts the templates carry, each under the key the Translator looks it up by.
 * Each source file is then parsed as YAML and its lines added to its language's map. English lines
 * are plain strings, while other languages need a text and the English text it was made from.
 * Invalid files and lines are reported and skipped, and the valid rest is still returned.
 */
package com.cyteto.bsm2.i18n;

import com.fasterxml.jackson.databind.JsonNode;
import com.cyteto.bsm2.source.Location;
import com.cyteto.bsm2.source.Problem;
import com.cyteto.bsm2.source.SourceException;
import com.cyteto.bsm2.source.YamlReader;
import com.cyteto.bsm2.template.Template;
import com.cyteto.bsm2.template.Templates;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

/// The loader of the texts. English comes from the templates' own captions and the English
/// bundles; every other language is a bundle with each translation beside the English text it
/// was made from.
///
public final class TranslationLoader {

   /// A text file of one module in one language.
   ///
   public record Source (String module, String language, String path, String content) {
   }

   /**
    * Keys start with a letter, digit or underscore and may continue with dots and hyphens, such as
    * Invoice.dueDate.label.
    */
   private static final Pattern KEY = Pattern.compile( "[A-Za-z0-9_][A-Za-z0-9_.\\-]*" );
   /**
    * A lowercase language of two or three letters with an optional uppercase region: de and pt-BR
    * pass, pt-br, pt_BR and DE do not.
    */
   private static final Pattern LANGUAGE = Pattern.compile( "[a-z]{2,3}(-[A-Z]{2})?" );

   private final YamlReader yaml = new YamlReader();

   /// The loading. The templates' English captions come first; a bad language, key or entry
   /// is a problem. Whether a translation is still current is left to the check.
   ///
   /// @param sources The text files
   /// @param templates The framework and app templates — their captions are the first English texts
   /// @param problems Receives every problem of the texts
   /// @return The translations; never null
   ///
   public Translations load( List<Source> sources, Templates templates, List<Problem> problems ) {
      var byLanguage = new LinkedHashMap<String, Map<String, Translations.Entry>>();
      // English is created before any other language, so the template captions have a map to go
      // into and English stays first in this insertion-ordered map.
      var english = byLanguage.computeIfAbsent( Translations.SOURCE_LANGUAGE, k -> new LinkedHashMap<>() );
      for ( var template : templates.all() ) {
         templateCaptions( template, english );
      }
      for ( var source : sources ) {
         if ( !LANGUAGE.matcher( source.language() ).matches() ) {
            problems.add( new Problem( Location.of( source.path() ),
                  "Not a language: " + source.language() + " (e.g. de, pt-BR)" ) );
            continue;
         }
         // Only the exact tag en is treated as English; an en-GB file is loaded as a translated
         // language and needs from fields.
         var isSource = source.language().equals( Translations.SOURCE_LANGUAGE );
         Optional<JsonNode> root;
         try {
            // A file that readOrEmpty finds empty yields no root and is passed over; a YAML error
            // arrives as a SourceException whose problems are kept.
            root = yaml.readOrEmpty( source.path(), source.content() );
         }
         catch ( SourceException ex ) {
            problems.addAll( ex.problems() );
            continue;
         }
         if ( root.isEmpty() ) {
            continue;
         }
         if ( !root.get().isObject() ) {
            problems.add( new Problem( Location.of( source.path() ), "Expected key: text lines" ) );
            continue;
         }
         // The language map is created only here, after the file proved to be a mapping, so a
         // language without such a file does not appear at all.
         var entries = byLanguage.computeIfAbsent( source.language(), k -> new LinkedHashMap<>() );
         for ( var line : root.get().properties() ) {
            var key = line.getKey();
            var node = line.getValue();
            // Each problem and entry of this line carries the location YamlReader gives for the
            // line's value.
            var location = YamlReader.location( source.path(), node );
            if ( !KEY.matcher( key ).matches() ) {
               problems.add( new Problem( location, "Not a key: " + key ) );
            }
            else if ( isSource ) {
               if ( !node.isTextual() ) {
                  problems.add( new Problem( location,
                        key + ": an English text is a string" ) );
                  continue;
               }
               // A later English line replaces a template caption or an earlier line of the same
               // key: a bundle line Invoice.dueDate.label overrides the template's own caption for
               // that field.
               entries.put( key, new Translations.Entry( key, node.asText(), Optional.empty(),
                     source.module(), location ) );
            }
            else if ( node.isObject() && node.path( "text" ).isTextual()
                  && node.path( "from" ).isTextual() ) {
               // In a German file, template.Invoice: { text: Rechnung, from: Invoice } gives such
               // an entry; a later file of the same language replaces an entry of the same key.
               entries.put( key, new Translations.Entry( key, node.get( "text" ).asText(),
                     Optional.of( node.get( "from" ).asText() ), source.module(), location ) );
            }
            else {
               problems.add( new Problem( location,
                     key + ": a translation is { text: …, from: <the English text> }" ) );
            }
         }
      }
      return new Translations( byLanguage );
   }

   /// The captions a template brings along — under the keys the translator looks them up by.
   ///
   private static void templateCaptions( Template template, Map<String, Translations.Entry> english ) {
      // Every key but the template caption itself starts with the template name, as in
      // Invoice.dueDate.hint.
      var name = template.name();
      var at = template.location();
      put( english, "template." + name, template.caption(), template.module(), at );
      for ( var field : template.fields() ) {
         put( english, name + "." + field.name() + ".label", field.caption(),
               template.module(), field.location() );
         put( english, name + "." + field.name() + ".hint", field.hint(),
               template.module(), field.location() );
         // Choice captions are located at their field, under a key ending in the stored value.
         for ( var choice : field.choices() ) {
            put( english, name + "." + field.name() + ".choice." + choice.value(), choice.caption(),
                  template.module(), field.location() );
         }
      }
      for ( var children : template.children() ) {
         put( english, name + ".children." + children.name(), children.caption(),
               template.module(), children.location() );
      }
      if ( template.layout() != null ) {
         for ( var tab : template.layout().tabs() ) {
            put( english, name + ".tab." + tab.name(), tab.caption(),
                  template.module(), tab.location() );
            for ( var set : tab.sets() ) {
               put( english, name + ".set." + set.name(), set.caption(),
                     template.module(), set.location() );
            }
         }
      }
      for ( var action : template.actions() ) {
         put( english, name + ".action." + action.name(), action.caption(),
               template.module(), action.location() );
         put( english, name + ".action." + action.name() + ".description", action.description(),
               template.module(), action.location() );
      }
   }

   /**
    * A null text stores nothing, so the key stays absent and the Translator's further fallbacks
    * apply.
    */
   private static void put( Map<String, Translations.Entry> english, String key, String text,
         String module, Location location ) {
      if ( text != null ) {
         english.put( key, new Translations.Entry( key, text, Optional.empty(), module, location ) );
      }
   }
}
