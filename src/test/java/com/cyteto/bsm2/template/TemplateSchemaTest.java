/*
 * The template schema that TemplateLoader checks every file against: a key the loader does not
 * read is refused with a problem at its file and line, and a file of the keys it reads passes.
 */
package com.cyteto.bsm2.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.bsm2.source.Problem;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Both tests pass one in-memory TemplateSource to TemplateLoader.load. The first expects a
 * TemplateException, and the second expects a loaded Templates.
 */
class TemplateSchemaTest {

  @Test
  void aMisspeltKeyIsAProblemAtItsFileAndLine() {
    // requierd is a misspelling of required, nested under fields and Name.
    String yaml = """
        template: Asset
        fields:
          Name:
            type: string
            requierd: true
        """;
    TemplateException ex = assertThrows( TemplateException.class, () -> new TemplateLoader()
        .load( List.of( new TemplateSource( "assets", "templates/Asset.yaml", yaml ) ) ) );
    // The problem's location source is the path given to TemplateSource, not its first argument.
    Problem problem = ex.problems().get( 0 );
    assertEquals( "templates/Asset.yaml", problem.location().source() );
    assertEquals( 4, problem.location().line() );
    assertTrue( problem.message().contains( "requierd" ), problem.message() );
  }

  @Test
  void aTemplateOfTheKeysTheLoaderReadsPasses() {
    // Exercises several value forms the loader reads: a sort name with a leading minus, choices as
    // a plain value and as a value with a caption, a bar map, an action with timed, and a layout
    // of tabs and sets.
    String yaml = """
        template: Asset
        icon: package
        sort: -Name
        fields:
          Name: { type: string, required: true, maxLength: 40 }
          State: { type: string, choices: [ new, { value: old, caption: Old } ], default: new }
          Count: { type: integer, bar: { max: 10, mode: goal } }
        actions:
          Check: { script: x.Check, target: template, effects: {}, timed: { every: 5 } }
        layout:
          - tab: Main
            sets: [ { set: Base, fields: [ Name, State, Count ] } ]
        """;
    Templates templates = new TemplateLoader()
        .load( List.of( new TemplateSource( "assets", "templates/Asset.yaml", yaml ) ) );
    // require looks up the template by its name. All three declared fields are loaded.
    assertEquals( 3, templates.require( "Asset" ).fields().size() );
  }
}
