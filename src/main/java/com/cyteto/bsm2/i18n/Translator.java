/*
 * Turns keys and template parts into the captions and messages the UI shows in one language. Each
 * lookup tries its keys in order, every key first in this language and then in English; when none
 * is known it falls back to a name derived from the identifier, to the stored value, or to the
 * action's own caption. text formats the found pattern with ICU MessageFormat in this language's
 * locale, and humanize derives a readable phrase from camel-case names.
 */
package com.cyteto.bsm2.i18n;

import com.ibm.icu.text.MessageFormat;
import com.ibm.icu.util.ULocale;
import com.cyteto.bsm2.document.Violation;
import com.cyteto.bsm2.template.ActionDef;
import com.cyteto.bsm2.template.ChildrenDef;
import com.cyteto.bsm2.template.Choice;
import com.cyteto.bsm2.template.FieldDef;
import com.cyteto.bsm2.template.Template;

import java.util.Locale;
import java.util.Optional;

/// The translator of one language: the captions the UI shows.
///
/// Every lookup falls back to English, then to the written out name of whatever has no
/// caption.
///
public final class Translator {

   /**
    * The language is fixed at construction; Translations.translator only passes a language it
    * holds, or en.
    */
   private final Translations translations;
   private final String language;

   Translator( Translations translations, String language ) {
      this.translations = translations;
      this.language = language;
   }

   /// @return The language the translator speaks, a language tag (`de`, `pt-BR`)
   ///
   public String language() {
      return language;
   }

   /// The message behind a key, formatted with ICU. A missing key is itself the output — that
   /// is how it catches the eye.
   ///
   /// @param key The message key
   /// @param arguments The arguments of the message's `{0}`…
   /// @return The formatted text; never null
   ///
   public String text( String key, Object... arguments ) {
      // A key unknown in this language and in English is returned as it stands, so it shows up in
      // the UI as the key itself.
      var pattern = translations.text( language, key );
      return pattern
            .map( p -> format( p, arguments ) )
            .orElse( key );
   }

   /// The message behind a key, without any formatting — the shorthand for keys that contain
   /// neither arguments nor quotes.
   ///
   public String plain( String key ) {
      // Unlike text, the pattern is returned as written, braces and apostrophes included.
      return translations.text( language, key ).orElse( key );
   }

   private String format( String pattern, Object... arguments ) {
      // With no arguments and no brace there is nothing to substitute, so the pattern is returned
      // without building a MessageFormat and any apostrophes stay as written.
      if ( arguments.length == 0 && pattern.indexOf( '{' ) < 0 ) {
         return pattern;
      }
      // Locale-dependent parts of the pattern, such as number formats and plural selection, follow
      // this language.
      return new MessageFormat( pattern, new ULocale( language ) ).format( arguments );
   }

   /**
    * English fallback happens per key before the next key is tried: with a German field.dueDate
    * but only an English Invoice.dueDate.label, field returns the English label, since the first
    * key already succeeds through English.
    */
   private Optional<String> first( String... keys ) {
      for ( var key : keys ) {
         var text = translations.text( language, key );
         if ( text.isPresent() ) {
            return text;
         }
      }
      return Optional.empty();
   }

   /// @return The caption of a template, derived name as fallback
   ///
   public String template( Template template ) {
      return first( "template." + template.name() )
            .orElseGet( () -> humanize( template.name() ) );
   }

   /// The caption of a field: the template's own first, then the one shared by every field of
   /// that name.
   ///
   public String field( Template template, FieldDef field ) {
      return first(
            template.name() + "." + field.name() + ".label",
            "field." + field.name() )
            .orElseGet( () -> humanize( field.name() ) );
   }

   /// The caption of a parent link, with the fallback on the parent template's caption, then
   /// on the parent's written out name.
   ///
   public String parent( Template child ) {
      // Without a label of its own, a parent link reads like the parent template's caption.
      return first(
            child.name() + ".parent.label",
            "template." + child.parent() )
            .orElseGet( () -> humanize( child.parent() ) );
   }

   /// The help text beside a parent link, if any.
   ///
   public Optional<String> parentHint( Template child ) {
      return first( child.name() + ".parent.hint" );
   }

   /// The help text beside a field, if any.
   ///
   public Optional<String> hint( Template template, FieldDef field ) {
      return first( template.name() + "." + field.name() + ".hint" );
   }

   /// @return The caption of a children list
   ///
   public String children( Template template, ChildrenDef children ) {
      return first(
            template.name() + ".children." + children.name(),
            "children." + children.name() )
            .orElseGet( () -> humanize( children.name() ) );
   }

