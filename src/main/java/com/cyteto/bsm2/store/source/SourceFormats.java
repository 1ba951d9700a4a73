/*
 * Parses the content of a source file into rows of texts, one row per record, for the source types
 * csv, json, yaml and xml. csv is read by hand: the first line names the fields, fields are split at
 * the source's separator and may be quoted with doubled quotes inside. json and yaml are read with
 * Jackson: a list of objects, either the whole content or the list under the source's element.
 * xml is read with the JDK's DOM parser: the elements named by the source's element, or else the
 * children of the root, with their attributes and child elements as fields. Texts of csv and xml
 * are split at the list separator; json and yaml give several texts by arrays. Anything that does
 * not parse is a FormatException with a message that says where.
 */
package com.cyteto.bsm2.store.source;

import com.cyteto.bsm2.template.SourceDef;

import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The file formats of source templates: csv, json, yaml and xml, each read into
 * {@link Row}s of texts by field name. The texts are not typed here; SourceReader
 * converts them by the template's fields.
 */
final class SourceFormats {

   /** Mappers are thread-safe once built, so one of each serves every read. */
   private static final ObjectMapper JSON = new ObjectMapper();
   private static final ObjectMapper YAML = new YAMLMapper();

   /**
    * One record of a source: its number and the texts of each field, by field name.
    *
    * @param number the line in a csv file where the record starts; the 1-based position of the
    *               record otherwise — problems name the record by it
    * @param texts  in the order of the file, because SourceReader takes the first field whose name
    *               matches ignoring case
    */
   record Row( int number, Map<String, List<String>> texts ) {}

   /** The content is not of the source's format; the message says what is wrong and where. */
   static final class FormatException extends Exception {

      FormatException( String message ) {
         super( message );
      }

   }

   private SourceFormats() {}

   /** The records of the content, read as the source's type says. */
   static List<Row> read( SourceDef source, String content ) throws FormatException {
      return switch( source.type() ) {
         case "csv" -> csv( content, source.separator(), source.listSeparator() );
         case "json" -> tree( JSON, content, source.element() );
         case "yaml" -> tree( YAML, content, source.element() );
         case "xml" -> xml( content, source.element(), source.listSeparator() );
         default -> throw new FormatException( "the type " + source.type()
               + " is none of csv, json, yaml, xml" );
      };
   }

   // --- csv ---

   private static List<Row> csv( String content, String separator, String listSeparator )
         throws FormatException {
      // An empty separator would match everywhere and never move on.
      if( separator.isEmpty() ) {
         throw new FormatException( "the separator is empty" );
      }
      List<Row> rows = new ArrayList<>();
      List<String> header = null;
      int position = 0;
      int line = 1;
      while( position < content.length() ) {
         int start = line;
         List<String> fields = new ArrayList<>();
         StringBuilder field = new StringBuilder();
         boolean quoted = false;
         // Reads one record up to its line end; a line break inside quotes belongs to the field.
         while( true ) {
            if( position >= content.length() ) {
               if( quoted ) {
                  throw new FormatException( "line " + start + ": a quoted field is not closed" );
               }
               break;
            }
            char c = content.charAt( position );
            if( quoted ) {
               if( c == '"' && position + 1 < content.length() && content.charAt( position + 1 ) == '"' ) {
                  field.append( '"' );
                  position += 2;
               }
               else if( c == '"' ) {
                  quoted = false;
                  position++;
                  // After the closing quote only a separator or the line end may follow.
                  if( position < content.length() && !content.startsWith( separator, position )
                        && content.charAt( position ) != '\n' && content.charAt( position ) != '\r' ) {
                     throw new FormatException( "line " + line + ": text after a closing quote" );
                  }
               }
               else {
                  if( c == '\n' ) {
                     line++;
                  }
                  field.append( c );
                  position++;
               }
            }
            else if( c == '"' && field.isEmpty() ) {
               // Only a quote at the start of a field opens quoting; elsewhere it is a plain character.
               quoted = true;
               position++;
            }
            else if( content.startsWith( separator, position ) ) {
               fields.add( field.toString() );
               field.setLength( 0 );
               position += separator.length();
            }
            else if( c == '\n' || c == '\r' ) {
               // \r\n, \n and \r each end one line.
               position += c == '\r' && position + 1 < content.length()
                     && content.charAt( position + 1 ) == '\n' ? 2 : 1;
               line++;
               break;
            }
            else {
               field.append( c );
               position++;
            }
         }
         fields.add( field.toString() );

         // Blank lines, such as the one after a final line break, hold no record.
         if( fields.size() == 1 && fields.get( 0 ).isEmpty() ) {
            continue;
         }
         if( header == null ) {
            header = fields.stream().map( String::strip ).toList();
            continue;
         }
         // A record with fewer fields lacks the last columns; one with more has values no header
         // names.
         if( fields.size() > header.size() ) {
            throw new FormatException( "line " + start + " has " + fields.size()
                  + " fields, the header names " + header.size() );
         }
         Map<String, List<String>> texts = new LinkedHashMap<>();
         for( int i = 0; i < fields.size(); i++ ) {
            texts.put( header.get( i ), split( fields.get( i ), listSeparator ) );
         }
         rows.add( new Row( start, texts ) );
      }
      return rows;
   }

