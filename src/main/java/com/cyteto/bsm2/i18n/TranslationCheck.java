/*
 * Checks a loaded translation set against itself and against the templates, and returns a report
 * for a person to read. check first validates every English pattern with ICU. It then walks each
 * other language, flagging broken patterns, keys English lacks, and translations whose recorded
 * English source differs from the current English text, and it lists the English keys that
 * language lacks. missingEnglish separately walks the templates and names each caption key without
 * an English text, which the runtime would show as a humanized name. Only the errors decide
 * whether the report passes; the other two lists are for information.
 */
package com.cyteto.bsm2.i18n;

import com.ibm.icu.text.MessageFormat;
import com.cyteto.bsm2.source.Location;
import com.cyteto.bsm2.source.Problem;
import com.cyteto.bsm2.template.Templates;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/// The completeness check of a translation set: missing English captions, missing
/// translations, and unused, broken or outdated texts.
///
public final class TranslationCheck {

   /**
    * Holds the three findings: errors that fail the check, English caption keys found lacking,
    * and, per language, the English keys that language does not have.
    */
   public record Report (List<Problem> errors, List<String> missingEnglish, Map<String, List<String>> missingTranslations) {

      /// True if there are no errors.
      public boolean ok() {
         return errors.isEmpty();
      }

      /// The report as text: English fallbacks, the missing translations per language, and the
      /// errors.
      public String text() {
         // Sections come in a fixed order: English fallbacks, then each language in the map's
         // iteration order (alphabetical when check built it, since it fills a TreeMap), then
         // errors.
         var out = new StringBuilder();
         if (!missingEnglish.isEmpty()) {
            out.append("English captions that fall back to the written out name (")
                  .append(missingEnglish.size()).append("):\n");
            missingEnglish.forEach(m -> out.append("  ").append(m).append('\n'));
         }
         // A language whose list is empty gets no heading at all.
         missingTranslations.forEach((language, keys) -> {
            if (!keys.isEmpty()) {
               out.append("Missing in ").append(language).append(" (").append(keys.size()).append("):\n");
               keys.forEach(k -> out.append("  ").append(k).append('\n'));
            }
         });
         if (!errors.isEmpty()) {
            out.append("Errors (").append(errors.size()).append("):\n");
            errors.forEach(e -> out.append("  ").append(e).append('\n'));
         }
         // The buffer is still empty only when all three sections were skipped, so this line marks
         // a report with nothing to show.
         if (out.isEmpty()) {
            out.append("All texts complete.\n");
         }
         return out.toString();
      }
   }

   private TranslationCheck() {
   }

   /// The check. The errors: a key without an English partner (typo), a broken message
   /// pattern, and an outdated translation whose English partner has since been edited.
   /// Missing translations are not an error; without a text, the English one counts at
   /// runtime.
   ///
   /// @param translations The loaded texts
   /// @param templates The templates that are meant to be translated
   /// @return The report
   ///
   public static Report check( Translations translations, Templates templates ) {
      var errors = new ArrayList<Problem>();
      var english = translations.entries( Translations.SOURCE_LANGUAGE );
      // This loop runs once, over English alone; English entries are only checked as patterns,
      // since they have no source to be outdated against.
      for ( var entries : List.of( english ) ) {
         entries.values().forEach( e -> pattern( e, errors ) );
      }
      var missing = new TreeMap<String, List<String>>();
      // languages() lists English first; the skip below leaves only the translated languages, in
      // alphabetical order.
      for ( var language : translations.languages() ) {
         if ( language.equals( Translations.SOURCE_LANGUAGE ) ) {
            continue;
         }
         var entries = translations.entries( language );
         for ( var entry : entries.values() ) {
            pattern( entry, errors );
            // Each translation is matched to the English entry of the same key; English here
            // includes template captions, because the loader puts them into the English map.
            var source = english.get( entry.key() );
            if ( source == null ) {
               errors.add( new Problem( entry.location(),
                     entry.key() + ": unused, English has no such key" ) );
            }
            else if ( !source.text().equals( entry.from().orElse( "" ) ) ) {
               // An entry without a from counts as made from the empty string. Example: German
               // "Rechnung" with from "Invoice" is reported once the English text reads "Bill".
               errors.add( new Problem( entry.location(),
                     entry.key() + ": outdated, translated from '" + entry.from().orElse( "" )
                     + "', English is now '" + source.text() + "'" ) );
            }
         }
         // Missing keys follow the English map's order, not alphabetical order, and a key the
         // language has counts as present even if it failed a check above.
         var keys = new ArrayList<String>();
         for ( var key : english.keySet() ) {
            if ( !entries.containsKey( key ) ) {
               keys.add( key );
            }
         }
         // Every translated language gets a list here, empty or not; text() leaves the empty ones
         // out.
         missing.put( language, keys );
      }
      return new Report( errors, missingEnglish( translations, templates ), missing );
   }

