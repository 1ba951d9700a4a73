/*
 * Checks every field of a document's template against the document's value and collects the failed
 * checks as Violation records instead of throwing. A missing value can only yield REQUIRED, and
 * only for a required, non-computed field of a template that is not a config. A present value is
 * split into scalar elements, and each string element is checked for length and, for choice
 * fields, for membership. The result is an unmodifiable list.
 */
package com.cyteto.bsm2.document;

import com.cyteto.bsm2.template.FieldDef;
import com.cyteto.bsm2.value.Kind;
import com.cyteto.bsm2.value.ListValue;
import com.cyteto.bsm2.value.ScalarValue;
import com.cyteto.bsm2.value.StringValue;
import com.cyteto.bsm2.value.Value;

import java.util.ArrayList;
import java.util.List;

/**
 * The checks of a document's values: required fields, maximum length and choices. A config
 * layer has no required fields, a configuration may be incomplete.
 */
public final class Validator {

  private Validator() {
  }

  public static List<Violation> validate( Document document ) {
    List<Violation> violations = new ArrayList<>();
    for ( FieldDef field : document.template().fields() ) {
      Value value = document.get( field.name() );
      // A null value ends the checks for this field, so length and choice rules never apply to
      // missing values.
      if ( value.isNull() ) {
        if ( field.required()
            && !field.isComputed()
            && !document.template().config() ) {
          violations.add( new Violation( field.name(), Violation.Code.REQUIRED, List.of() ) );
        }
        continue;
      }
      // A list value is checked element by element; any other non-null value is treated as a
      // single scalar.
      List<ScalarValue> elements = value instanceof ListValue list
          ? list.elements() : List.of( (ScalarValue) value );
      for ( ScalarValue element : elements ) {
        if ( element instanceof StringValue s ) {
          // Length counts code points, not chars: "😀a" has length 3 but counts 2, so it passes a
          // maxLength of 2.
          if ( field.maxLength() != null
              && s.value().codePointCount( 0, s.value().length() ) > field.maxLength() ) {
            // Each element that is too long adds its own finding, so a list with two over-long
            // entries yields two MAX_LENGTH violations with the same argument.
            violations.add( new Violation( field.name(), Violation.Code.MAX_LENGTH,
                List.of( field.maxLength() ) ) );
          }
          if ( field.kind() == Kind.CHOICE
              && field.choice( s.value() ).isEmpty() ) {
            violations.add( new Violation( field.name(), Violation.Code.NOT_A_CHOICE,
                List.of( s.value() ) ) );
          }
        }
      }
    }
    return List.copyOf( violations );
  }
}
