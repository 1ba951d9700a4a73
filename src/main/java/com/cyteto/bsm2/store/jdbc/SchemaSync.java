/*
 * Brings the database schema up to date with the templates by reading JDBC metadata and running
 * only CREATE TABLE, ALTER TABLE ADD COLUMN and CREATE INDEX. sync walks the templates, skipping
 * forms and sources, and syncs each main table with its value tables, then its history table and
 * series tables. For each table it builds the column list, syncTable creates or extends the table,
 * the types map is refreshed from that list, and index adds any missing indexes using those types.
 * Every statement that runs is recorded and returned.
 */
package com.cyteto.bsm2.store.jdbc;

import com.cyteto.bsm2.store.StoreException;
import com.cyteto.bsm2.template.FieldDef;
import com.cyteto.bsm2.template.SeriesDef;
import com.cyteto.bsm2.template.Template;
import com.cyteto.bsm2.template.Templates;
import com.cyteto.bsm2.value.BaseType;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Creates and extends all tables of all templates - idempotently. It only
 * adds: new fields become new columns, removed fields and templates remain
 * untouched.
 */
final class SchemaSync {

	/**
	 * One connection serves the metadata reads and the DDL; no commit is issued here.
	 */
	private final Connection connection;

	private final Dialect dialect;

	/**
	 * Every DDL statement that succeeded, in order; sync returns an unmodifiable copy of it.
	 */
	private final List<String> executed = new ArrayList<> ();

	private SchemaSync ( Connection connection, Dialect dialect ) {
		this.connection = connection;
		this.dialect = dialect;
	}

	static List<String> sync ( Connection connection, Dialect dialect,
			Templates templates ) throws SQLException {
		SchemaSync sync = new SchemaSync( connection, dialect );
		for ( Template template : templates.all() ) {
			// Forms and source templates get no tables at all.
			if ( template.form() || template.isSource() ) {
				continue;
			}
			sync.syncTemplate( template );
			if ( template.history() ) {
				sync.syncHistory( template );
			}
			for ( SeriesDef series : template.series() ) {
				sync.syncSeries( template, series );
			}
		}
		return List.copyOf( sync.executed );
	}

	private void syncTemplate ( Template template ) throws SQLException {
		String table = Layout.table( template );
		List<String[]> columns = new ArrayList<> ();
		// These first columns are system columns: any existing table must already have all of
		// them, or syncTable refuses it.
		columns.add( new String[] { Layout.ID, dialect.idType() + " NOT NULL PRIMARY KEY" } );
		columns.add( new String[] { Layout.TENANT, dialect.idType() + " NOT NULL" } );
		columns.add( new String[] { Layout.VERSION, dialect.integerType() + " NOT NULL" } );
		columns.add( new String[] { Layout.CHANGED_BY, dialect.textType() + " NOT NULL" } );
		columns.add( new String[] { Layout.CHANGED_AT,
				dialect.columnType( BaseType.DATETIME ) + " NOT NULL" } );
		columns.add( new String[] { Layout.CHANGE_SET, dialect.idType() + " NOT NULL" } );
		// All columns above are system columns.
		int system = columns.size();
		// Child templates have two more system columns, parent_id and pos, which are counted into
		// system.
		if ( template.isChild() ) {
			columns.add( new String[] { Layout.PARENT_ID, dialect.idType() + " NOT NULL" } );
			columns.add( new String[] { Layout.POS, dialect.integerType() + " NOT NULL" } );
			system += 2;
		}
		for ( FieldDef field : template.fields() ) {
			if ( !Layout.inMainTable( field ) ) continue;
			String column = Layout.column( field );
			// A multiple field stored as JSON is a single unbounded text column.
			if ( field.many() ) {
				columns.add( new String[] { column, dialect.textType() } );
				continue;
			}
			// Unique fields get the dialect's unique type, a bounded VARCHAR for STRING on MySQL,
			// so the unique index covers the whole column.
			columns.add( new String[] {
					column,
					field.unique()
							? dialect.uniqueColumnType( field.baseType(), field.maxLength() )
							: dialect.columnType( field.baseType() ) } );
			// A polymorphic link also records its target template in a companion column,
			// customer__template for customer.
			if ( field.isPolymorphicLink() ) {
				columns.add( new String[] { Layout.templateColumn( column ), dialect.idType() } );
			}
		}
		syncTable( table, columns, system );
		// Must follow syncTable and come before index, which looks up column types here.
		types = types( columns );

		Set<String> indexes = indexes( table );
		// Index names are built from the table name, and index() shortens them when they are too
		// long.
		index( indexes, "ix_" + table + "_tenant", table, false, Layout.TENANT );
		if ( template.isChild() ) {
			index( indexes, "ix_" + table + "_parent", table, false,
					Layout.PARENT_ID, Layout.POS );
		}
		// A multiple field outside the main table gets a value table of its own.
		for ( FieldDef field : template.fields() ) {
			if ( field.many() ) {
				if ( !Layout.inMainTable( field ) ) {
					syncValueTable( template, field );
				}
				continue;
			}
			// The index is unique per tenant, so two tenants may hold the same value.
			if ( field.unique() ) {
				index( indexes, "ux_" + table + "_" + field.name(), table, true,
						Layout.TENANT, Layout.column( field ) );
			}
			else if ( field.isLink() ) {
				// Other link fields get a non-unique index on the link column.
				index( indexes, "ix_" + table + "_" + field.name(), table, false,
						Layout.column( field ) );
			}
		}
	}

