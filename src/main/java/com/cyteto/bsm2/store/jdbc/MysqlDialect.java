/*
 * Supplies the MySQL and MariaDB SQL the store needs: identifier quoting, column types, index
 * column forms, table options, a locking suffix and the name limit, plus checks on the server and
 * on errors. Both factory methods build a MariaDB driver DataSource, rewrite jdbc:mysql: URLs for
 * that driver, and wrap the result so that every connection handed out runs in READ COMMITTED.
 * STRING, DECIMAL, DATE and DATETIME values live in text columns, which is why sortKey casts
 * DECIMAL and indexColumn puts a prefix length on TEXT columns.
 */
package com.cyteto.bsm2.store.jdbc;

import com.cyteto.bsm2.value.BaseType;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.mariadb.jdbc.MariaDbDataSource;
import org.mariadb.jdbc.MariaDbPoolDataSource;

/**
 * MySQL and MariaDB: `LONGTEXT` for unbounded text, `utf8mb4`.
 */
public final class MysqlDialect extends TextDialect {

	/**
	 * Type of the id, tenant and change set columns and of LINK values, so a link column matches
	 * the id it points to.
	 */
	private static final String ID = "VARCHAR(150)";

	/**
	 * The longest STRING column put into unique indexes.
	 */
	static final int MAX_UNIQUE_LENGTH = 600;

	/**
	 * The length of a prefix index on a TEXT column.
	 */
	private static final int INDEX_PREFIX = 191;

	/**
	 * A pooled DataSource of MariaDB.
	 */
	public static DataSource dataSource ( String url, String user,
			String password ) {
		try {
			MariaDbPoolDataSource pool =
					new MariaDbPoolDataSource();
			// Empty strings mean no credential: the pool is given only a user or password that is
			// non-empty.
			if ( !user.isEmpty() ) {
				pool.setUser( user );
			}
			if ( !password.isEmpty() ) {
				pool.setPassword( password );
			}
			pool.setUrl( mariadb( url ) );
			// Wrapping after configuration keeps the pool itself reachable through unwrap.
			return new ReadCommitted( pool );
		}
		catch ( SQLException ex ) {
			// Driver setup errors become an IllegalArgumentException that names the URL and keeps
			// the SQLException as its cause.
			throw new IllegalArgumentException( "Cannot use " + url
					+ ": " + ex.getMessage(), ex );
		}
	}

	/**
	 * An unpooled DataSource of MariaDB.
	 */
	public static DataSource unpooled ( String url, String user,
			String password ) {
		try {
			MariaDbDataSource single =
					new MariaDbDataSource( mariadb( url ) );
			if ( !user.isEmpty() ) {
				single.setUser( user );
			}
			if ( !password.isEmpty() ) {
				single.setPassword( password );
			}
			return new ReadCommitted( single );
		}
		catch ( SQLException ex ) {
			throw new IllegalArgumentException( "Cannot use " + url
					+ ": " + ex.getMessage(), ex );
		}
	}

	/** Accepts a `jdbc:mysql:` URL by rewriting it for the MariaDB driver. */
	private static String mariadb ( String url ) {
		// jdbc:mysql:rest becomes jdbc:mariadb:rest; every other URL passes unchanged.
		return url.startsWith( "jdbc:mysql:" )
				? "jdbc:mariadb:" + url.substring( "jdbc:mysql:".length() )
				: url;
	}

	public static boolean accepts ( String url ) {
		return url.startsWith( "jdbc:mariadb:" ) || url.startsWith( "jdbc:mysql:" );
	}

	@Override
	public String quote ( String identifier ) {
		// Backticks inside a name are doubled, so a`b becomes `a``b`.
		return "`" + identifier.replace( "`", "``" ) + "`";
	}

	@Override
	public String idType () {
		return ID;
	}

	@Override
	public String textType () {
		return "LONGTEXT";
	}

	@Override
	public String integerType () {
		return "BIGINT";
	}

	@Override
	public String columnType ( BaseType type ) {
		return switch ( type ) {
			// Every type except INTEGER and BOOLEAN is stored as text; those two share BIGINT.
			case STRING -> "MEDIUMTEXT";
			case DECIMAL -> "VARCHAR(100)";
			case DATE -> "VARCHAR(10)";
			case DATETIME -> "VARCHAR(40)";
			case LINK -> ID;
			case INTEGER, BOOLEAN -> "BIGINT";
		};
	}

