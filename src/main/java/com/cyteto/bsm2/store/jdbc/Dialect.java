/*
 * Collects what varies between SQL flavours: identifier quoting, column types, sort and index
 * expressions, table options, LIKE escaping, row locking, name length limits, server checks,
 * duplicate-key detection, and binding and reading ScalarValues through JDBC. Each default returns
 * a neutral value, so an implementation overrides only where its SQL differs.
 */
package com.cyteto.bsm2.store.jdbc;

import com.cyteto.bsm2.value.BaseType;
import com.cyteto.bsm2.value.ScalarValue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The differences between SQL flavours.
 */
public interface Dialect {

  String quote( String identifier );

  /** The column type for identifiers (tenant, id, change-set, operation). */
  String idType();

  String textType();

  String integerType();

  String columnType( BaseType type );

  /**
   * The expression ordering a collection by the column - defaults to the
   * column itself.
   */
  default String sortKey( String quotedColumn,
      BaseType type ) {
    return quotedColumn;
  }

  /**
   * The column type for a column with a UNIQUE constraint - defaults to the
   * regular column type.
   */
  default String uniqueColumnType( BaseType type,
      Integer maxLength ) {
    return columnType( type );
  }

  /**
   * The expression for an index over the column - defaults to the column
   * itself.
   */
  default String indexColumn( String quotedColumn, String columnType ) {
    return quotedColumn;
  }

  /** Options for CREATE TABLE - none by default. */
  default String tableOptions() {
    return "";
  }

  /**
   * The escape clause of LIKE patterns - by default a backslash escapes.
   */
  default String likeEscape() {
    // The Java literal yields the SQL text ESCAPE '\' with a single backslash, so LIKE patterns
    // must escape their wildcards with a backslash.
    return "ESCAPE '\\'";
  }

  /**
   * A locking clause for selects - none by default.
   */
  default String forUpdate() {
    return "";
  }

  /**
   * The longest name the flavour accepts - unlimited by default.
   */
  default int maxNameLength() {
    // Integer.MAX_VALUE places no length limit unless a dialect overrides it.
    return Integer.MAX_VALUE;
  }

  /** Verifies the server - does nothing by default. */
  default void checkServer( Connection connection ) throws SQLException {
  }

  /** Whether the exception is a unique key violation - SQL state class 23 by default. */
  default boolean isDuplicateKey( SQLException ex ) {
    // SQL states starting with 23 form the integrity constraint violation class. A null state
    // counts as no duplicate.
    return ex.getSQLState() != null && ex.getSQLState().startsWith( "23" );
  }

  /**
   * bind and read must round-trip. JdbcHistory binds a DateTimeValue for changed_at and casts what
   * read returns for DATETIME back to DateTimeValue.
   */
  void bind( PreparedStatement statement, int index, ScalarValue value )
      throws SQLException;

  ScalarValue read( ResultSet resultSet, String column,
      BaseType type ) throws SQLException;
}