	private void syncHistory ( Template template ) throws SQLException {
		String table = JdbcHistory.table( template );
		List<String[]> columns = JdbcHistory.columns( dialect );
		// All history columns count as system columns, so a history table missing any of them is
		// rejected.
		syncTable( table, columns, columns.size() );
		types = types( columns );
		Set<String> indexes = indexes( table );
		index( indexes, "ix_" + table + "_document", table, false,
				Layout.TENANT, "document_id", Layout.VERSION );
		index( indexes, "ix_" + table + "_changed", table, false, Layout.CHANGED_AT );
	}

	private void syncSeries ( Template template, SeriesDef series )
			throws SQLException {
		String table = JdbcSeries.table( template, series );
		List<String[]> columns = JdbcSeries.columns( dialect, series );
		// Tenant, owner and key are the system columns; missing value columns are added.
		syncTable( table, columns, 3 );
		types = types( columns );
		// The unique index makes the key an invariant: one point per key
		// per owner.
		Set<String> indexes = indexes( table );
		index( indexes, "ux_" + table + "_key", table, true,
				Layout.TENANT, Layout.OWNER_ID, JdbcSeries.KEY );
	}

	private void syncValueTable ( Template template, FieldDef field )
			throws SQLException {
		String table = Layout.valueTable( template, field );
		List<String[]> columns = new ArrayList<> ();
		columns.add( new String[] { Layout.TENANT, dialect.idType() + " NOT NULL" } );
		columns.add( new String[] { Layout.OWNER_ID, dialect.idType() + " NOT NULL" } );
		columns.add( new String[] { Layout.POS, dialect.integerType() + " NOT NULL" } );
		columns.add( new String[] { Layout.VALUE,
				dialect.columnType( field.baseType() ) + " NOT NULL" } );
		if ( field.isPolymorphicLink() ) {
			columns.add( new String[] { Layout.templateColumn( Layout.VALUE ),
					dialect.idType() + " NOT NULL" } );
		}
		// Every column of a value table counts as a system column.
		syncTable( table, columns, columns.size() );
		types = types( columns );
		// The composite key makes the position an invariant of the value
		// table, the index on the value a query path for the reverse direction.
		Set<String> indexes = indexes( table );
		// This unique index does not include tenant, unlike the unique field indexes of main
		// tables.
		index( indexes, "ux_" + table + "_owner", table, true,
				Layout.OWNER_ID, Layout.POS );
		index( indexes, "ix_" + table + "_value", table, false, Layout.VALUE );
		index( indexes, "ix_" + table + "_tenant", table, false, Layout.TENANT );
	}

	private void syncTable ( String table, List<String[]> columns, int system )
			throws SQLException {
		// Long table names are rejected, while index names are shortened instead.
		if ( table.length() > dialect.maxNameLength() ) {
			throw new StoreException( "Table name " + table + " is longer than "
					+ dialect.maxNameLength() + " characters; use shorter template or field names" );
		}
		Set<String> existing = columns( table );
		// No columns found means no table, so it is created with every column at once.
		if ( existing.isEmpty() ) {
			StringBuilder sql = new StringBuilder( "CREATE TABLE " )
					.append( dialect.quote( table ) ).append( " (" );
			for ( int i = 0; i < columns.size(); i++ ) {
				sql.append( i == 0 ? "" : ", " )
						.append( dialect.quote( columns.get( i )[0] ) ).append( ' ' )
						.append( columns.get( i )[1] );
			}
			execute( sql.append( ')' ).append( dialect.tableOptions() ).toString() );
		}
		else {
			for ( int i = 0; i < columns.size(); i++ ) {
				String[] column = columns.get( i );
				// Existing names were read lower-cased, so the comparison is lower-cased too.
				if ( !existing.contains( column[0].toLowerCase( Locale.ROOT ) ) ) {
					// A missing system column means the table was not made by this code; only user
					// columns are ever added.
					if ( i < system ) {
						throw new StoreException( "Table " + table + " has no column "
								+ column[0] + "; it was not created by bsm2" );
					}
					// An added column gets the same DDL as in CREATE TABLE, including NOT NULL.
					execute( "ALTER TABLE " + dialect.quote( table )
							+ " ADD COLUMN " + dialect.quote( column[0] ) + " " + column[1] );
				}
			}
		}
	}