	@Override
	public String uniqueColumnType ( BaseType type, Integer maxLength ) {
		if ( type != BaseType.STRING ) {
			return columnType( type );
		}
		// A STRING in a unique index needs a bounded VARCHAR: no maxLength gives 255, 1000 is
		// capped to 600, and 80 stays 80.
		int length = maxLength == null ? 255 : Math.min( maxLength, MAX_UNIQUE_LENGTH );
		return "VARCHAR(" + length + ")";
	}

	@Override
	public String indexColumn ( String quotedColumn, String columnType ) {
		// TEXT columns such as MEDIUMTEXT and LONGTEXT get a prefix of INDEX_PREFIX characters.
		// SchemaSync calls this only for non-unique indexes.
		return columnType.endsWith( "TEXT" )
				? quotedColumn + "(" + INDEX_PREFIX + ")"
				: quotedColumn;
	}

	@Override
	public String tableOptions () {
		return " ENGINE=InnoDB DEFAULT CHARSET=utf8mb4"
				+ " COLLATE=utf8mb4_bin";
	}

	@Override
	public String likeEscape () {
		// MySQL treats backslash as an escape character inside string
		// constants by default.
		return "ESCAPE '\\\\'";
	}

	@Override
	public String forUpdate () {
		return " FOR UPDATE";
	}

	@Override
	public int maxNameLength () {
		return 64;
	}

	@Override
	public void checkServer ( Connection connection ) throws SQLException {
		// Starts at NO, so a server with no InnoDB row also fails the check below.
		String support = "NO";
		try ( Statement statement = connection.createStatement();
				ResultSet rs = statement.executeQuery(
						"SELECT SUPPORT FROM information_schema.ENGINES"
						+ " WHERE ENGINE = 'InnoDB'" ) ) {
			if ( rs.next() ) {
				support = rs.getString( 1 );
			}
		}
		// DISABLED, NO or missing engine: without transactions a rejected
		// change set cannot be rolled back - refuse to run.
		if ( !"YES".equalsIgnoreCase( support )
				&& !"DEFAULT".equalsIgnoreCase( support ) ) {
			throw new IllegalStateException(
					"The database server has no InnoDB (support: " + support
					+ "). bsm2 needs transactions; MyISAM cannot roll back a"
					+ " rejected change set. Enable InnoDB in the server"
					+ " configuration." );
		}
	}

	@Override
	public boolean isDuplicateKey ( SQLException ex ) {
		// Decided by the vendor error code alone, not by the SQLState.
		return ex.getErrorCode() == 1062;
	}

	@Override
	public String sortKey ( String quotedColumn, BaseType type ) {
		// DECIMAL is stored as text - text compare would order 10 before 9.
		if ( type == BaseType.DECIMAL ) {
			// The cast applies only to ordering; the stored text is unchanged.
			return "CAST(" + quotedColumn + " AS DECIMAL(65,20))";
		}
		return quotedColumn;
	}

	/**
	 * A DataSource wrapper that puts every connection into READ COMMITTED.
	 * The setting is only issued when it differs.
	 */
	private record ReadCommitted ( DataSource pool ) implements DataSource {

		@Override
		public Connection getConnection () throws SQLException {
			return prepare( pool.getConnection() );
		}

		@Override
		public Connection getConnection ( String username, String password )
				throws SQLException {
			return prepare( pool.getConnection( username, password ) );
		}

		private static Connection prepare ( Connection connection )
				throws SQLException {
			// Applied at every checkout, so a pooled connection that comes back with another level
			// is reset the next time it is handed out.
			if ( connection.getTransactionIsolation()
					!= Connection.TRANSACTION_READ_COMMITTED ) {
				connection.setTransactionIsolation(
						Connection.TRANSACTION_READ_COMMITTED );
			}
			return connection;
		}

		@Override public PrintWriter getLogWriter () throws SQLException {
			return pool.getLogWriter();
		}

		@Override public void setLogWriter ( PrintWriter out ) throws SQLException {
			pool.setLogWriter( out );
		}

		@Override public void setLoginTimeout ( int seconds ) throws SQLException {
			pool.setLoginTimeout( seconds );
		}

		@Override public int getLoginTimeout () throws SQLException {
			return pool.getLoginTimeout();
		}

		@Override public Logger getParentLogger ()
				throws SQLFeatureNotSupportedException {
			return pool.getParentLogger();
		}

		@Override public <T> T unwrap ( Class<T> type ) throws SQLException {
			// unwrap first answers with the wrapped DataSource itself, such as the
			// MariaDbPoolDataSource, and only then asks it.
			return type.isInstance( pool ) ? type.cast( pool ) : pool.unwrap( type );
		}

		@Override public boolean isWrapperFor ( Class<?> type ) throws SQLException {
			return type.isInstance( pool ) || pool.isWrapperFor( type );
		}
	}

}
