/*
 * Records and reads the field-level history of documents, in one table per template. Callers pass
 * an open Connection, so the inserts from created, updated and deleted run in whatever transaction
 * the caller holds. Each row stores its changes as a JSON array of objects with field, old and
 * new, and the values are written as canonical text. read parses these back through the current
 * field declarations, and expire deletes rows older than the template's retention. write, read and
 * expire do nothing for a template whose history is off.
 */
package com.cyteto.bsm2.store.jdbc;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cyteto.bsm2.document.Document;
import com.cyteto.bsm2.document.FieldChange;
import com.cyteto.bsm2.document.Meta;
import com.cyteto.bsm2.store.HistoryEntry;
import com.cyteto.bsm2.store.StoreException;
import com.cyteto.bsm2.template.FieldDef;
import com.cyteto.bsm2.template.Template;
import com.cyteto.bsm2.value.BaseType;
import com.cyteto.bsm2.value.Conversions;
import com.cyteto.bsm2.value.DateTimeValue;
import com.cyteto.bsm2.value.ListValue;
import com.cyteto.bsm2.value.ScalarValue;
import com.cyteto.bsm2.value.StringValue;
import com.cyteto.bsm2.value.Value;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Field-level change history, one table per template. Values are stored in
 * their canonical text form as JSON.
 */
final class JdbcHistory {

  /**
   * Supplies quoting, the DATETIME column type, and the binding and reading of changed_at.
   */
  private final Dialect dialect;

  JdbcHistory( Dialect dialect ) {
    this.dialect = dialect;
  }

  /**
   * The name is returned unquoted, and every SQL built here quotes it through the dialect.
   */
  static String table( Template template ) {
    return "history__" + template.name();
  }

  /** Column names of the history table. */
  static final String DOCUMENT_ID = "document_id";
  static final String OPERATION = "operation";
  static final String CHANGES = "changes";

  /** The columns of a history table with their types. */
  static List<String[]> columns( Dialect dialect ) {
    return List.of(
        new String[]{ "tenant", dialect.idType() + " NOT NULL" },
        new String[]{ DOCUMENT_ID, dialect.idType() + " NOT NULL" },
        new String[]{ "version", dialect.integerType() + " NOT NULL" },
        new String[]{ "changed_by", dialect.textType() + " NOT NULL" },
        new String[]{ "changed_at",
            dialect.columnType( BaseType.DATETIME ) + " NOT NULL" },
        new String[]{ "change_set", dialect.idType() + " NOT NULL" },
        new String[]{ OPERATION, dialect.idType() + " NOT NULL" },
        new String[]{ CHANGES, dialect.textType() + " NOT NULL" }
    );
  }

  /**
   * One mapper per instance serves all encoding and decoding.
   */
  private final ObjectMapper json = new ObjectMapper();

  void created( Connection connection, Meta meta, Document document )
      throws SQLException {
    List<FieldChange> changes = new ArrayList<>();
    for( FieldDef field: document.template().fields() ) {
      Value value = document.get( field.name() );
      // Only fields marked for history that hold a value are recorded. Each one is recorded as a
      // change from the field's empty value.
      if( field.history() && !value.isNull() ) {
        changes.add( new FieldChange( field.name(), empty( field ), value ) );
      }
    }
    // A creation is always recorded as version 1, whatever document.version() holds.
    write( connection, meta, document, 1, HistoryEntry.Operation.CREATE, changes );
  }

  void updated( Connection connection, Meta meta, Document changed,
      long version, List<FieldChange> all ) throws SQLException {
    Template template = changed.template();
    // A change whose field the template no longer declares counts as having no history, and it is
    // dropped just like a change of a field without history.
    List<FieldChange> changes = all.stream()
        .filter( c -> template.field( c.field() ).map( FieldDef::history )
            .orElse( false ) ).toList();
    // only changes of fields with history are recorded
    if( !changes.isEmpty() ) {
      // Here the version comes from the caller, whereas created and deleted derive it themselves.
      write( connection, meta, changed, version, HistoryEntry.Operation.UPDATE, changes );
    }
  }