	private void index ( Set<String> existing, String fullName, String table,
			boolean unique, String... columns ) throws SQLException {
		String name = shorten( fullName );
		// Compared lower-cased, like the names read by indexes().
		if ( existing.contains( name.toLowerCase( Locale.ROOT ) ) ) {
			return;
		}
		StringBuilder sql = new StringBuilder( unique
						? "CREATE UNIQUE INDEX " : "CREATE INDEX " )
				.append( dialect.quote( name ) ).append( " ON " )
				.append( dialect.quote( table ) ).append( " (" );
		for ( int i = 0; i < columns.length; i++ ) {
			String quoted = dialect.quote( columns[i] );
			// Unique indexes use whole columns, and non-unique ones let the dialect add a prefix;
			// an unknown column gets an empty type.
			String type = types.getOrDefault( columns[i], "" );
			sql.append( i == 0 ? "" : ", " )
					.append( unique ? quoted : dialect.indexColumn( quoted, type ) );
		}
		execute( sql.append( ')' ).toString() );
	}

	/** Index names must fit the limit too - composites can outgrow tables. */
	private String shorten ( String name ) {
		int max = dialect.maxNameLength();
		if ( name.length() <= max ) {
			return name;
		}
		// Keeps the name within the limit by adding an 8-hex-digit hash of the full name: with a
		// limit of 64, the result is the first 55 characters, an underscore and the hash.
		String hash = String.format( "%08x", name.hashCode() );
		return name.substring( 0, max - hash.length() - 1 ) + "_" + hash;
	}

	/**
	 * The DDL types of the table currently added to - for the prefix
	 * length decision of the indexes.
	 */
	private Map<String, String> types = Map.of();

	private static Map<String, String> types ( List<String[]> columns ) {
		Map<String, String> types = new HashMap<> ();
		for ( String[] column : columns ) {
			// Strips the constraints so only the type remains: VARCHAR(150) NOT NULL PRIMARY KEY
			// gives VARCHAR(150).
			types.put( column[0], column[1]
					.replace( " NOT NULL PRIMARY KEY", "" )
					.replace( " NOT NULL", "" ) );
		}
		return types;
	}

	/**
	 * The existing columns, lower-cased for a case-insensitive comparison.
	 */
	private Set<String> columns ( String table ) throws SQLException {
		Set<String> names = new HashSet<> ();
		try ( ResultSet rs = connection.getMetaData().getColumns(
				connection.getCatalog(), null, table, null ) ) {
			while ( rs.next() ) {
				// The table argument is a LIKE pattern where an underscore
				// matches any character - filter for the exact table.
				if ( table.equalsIgnoreCase( rs.getString( "TABLE_NAME" ) ) ) {
					names.add( rs.getString( "COLUMN_NAME" ).toLowerCase( Locale.ROOT ) );
				}
			}
		}
		return names;
	}

	private Set<String> indexes ( String table ) throws SQLException {
		Set<String> names = new HashSet<> ();
		try ( ResultSet rs = connection.getMetaData().getIndexInfo(
				connection.getCatalog(), null, table, false, false ) ) {
			while ( rs.next() ) {
				String name = rs.getString( "INDEX_NAME" );
				// Rows without an index name, such as table statistics rows, are skipped.
				if ( name != null ) {
					names.add( name.toLowerCase( Locale.ROOT ) );
				}
			}
		}
		return names;
	}

	private void execute ( String sql ) throws SQLException {
		try ( Statement statement = connection.createStatement() ) {
			statement.execute( sql );
		}
		catch ( SQLException ex ) {
			// Failures become a StoreException that carries the SQL text, and a failed statement
			// is not recorded.
			throw new StoreException( "Schema change failed: "
					+ sql + ": " + ex.getMessage(), ex );
		}
		executed.add( sql );
	}

}
