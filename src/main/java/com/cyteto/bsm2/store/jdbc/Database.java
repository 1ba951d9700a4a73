/*
 * Chooses a DataSource and a Dialect from a JDBC URL. A SQLite URL becomes an absolute file path
 * whose parent directories are created, and a URL that MysqlDialect accepts goes to the MySQL
 * dialect; any other URL throws. checked() is an optional follow-up call that opens one
 * connection, lets the dialect verify the server and returns the same instance, so it can be
 * chained after open.
 */
package com.cyteto.bsm2.store.jdbc;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import javax.sql.DataSource;

/**
 * A database: the data source plus the dialect for its flavour. The URL
 * names the flavour, like in JDBC:
 *
 * <ul>
 *   <li><code>jdbc:sqlite:&lt;file&gt;</code> - a single file</li>
 *   <li><code>jdbc:mariadb://&lt;host&gt;/&lt;database&gt;</code> - MariaDB</li>
 *   <li><code>jdbc:mysql://&lt;host&gt;/&lt;database&gt;</code> - MySQL</li>
 * </ul>
 */
public record Database( DataSource dataSource, Dialect dialect ) {

  public Database {
    Objects.requireNonNull( dataSource, "dataSource" );
    Objects.requireNonNull( dialect, "dialect" );
  }

  /**
   * Connects once and verifies the server, so an unsupported server fails
   * here with a clear message.
   */
  public Database checked() {
    // The connection is closed again at once, because only the check matters. An SQLException
    // becomes an IllegalStateException that carries the driver message.
    try( Connection connection = dataSource.getConnection() ) {
      dialect.checkServer( connection );
    } catch( SQLException ex ) {
      throw new IllegalStateException(
          "Cannot connect to the database: " + ex.getMessage(), ex );
    }
    return this;
  }

  public static Database open( String url, String user, String password ) {
    if( url.startsWith( "jdbc:sqlite:" ) ) {
      // The file name is made absolute first, so a relative name such as data.db still has a
      // parent directory to create.
      Path file = Path.of( url.substring( "jdbc:sqlite:".length() ) ).toAbsolutePath();
      try {
        // createDirectories does nothing when the directories already exist, so reopening an
        // existing file works.
        Files.createDirectories( file.getParent() );
      } catch( IOException ex ) {
        throw new UncheckedIOException( "Cannot create " + file.getParent(), ex );
      }
      return new Database( SqliteDialect.dataSource( file ), new SqliteDialect() );
    }
    // user and password are used only for this flavour and are ignored for SQLite.
    if( MysqlDialect.accepts( url ) ) {
      return new Database( MysqlDialect.dataSource( url, user, password ),
          new MysqlDialect() );
    }
    throw new IllegalArgumentException( "Unsupported db.url " + url
        + "; supported: jdbc:sqlite:< file>, "
        + "jdbc:mariadb://<host>/<database>, jdbc:mysql://<host>/<database>" );
  }
}
