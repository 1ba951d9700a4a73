/*
 * The reading rules of source files: csv splits at the source's separator and honours quotes, the
 * list separator makes several texts of one csv or xml text, json and yaml read a list of objects
 * (under the element if one is named), xml reads the named elements or the root's children, and
 * content that does not parse is refused with a message that says where.
 */
package com.cyteto.bsm2.store.source;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.bsm2.source.Location;
import com.cyteto.bsm2.template.SourceDef;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Every test goes through SourceFormats.read with a SourceDef built by source, so the tests differ
 * only in type, field separator, element and content.
 */
class SourceFormatsTest {

   /**
    * The list separator is fixed at "|" for every test. The type, the field separator and the
    * element are the values each test varies.
    */
   private static SourceDef source( String type, String separator, String element ) {
      return new SourceDef( type, "/in/x", "Code", separator, "|", element, 10, null,
            Location.of( "x.yaml" ) );
   }

   private static List<SourceFormats.Row> read( String type, String separator, String element,
         String content ) throws SourceFormats.FormatException {
      return read( source( type, separator, element ), content );
   }

   private static List<SourceFormats.Row> read( SourceDef source, String content )
         throws SourceFormats.FormatException {
      return SourceFormats.read( source, content );
   }

   @Test
   void csvSplitsAtTheSeparatorUnquotesFieldsAndNumbersRowsByLine() throws Exception {
      List<SourceFormats.Row> rows = read( "csv", ";", null,
            "Code;Name\r\na;\"x;\"\"y\"\"\"\n\n\"b\";\"two\nlines\"\nc;plain\n" );
      assertEquals( List.of( 2, 4, 6 ), rows.stream().map( SourceFormats.Row::number ).toList() );
      assertEquals( Map.of( "Code", List.of( "a" ), "Name", List.of( "x;\"y\"" ) ), rows.get( 0 ).texts() );
      assertEquals( List.of( "two\nlines" ), rows.get( 1 ).texts().get( "Name" ) );
      // a row with fewer fields lacks the last columns
      assertEquals( Map.of( "Code", List.of( "d" ) ), read( "csv", ",", null, "Code,Name\nd" ).get( 0 ).texts() );
   }

   @Test
   void theListSeparatorSplitsCsvAndXmlTextsButNotJsonStrings() throws Exception {
      // "x||y" splits into x, an empty text and y, so an empty piece between two list separators
      // is kept.
      assertEquals( List.of( "x", "", "y" ),
            read( "csv", ",", null, "Code,Tags\na,x||y" ).get( 0 ).texts().get( "Tags" ) );
      // Texts from an attribute and from a child element of the same name go into one list. The
      // attribute x|y gives x and y, and the child gives z.
      assertEquals( List.of( "x", "y", "z" ), read( "xml", ",", null,
            "<all><r Tags='x|y'><Tags>z</Tags></r></all>" ).get( 0 ).texts().get( "Tags" ) );
      // A JSON string is taken whole. Only a JSON array gives several texts.
      assertEquals( List.of( "x|y" ),
            read( "json", ",", null, "[{\"Tags\": \"x|y\"}]" ).get( 0 ).texts().get( "Tags" ) );
   }

   @Test
   void jsonAndYamlReadAListOfObjectsUnderTheElementIfNamed() throws Exception {
      // With the element items, the array under that key is read. Row numbers count objects from
      // 1, so the second object is number 2.
      List<SourceFormats.Row> json = read( "json", ",", "items",
            "{\"items\": [{\"Code\": \"a\", \"Tags\": [\"x\", 2], \"Note\": null}, {\"Code\": \"b\"}]}" );
      assertEquals( 2, json.size() );
      assertEquals( 2, json.get( 1 ).number() );
      // The number 2 in the array becomes the text "2", and JSON null becomes the empty text.
      assertEquals( Map.of( "Code", List.of( "a" ), "Tags", List.of( "x", "2" ), "Note", List.of( "" ) ),
            json.get( 0 ).texts() );
      // A YAML boolean is read as its text, "true".
      List<SourceFormats.Row> yaml = read( "yaml", ",", null, "- Code: a\n  Active: true\n- Code: b\n" );
      assertEquals( Map.of( "Code", List.of( "a" ), "Active", List.of( "true" ) ), yaml.get( 0 ).texts() );
      assertEquals( 2, yaml.size() );
   }

   @Test
   void xmlReadsTheNamedElementsOrElseTheRootsChildren() throws Exception {
      // item appears once as an attribute and once as a child element. meta is the root's first
      // child and lies outside list.
      String xml = "<data><meta><Code>m</Code></meta><list><item Code='a'/><item><Code>b</Code></item></list></data>";
      assertEquals( List.of( Map.of( "Code", List.of( "a" ) ), Map.of( "Code", List.of( "b" ) ) ),
            read( "xml", ",", "item", xml ).stream().map( SourceFormats.Row::texts ).toList() );
      // With no element named, the root's children are the rows, so the first row is meta with
      // Code m.
      assertEquals( Map.of( "Code", List.of( "m" ) ), read( "xml", ",", null, xml ).get( 0 ).texts() );
   }

   @Test
   void malformedContentIsRefusedWithWhereItWentWrong() {
      // One broken sample per type. Each must fail with a message that contains the word "line".
      Map<String, String> broken = Map.of(
            "csv", "Code,Name\na,\"open\n",
            "json", "[{\"Code\": }]",
            "yaml", "- Code: [a\n",
            "xml", "<all><r></all>" );
      broken.forEach( ( type, content ) -> {
         SourceFormats.FormatException ex =
               assertThrows( SourceFormats.FormatException.class, () -> read( type, ",", null, content ) );
         assertTrue( ex.getMessage().contains( "line" ), type + ": " + ex.getMessage() );
      } );
      // A CSV row with more fields than the header has is refused. A top-level JSON object is
      // refused when no element is named.
      assertThrows( SourceFormats.FormatException.class, () -> read( "csv", ",", null, "Code\na,b" ) );
      assertThrows( SourceFormats.FormatException.class, () -> read( "json", ",", null, "{\"Code\": \"a\"}" ) );
   }

}
