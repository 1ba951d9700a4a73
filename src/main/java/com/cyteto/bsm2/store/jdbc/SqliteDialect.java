/*
 * Supplies the SQLite SQL the store needs: double-quoted identifiers, TEXT and INTEGER columns and
 * a numeric sort key for decimals, which live in text columns. dataSource opens the database file
 * through the sqlite-jdbc driver in WAL mode with a busy timeout, and starts every transaction as
 * IMMEDIATE, so a transaction that reads and then writes waits for a concurrent writer instead of
 * failing with a lock upgrade.
 */
package com.cyteto.bsm2.store.jdbc;

import com.cyteto.bsm2.value.BaseType;

import java.nio.file.Path;

import javax.sql.DataSource;

import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteDataSource;

/**
 * SQLite, the default database: a single file.
 */
public final class SqliteDialect extends TextDialect {

  /** How long a connection waits for another one's write lock, in milliseconds. */
  private static final int BUSY_TIMEOUT = 30_000;

  /** A DataSource of the database file. */
  public static DataSource dataSource( Path file ) {
    SQLiteConfig config = new SQLiteConfig();
    config.setJournalMode( SQLiteConfig.JournalMode.WAL );
    config.setBusyTimeout( BUSY_TIMEOUT );
    config.setTransactionMode( SQLiteConfig.TransactionMode.IMMEDIATE );
    SQLiteDataSource dataSource = new SQLiteDataSource( config );
    dataSource.setUrl( "jdbc:sqlite:" + file );
    return dataSource;
  }

  @Override
  public String quote( String identifier ) {
    // Double quotes inside a name are doubled, so a"b becomes "a""b".
    return "\"" + identifier.replace( "\"", "\"\"" ) + "\"";
  }

  @Override
  public String idType() {
    return "TEXT";
  }

  @Override
  public String textType() {
    return "TEXT";
  }

  @Override
  public String integerType() {
    return "INTEGER";
  }

  @Override
  public String columnType( BaseType type ) {
    return switch( type ) {
      case INTEGER, BOOLEAN -> "INTEGER";
      case STRING, DECIMAL, DATE, DATETIME, LINK -> "TEXT";
    };
  }

  @Override
  public String sortKey( String quotedColumn, BaseType type ) {
    // DECIMAL is stored as text, and text order would put 10 before 9.
    return type == BaseType.DECIMAL ? "CAST(" + quotedColumn + " AS REAL)" : quotedColumn;
  }
}