   /**
    * Building an ICU MessageFormat from the text is the whole test; an unbalanced brace such as
    * "Total {0" throws and becomes a problem.
    */
   private static void pattern( Translations.Entry entry, List<Problem> errors ) {
      try {
         new MessageFormat( entry.text() );
      }
      catch ( IllegalArgumentException ex ) {
         // An entry with no location is reported against its module instead.
         errors.add( new Problem( entry.location() == null
                ? Location.of( entry.module() ) : entry.location(),
               entry.key() + ": not a valid message: " + ex.getMessage() ) );
      }
   }

   /// The ids without an English caption, which fall back to the written out name at runtime.
   /// That is right for most of them, but someone has to look if a new id needs a caption;
   /// this names them.
   private static List<String> missingEnglish( Translations translations, Templates templates ) {
      // missing collects finished messages directly, while fields groups uncaptioned field and
      // series value names, each mapped to the sorted names of the templates using it, so a name
      // shared by several templates yields one line.
      var missing = new ArrayList<String>();
      var fields = new TreeMap<String, Set<String>>();
      var english = translations.entries( Translations.SOURCE_LANGUAGE );
      for ( var template : templates.all() ) {
         var name = template.name();
         // Only the template's own key counts here; there is no shared fallback key for templates.
         if ( !english.containsKey( "template." + name ) ) {
               missing.add( "template." + name );
         }
         for ( var field : template.fields() ) {
            // A field named ClearedFields is never reported, whatever its captions.
            if ( field.name().equals( "ClearedFields" ) ) {
               continue;
            }
            // Either the template's own label or the shared field key is enough, the same two keys
            // the Translator tries for a field caption.
            if ( english.containsKey( name + "." + field.name() + ".label" )
                  || english.containsKey( "field." + field.name() ) ) {
               continue;
            }
            fields.computeIfAbsent( field.name(), k -> new TreeSet<>() ).add( name );
         }
         for ( var series : template.series() ) {
            // Series, children, tabs, sets and actions each accept either the template's key or
            // the shared key, and the message names both.
            if ( !english.containsKey( name + ".series." + series.name() )
                  && !english.containsKey( "series." + series.name() ) ) {
               missing.add( "series." + series.name() + " (or " + name + ".series." + series.name() + ")" );
            }
            // Series values are looked up under the same label keys as fields and go into the same
            // grouping.
            for ( var value : series.values() ) {
               if ( english.containsKey( name + "." + value.name() + ".label" )
                     || english.containsKey( "field." + value.name() ) ) {
                  continue;
               }
               fields.computeIfAbsent( value.name(), k -> new TreeSet<>() ).add( name );
            }
         }
         // Templates that share a group produce the same message; the distinct step at the end
         // reduces them to one.
         if ( template.group() != null && !english.containsKey( "group." + template.group() ) ) {
            missing.add( "group." + template.group() );
         }
         if ( template.dashboard() != null && !english.containsKey( "dashboard." + name ) ) {
            missing.add( "dashboard." + name );
         }
         for ( var children : template.children() ) {
            if ( !english.containsKey( name + ".children." + children.name() )
                  && !english.containsKey( "children." + children.name() ) ) {
               missing.add( "children." + children.name() + " (or " + name + ".children." + children.name() + ")" );
            }
         }
         if ( template.layout() != null ) {
            // A tab caption is only required when the layout has more than one tab, while sets are
            // checked in every tab regardless.
            var strip = template.layout().tabs().size() > 1;
            for ( var tab : template.layout().tabs() ) {
               if ( strip && !english.containsKey( name + ".tab." + tab.name() )
                     && !english.containsKey( "tab." + tab.name() ) ) {
                  missing.add( "tab." + tab.name() + " (or " + name + ".tab." + tab.name() + ")" );
               }
               for ( var set : tab.sets() ) {
                  if ( !english.containsKey( name + ".set." + set.name() )
                        && !english.containsKey( "set." + set.name() ) ) {
                     missing.add( "set." + set.name() + " (or " + name + ".set." + set.name() + ")" );
                  }
               }
            }
         }
         for ( var action : template.actions() ) {
            if ( !english.containsKey( name + ".action." + action.name() )
                  && !english.containsKey( "action." + action.name() ) ) {
               missing.add( "action." + action.name() + " (or " + name + ".action." + action.name() + ")" );
            }
         }
      }
      // Example: a field dueDate without caption in both Order and Invoice becomes "field.dueDate
      // (Invoice, Order)", the owners sorted by the TreeSet.
      fields.forEach( ( fieldName, owners ) ->
            missing.add( "field." + fieldName + " (" + String.join( ", ", owners ) + ")" ) );
      // distinct removes messages repeated across templates, such as one action name without
      // caption in several templates; sorting by text then groups lines by their key prefix.
      return missing.stream().distinct().sorted().toList();
   }
}
