/*
 * Restricts one field to a set of scalar values and builds such filters from text. Each map key
 * names a field of a template, and each text is parsed with that field's base type. A link text
 * gains its target template prefix when the field has exactly one target. A null or null-valued
 * input matches only if the filter holds a null value.
 */
package com.cyteto.bsm2.template;

import com.cyteto.bsm2.value.Conversions;
import com.cyteto.bsm2.value.ScalarValue;
import com.cyteto.bsm2.value.Value;
import com.cyteto.bsm2.value.ValueFormatException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A filter fixes allowed values for a single field. A value matches when it
 * equals one of the values; a null value matches when a null is among them.
 */
public record FieldFilter( String field, List< ScalarValue > values ) {

  public FieldFilter {
    Objects.requireNonNull( field, "field" );
    // The values are copied, and an empty list throws.
    values = List.copyOf( values );
    if ( values.isEmpty() ) throw new IllegalArgumentException(
        "A filter on " + field + " needs at least one value" );
  }

  /** Whether a value satisfies the filter; null values match only a null filter value. */
  public boolean matches( ScalarValue value ) {
    // A Java null and a typed null value are treated alike.
    if ( value == null || value.isNull() ) return acceptsNull();
    // Relies on equals of the scalar values through List.contains.
    return values.contains( value );
  }

  /** Whether null as a value is permitted. */
  public boolean acceptsNull() {
    return values.stream().anyMatch( Value::isNull );
  }

  /** The non-null values. */
  public List< ScalarValue > setValues() {
    // Returns an unmodifiable list through Stream.toList.
    return values.stream().filter( v -> !v.isNull() ).toList();
  }

  /**
   * Turns the supplied filter texts for single fields of a template into
   * filters: parsed with the field type, links without prefix belong to the
   * single target template.
   *
   * @throws IllegalArgumentException for unknown or list-valued fields,
   *     invalid values
   */
  public static List< FieldFilter > parse(
      Template template, Map< String, List< String > > texts ) {
    return parse( template.name(), template.fields(), texts );
  }

  /** Field-based variant. */
  static List< FieldFilter > parse(
      String templateName, List< FieldDef > fields,
      Map< String, List< String > > texts ) {
    List< FieldFilter > filters = new ArrayList<>();
    // Iterates a LinkedHashMap copy, which keeps the supplied map's iteration order, so filters
    // come out in that order.
    for ( var e : new LinkedHashMap<>( texts ).entrySet() ) {
      // Looks fields up by exact name; an unknown key throws before any of its values are parsed.
      FieldDef def = fields.stream()
          .filter( f -> f.name().equals( e.getKey() ) ).findFirst()
          .orElseThrow( () -> new IllegalArgumentException( templateName
                + " has no field " + e.getKey() + " to filter by" ) );
      // List-valued fields are rejected, since a filter compares single values.
      if ( def.many() ) throw new IllegalArgumentException( "Cannot filter "
            + templateName + " by " + def.name() + ": only single fields" );
      List< ScalarValue > values = new ArrayList<>();
      for ( String text : e.getValue() ) {
        try {
          // A null text is parsed as the empty string.
          values.add( Conversions.parse( def.baseType(), linkText( def, text == null ? "" : text ) ) );
        }
        catch ( ValueFormatException ex ) {
          // Format errors are rethrown as IllegalArgumentException, prefixed with the template and
          // field.
          throw new IllegalArgumentException( "Filter " + templateName + "."
              + def.name() + ": " + ex.getMessage() );
        }
      }
      // An empty text list for a key reaches the constructor with no values and throws there.
      filters.add( new FieldFilter( def.name(), values ) );
    }
    return List.copyOf( filters );
  }

  // Single target: a value without a template prefix belongs to it. With several
  // targets the value must state the template itself ("tpl:name").
  private static String linkText( FieldDef def, String text ) {
    // The text is returned unchanged for non-links, blank text, text that already has a colon, and
    // links with zero or several targets.
    if ( !def.isLink() || text.isBlank() || text.contains( ":" )
        || def.targets().size() != 1 ) return text;
    // With target "customer" and text " 42 ", this gives "customer:42".
    return def.targets().get( 0 ) + ":" + text.strip();
  }

}