  void deleted( Connection connection, Meta meta, Document document )
      throws SQLException {
    List<FieldChange> changes = new ArrayList<>();
    for( FieldDef field: document.template().fields() ) {
      Value value = document.get( field.name() );
      if( field.history() && !value.isNull() ) {
        // This is the reverse of created: the stored value is the old side, and the field's empty
        // value is the new side.
        changes.add( new FieldChange( field.name(), value, empty( field ) ) );
      }
    }
    // A deletion is recorded as the version after the document's current one. For example, a
    // document at version 3 gives a DELETE entry with version 4.
    write( connection, meta, document, document.version() + 1,
        HistoryEntry.Operation.DELETE, changes );
  }

  private void write( Connection connection, Meta meta, Document document,
      long version, HistoryEntry.Operation operation, List<FieldChange> changes )
      throws SQLException {
    Template template = document.template();
    // Checking here makes created, updated and deleted all respect a template whose history is
    // off, even though they have already built their change lists.
    if( !template.history() ) {
      return;
    }
    // The column names come from columns(dialect), so the eight placeholders must stay in step
    // with its eight entries.
    String sql = "INSERT INTO " + dialect.quote( table( template ) ) + " ("
        + String.join( ", ", columns( dialect ).stream()
            .map( c -> dialect.quote( c[ 0 ] ) ).toList() )
        + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
    try( PreparedStatement statement = connection.prepareStatement( sql ) ) {
      statement.setString( 1, document.tenant() );
      statement.setString( 2, document.id() );
      statement.setLong( 3, version );
      statement.setString( 4, meta.changedBy() );
      // changed_at goes through the dialect because its column type comes from the dialect. The
      // other columns are bound as plain strings and a long.
      dialect.bind( statement, 5, DateTimeValue.of( meta.changedAt() ) );
      statement.setString( 6, meta.changeSet() );
      // The operation is stored in lowercase, so UPDATE becomes update. read uppercases it again
      // before valueOf.
      statement.setString( 7, operation.name().toLowerCase( Locale.ROOT ) );
      statement.setString( 8, encode( changes ) );
      statement.executeUpdate();
    }
  }

  /** Encodes the changes as JSON; lists become arrays, null stays null. */
  private String encode( List<FieldChange> changes ) {
    // For example, a change of field a from null to x gives [{"field":"a","old":null,"new":"x"}].
    ArrayNode array = json.createArrayNode();
    for( FieldChange change: changes ) {
      ObjectNode node = array.addObject();
      node.put( "field", change.field() );
      node.set( "old", encode( change.oldValue() ) );
      node.set( "new", encode( change.newValue() ) );
    }
    return array.toString();
  }

  private JsonNode encode( Value value ) {
    // A list becomes a JSON array of the canonical texts of its elements, so an empty list gives
    // [] rather than null.
    if( value instanceof ListValue list ) {
      ArrayNode array = json.createArrayNode();
      list.elements().forEach( e -> array.add( e.canonical() ) );
      return array;
    }
    // Any other non-null value must be a ScalarValue, as the cast requires.
    return value.isNull()
        ? json.nullNode()
        : json.getNodeFactory().textNode( ((ScalarValue)value).canonical() );
  }

  List<HistoryEntry> read( Connection connection, String tenant, Template template,
      String id, int limit ) throws SQLException {
    if( !template.history() ) {
      return List.of();
    }
    // Rows are sorted newest version first, so the limit keeps the most recent entries.
    String sql = "SELECT * FROM " + dialect.quote( table( template ) )
        + " WHERE " + dialect.quote( "tenant" ) + " = ? AND "
        + dialect.quote( DOCUMENT_ID ) + " = ?"
        + " ORDER BY " + dialect.quote( "version" ) + " DESC";
    List<HistoryEntry> entries = new ArrayList<>();
    try( PreparedStatement statement = connection.prepareStatement( sql ) ) {
      statement.setString( 1, tenant );
      statement.setString( 2, id );
      // setMaxRows caps the rows at the driver, and the loop condition applies the limit again.
      // With a limit of 0, setMaxRows imposes no cap, but the loop adds nothing, so the result is
      // empty.
      statement.setMaxRows( limit );
      try( ResultSet rs = statement.executeQuery() ) {
        while( rs.next() && entries.size() < limit ) {
          // The cast relies on the dialect returning, for DATETIME, the same kind of DateTimeValue
          // it was given when binding.
          Instant at = ((DateTimeValue)dialect.read( rs, "changed_at",
              BaseType.DATETIME )).value();
          // documentId is filled from the requested id, not read from the row.
          entries.add( new HistoryEntry( id, rs.getLong( "version" ),
              rs.getString( "changed_by" ), at,
              rs.getString( "change_set" ),
              HistoryEntry.Operation.valueOf( rs.getString( OPERATION )
                  .toUpperCase( Locale.ROOT ) ),
              decode( template, rs.getString( CHANGES ) ) ) );
        }
      }
    }
    return entries;
  }