   // --- json and yaml ---

   /**
    * Without element the content must be a list of objects; with element, an object whose field
    * of that name holds the list.
    */
   private static List<Row> tree( ObjectMapper mapper, String content, String element )
         throws FormatException {
      JsonNode root;
      try {
         root = mapper.readTree( content );
      }
      catch( JsonProcessingException ex ) {
         // The original message leaves out the source excerpt Jackson appends; the place is added
         // back as line and column.
         JsonLocation at = ex.getLocation();
         throw new FormatException( ex.getOriginalMessage()
               + ( at == null ? "" : " (line " + at.getLineNr() + ", column " + at.getColumnNr() + ")" ) );
      }
      JsonNode list = element == null || root == null ? root : root.path( element );
      if( list == null || !list.isArray() ) {
         throw new FormatException( element == null
               ? "the content is no list of records"
               : "there is no list of records under " + element );
      }
      List<Row> rows = new ArrayList<>();
      int number = 0;
      for( JsonNode record : list ) {
         number++;
         if( !record.isObject() ) {
            throw new FormatException( "record " + number + " is no object" );
         }
         Map<String, List<String>> texts = new LinkedHashMap<>();
         for( Map.Entry<String, JsonNode> field : record.properties() ) {
            List<String> values = new ArrayList<>();
            // An array gives one text per element; any other value gives one text.
            for( JsonNode value : field.getValue().isArray() ? field.getValue() : List.of( field.getValue() ) ) {
               if( value.isContainerNode() ) {
                  throw new FormatException( "record " + number + ", " + field.getKey()
                        + ": a nested " + ( value.isArray() ? "list" : "object" ) + " is no value" );
               }
               // null is the empty text, which SourceReader reads as no value; asText would give "null".
               values.add( value.isNull() ? "" : value.asText() );
            }
            texts.put( field.getKey(), values );
         }
         rows.add( new Row( number, texts ) );
      }
      return rows;
   }

   // --- xml ---

   /**
    * The records are the elements named element anywhere in the document, or else the child
    * elements of the root. Each attribute and each child element of a record is a field; a child
    * element that repeats gives one text per occurrence.
    */
   private static List<Row> xml( String content, String element, String listSeparator )
         throws FormatException {
      org.w3c.dom.Document document;
      try {
         DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
         // The default handler prints every error to stderr besides throwing; this one only throws.
         builder.setErrorHandler( new ErrorHandler() {
            @Override
            public void warning( SAXParseException ex ) {}

            @Override
            public void error( SAXParseException ex ) throws SAXException {
               throw ex;
            }

            @Override
            public void fatalError( SAXParseException ex ) throws SAXException {
               throw ex;
            }
         } );
         document = builder.parse( new InputSource( new StringReader( content ) ) );
      }
      catch( SAXParseException ex ) {
         throw new FormatException( ex.getMessage() + " (line " + ex.getLineNumber()
               + ", column " + ex.getColumnNumber() + ")" );
      }
      catch( SAXException | IOException ex ) {
         throw new FormatException( ex.getMessage() );
      }
      catch( ParserConfigurationException ex ) {
         // The default factory always builds a plain parser.
         throw new IllegalStateException( ex );
      }

      List<Element> records = element == null
            ? children( document.getDocumentElement() )
            : elements( document.getElementsByTagName( element ) );
      List<Row> rows = new ArrayList<>();
      int number = 0;
      for( Element record : records ) {
         number++;
         Map<String, List<String>> texts = new LinkedHashMap<>();
         NamedNodeMap attributes = record.getAttributes();
         for( int i = 0; i < attributes.getLength(); i++ ) {
            Node attribute = attributes.item( i );
            texts.put( attribute.getNodeName(), new ArrayList<>( split( attribute.getNodeValue(), listSeparator ) ) );
         }
         for( Element child : children( record ) ) {
            texts.computeIfAbsent( child.getTagName(), k -> new ArrayList<>() )
                  .addAll( split( child.getTextContent(), listSeparator ) );
         }
         rows.add( new Row( number, texts ) );
      }
      return rows;
   }

   private static List<Element> children( Element parent ) {
      List<Element> children = new ArrayList<>();
      for( Node node = parent.getFirstChild(); node != null; node = node.getNextSibling() ) {
         if( node instanceof Element child ) {
            children.add( child );
         }
      }
      return children;
   }

   private static List<Element> elements( NodeList nodes ) {
      List<Element> elements = new ArrayList<>();
      for( int i = 0; i < nodes.getLength(); i++ ) {
         elements.add( (Element) nodes.item( i ) );
      }
      return elements;
   }

   /**
    * "a|b" gives a and b; empty parts are kept, SourceReader leaves them out. A null or empty list
    * separator keeps the text whole.
    */
   private static List<String> split( String text, String listSeparator ) {
      if( listSeparator == null || listSeparator.isEmpty() ) {
         return List.of( text );
      }
      // The limit -1 keeps trailing empty parts, so "" still gives one empty text.
      return Arrays.asList( text.split( Pattern.quote( listSeparator ), -1 ) );
   }

}