   /// The caption of a series of the data chart.
   ///
   public String series( Template template, String series ) {
      return first(
            template.name() + ".series." + series,
            "series." + series )
            .orElseGet( () -> humanize( series ) );
   }

   /// The caption of one line of a series.
   ///
   public String seriesValue( Template template, String value ) {
      return first(
            template.name() + "." + value + ".label",
            "field." + value )
            .orElseGet( () -> humanize( value ) );
   }

   /// The caption of a menu group.
   ///
   public String group( String group ) {
      return first( "group." + group ).orElseGet( () -> humanize( group ) );
   }

   /// The caption of a dashboard panel; by default that of the template.
   ///
   public String dashboard( Template template ) {
      // Falls back through template(), so the panel shares the template's caption or humanized
      // name.
      return first( "dashboard." + template.name() )
            .orElseGet( () -> template( template ) );
   }

   /// The caption of a tab.
   ///
   public String tab( Template template, String tab ) {
      return first( template.name() + ".tab." + tab, "tab." + tab )
            .orElseGet( () -> humanize( tab ) );
   }

   /// The caption of a field set.
   ///
   public String set( Template template, String set ) {
      return first( template.name() + ".set." + set, "set." + set )
            .orElseGet( () -> humanize( set ) );
   }

   /// The caption of an action.
   ///
   public String action( Template template, ActionDef action ) {
      return first(
            template.name() + ".action." + action.name(),
            "action." + action.name() )
            .orElseGet( () -> humanize( action.name() ) );
   }

   /// The tooltip of an action; empty if there is none.
   ///
   public Optional<String> actionDescription( Template template, ActionDef action ) {
      return first( template.name() + ".action." + action.name() + ".description" );
   }

   /// The caption of an app-level action; without a text, the action's own caption.
   ///
   public String appAction( ActionDef action ) {
      // The app-level key comes before the shared action key, and only then the action's own
      // caption.
      return first( "app.action." + action.name(), "action." + action.name() )
            .orElseGet( () -> action.caption() != null ? action.caption() : humanize( action.name() ) );
   }

   /// The tooltip of an app-level action; empty if there is none.
   ///
   public Optional<String> appActionDescription( ActionDef action ) {
      // Without a text the action's own description is used, which may itself be absent.
      return first( "app.action." + action.name() + ".description" )
            .or( () -> Optional.ofNullable( action.description() ) );
   }

   /// The caption of a module; the written out name is the fallback.
   ///
   public String module( String name ) {
      return first( "module." + name ).orElseGet( () -> humanize( name ) );
   }

   /// The caption of a choice; without a translation it is the stored value itself.
   ///
   public String choice( Template template, FieldDef field, Choice choice ) {
      // Choices fall back to the raw value without humanizing, so a value OPEN is shown as OPEN.
      return first(
            template.name() + "." + field.name() + ".choice." + choice.value(),
            "choice." + choice.value() )
            .orElse( choice.value() );
   }

   /// The text of a violation, by its code.
   ///
   public String violation( Violation violation ) {
      // The code's name is lowercased to form the key, e.g. a code named TOO_LONG looks up
      // violation.too_long, and the violation's arguments fill the placeholders.
      return text( "violation." + violation.code().name().toLowerCase( Locale.ROOT ),
            violation.arguments().toArray() );
   }

   /// The human readable reading of an identifier — `invoiceDate` is "invoice date". The
   /// fallback of the English texts.
   ///
   /// @param name The identifier
   /// @return The reading; never null
   ///
   public static String humanize( String name ) {
      // Splits at lower-to-upper changes, then an acronym from the capitalized word after it.
      var words = name
            .replaceAll( "([a-z0-9])([A-Z])", "$1 $2" )
            .replaceAll( "([A-Z])([A-Z][a-z])", "$1 $2" );
      // Example: parseXMLFile becomes parse XMLFile, then parse XML File, and after the loop parse
      // XML file; the first word keeps its case, so InvoiceDate gives Invoice date.
      var parts = words.split( " " );
      // An empty name splits into one empty part and yields an empty reading.
      var out = new StringBuilder( parts[0] );
      for ( int i = 1; i < parts.length; i++ ) {
         var part = parts[i];
         // Only words of two or more letters that are all uppercase count as acronyms; a single
         // capital, as in aB, is lowercased, giving a b.
         var acronym = part.length() > 1 && part.equals( part.toUpperCase( Locale.ROOT ) );
         out.append( ' ' ).append( acronym ? part : part.toLowerCase( Locale.ROOT ) );
      }
      return out.toString();
   }
}