  /** Decodes the JSON changes; entries without a real change are dropped. */
  private List<FieldChange> decode( Template template, String text ) {
    JsonNode array;
    try {
      // A row whose text is not valid JSON makes the whole read fail with a StoreException.
      array = json.readTree( text );
    } catch( JsonProcessingException ex ) {
      throw new StoreException( "Broken history entry of "
          + template.name() + ": " + ex.getMessage(), ex );
    }
    List<FieldChange> changes = new ArrayList<>();
    for( var node: array ) {
      String name = node.get( "field" ).asText();
      Optional<FieldDef> field = template.field( name );
      // Old and new values are parsed against the field's current declaration, which may differ
      // from the one in force when the values were written.
      Value old = decode( field, node.get( "old" ) );
      Value now = decode( field, node.get( "new" ) );
      // values equal after parsing are no real change
      if( !old.equals( now ) ) {
        changes.add( new FieldChange( name, old, now ) );
      }
    }
    return changes;
  }

  /**
   * Best effort: a changed declaration must never break reading the history -
   * a value of an unknown field or one that no longer parses is kept as text.
   * Null stays null.
   */
  private static Value decode( Optional<FieldDef> field,
      JsonNode node ) {
    // A JSON array yields one text per element and a scalar yields one text. JSON null or a
    // missing key yields none.
    List<String> texts = new ArrayList<>();
    if( node != null && node.isArray() ) {
      node.forEach( e -> texts.add( e.asText() ) );
    } else if( node != null && !node.isNull() ) {
      texts.add( node.asText() );
    }
    if( field.isEmpty() ) {
      // For an unknown field, no texts give StringValue.NULL, and otherwise the texts are joined
      // with a comma. For example, ["a","b"] becomes "a, b".
      return texts.isEmpty() ? StringValue.NULL : StringValue.of( String.join( ", ", texts ) );
    }
    FieldDef def = field.get();
    try {
      // For a many field, each text becomes one element, so no texts give an empty list rather
      // than a null.
      if( def.many() ) {
        List<ScalarValue> elements = new ArrayList<>();
        for( String text: texts ) {
          elements.add( Conversions.parse( def.baseType(), text ) );
        }
        return new ListValue( def.baseType(), elements );
      }
      if( texts.size() > 1 ) {
        // several values for a single field are kept as text
        return StringValue.of( String.join( ", ", texts ) );
      }
      // A single field with no text gets the typed null of its base type, and otherwise its one
      // text is parsed.
      return texts.isEmpty() ? Value.nullOf( def.baseType() )
          : Conversions.parse( def.baseType(), texts.get( 0 ) );
    } catch( IllegalArgumentException ex ) {
      return texts.isEmpty() ? StringValue.NULL : StringValue.of( String.join( ", ", texts ) );
    }
  }

  int expire( Connection connection, Template template, Instant now ) throws SQLException {
    // A template without history, or without historyDays, keeps its entries indefinitely, and 0 is
    // reported.
    if( !template.history() || template.historyDays() == null ) {
      return 0;
    }
    String sql = "DELETE FROM " + dialect.quote( table( template ) )
        + " WHERE " + dialect.quote( "changed_at" ) + " < ?";
    try( PreparedStatement statement = connection.prepareStatement( sql ) ) {
      // For example, with historyDays 30 every row whose changed_at lies more than 30 days before
      // now is deleted. A row exactly at the cutoff stays, because the comparison is strict.
      dialect.bind( statement, 1,
          DateTimeValue.of( now.minus( Duration.ofDays( template.historyDays() ) ) ) );
      // The returned count is the number of rows deleted, as executeUpdate reports it.
      return statement.executeUpdate();
    }
  }

  private static Value empty( FieldDef field ) {
    // This mirrors decode, which gives an empty list for a many field and a typed null for a
    // single field when there are no texts.
    return field.many() ? ListValue.empty( field.baseType() )
        : Value.nullOf( field.baseType() );
  }
}
