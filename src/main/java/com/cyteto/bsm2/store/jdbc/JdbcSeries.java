/*
 * Maps one series of a template to a table of its own and moves points in and out of it over JDBC.
 * The column list from columns is shared: the insert in write binds in that same order (tenant,
 * owner, key, then the series values), and point reads the values back by name. A write first
 * deletes the rows it replaces and then batch-inserts, so whether both steps commit together
 * depends on the caller's connection. Reads filter by tenant and owner, add optional key bounds
 * checked against the key type, and order by key; last keeps only the top row of the descending
 * order.
 */
package com.cyteto.bsm2.store.jdbc;

import com.cyteto.bsm2.document.SeriesPoint;
import com.cyteto.bsm2.document.SeriesWrite;
import com.cyteto.bsm2.store.SeriesQuery;
import com.cyteto.bsm2.template.SeriesDef;
import com.cyteto.bsm2.template.Template;
import com.cyteto.bsm2.value.ScalarValue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Reads and writes one series - the points of all owners of one template,
 * in a table of their own, keyed by (tenant, owner_id, point_key).
 */
final class JdbcSeries {

	/**
	 * Column name of the point key, also used by SchemaSync for the unique index on tenant, owner
	 * and key.
	 */
	static final String KEY = "point_key";

	/**
	 * Rows per executeBatch call in write and owner ids per IN list in delete; 1,200 points are
	 * sent as batches of 500, 500 and 200.
	 */
	private static final int BATCH = 500;

	private final Dialect dialect;

	JdbcSeries ( Dialect dialect ) {
		this.dialect = dialect;
	}

	/**
	 * Unquoted name: template orders with series prices gives series__orders__prices. Callers
	 * quote it through the dialect, and SchemaSync checks its length.
	 */
	static String table ( Template template, SeriesDef series ) {
		return "series__" + template.name() + "__" + series.name();
	}

	/**
	 * The columns of a series table: the ownership columns, the key and the
	 * values.
	 */
	static List<String[]> columns ( Dialect dialect, SeriesDef series ) {
		// This order is the bind order of the insert in write: positions 1 to 3 are tenant, owner
		// and key, and the values follow from 4. Value columns stay nullable, so a point may leave
		// values out.
		List<String[]> columns = new ArrayList<> ();
		columns.add( new String[] { "tenant", dialect.idType() + " NOT NULL" } );
		columns.add( new String[] { "owner_id", dialect.idType() + " NOT NULL" } );
		columns.add( new String[] { KEY,
				dialect.columnType( series.key() ) + " NOT NULL" } );
		for ( SeriesDef.Value value : series.values() ) {
			columns.add( new String[] {
					value.name(), dialect.columnType( value.type() ) } );
			}
		return columns;
	}

	/**
	 * Writes the points of one owner: REPLACE deletes all points of the owner
	 * first, the other modes replace the rows of the written keys.
	 */
	void write ( Connection connection, SeriesWrite write ) throws SQLException {
		Template template = write.owner().template();
		SeriesDef def = write.def();
		String table = dialect.quote( table( template, def ) );
		String tenant = write.owner().tenant();
		String id = write.owner().id();
		// REPLACE clears the owner's whole series even when no points are given, so an empty
		// REPLACE empties it.
		if ( write.mode() == SeriesWrite.Mode.REPLACE ) {
			delete( connection, template, def, tenant, List.of( id ) );
		}
		else if ( !write.points().isEmpty() ) {
			// The other modes delete only the keys being written, one batched parameter set per
			// point, so the insert below does not collide with the unique index on tenant, owner
			// and key.
			String sql = "DELETE FROM " + table
					+ " WHERE " + dialect.quote( "tenant" ) + " = ?"
					+ " AND " + dialect.quote( "owner_id" ) + " = ?"
					+ " AND " + dialect.quote( KEY ) + " = ?";
			try ( PreparedStatement statement = connection.prepareStatement( sql ) ) {
				int pending = 0;
				for ( SeriesPoint point : write.points() ) {
					statement.setString( 1, tenant );
					statement.setString( 2, id );
					dialect.bind( statement, 3, point.key() );
					statement.addBatch();
					if ( ++pending == BATCH ) {
						statement.executeBatch();
						pending = 0;
					}
				}
				if ( pending > 0 ) {
					statement.executeBatch();
				}
			}
		}
		// Nothing to insert; for REPLACE the delete above has already run.
		if ( write.points().isEmpty() ) {
			return;
		}
		List<String> columns = columns( dialect, def ).stream()
				.map( c -> dialect.quote( c[0] ) ).toList();
		// One placeholder per column: a series with two values has five columns and gets five
		// placeholders.
		String sql = "INSERT INTO " + table + " ("
				+ String.join( ", ", columns )
				+ ") VALUES (" + "?, ".repeat( columns.size() - 1 ) + "?)";
		try ( PreparedStatement statement = connection.prepareStatement( sql ) ) {
			int pending = 0;
			for ( SeriesPoint point : write.points() ) {
				statement.setString( 1, tenant );
				statement.setString( 2, id );
				dialect.bind( statement, 3, point.key() );
				// Value parameters start after tenant, owner and key and follow def.values(), the
				// same order columns() uses.
				int index = 4;
				for ( SeriesDef.Value value : def.values() ) {
					dialect.bind( statement, index++, point.get( value ) );
				}
				statement.addBatch();
				if ( ++pending == BATCH ) {
					statement.executeBatch();
					pending = 0;
				}
			}
			if ( pending > 0 ) {
				statement.executeBatch();
			}
		}
	}

	/**
	 * Deletes all points of the given owners.
	 */
	void delete ( Connection connection, Template template, SeriesDef def,
			String tenant, List<String> ids ) throws SQLException {
		// Owners are deleted in chunks of BATCH ids, each chunk with its own statement and a
		// matching IN list, so 1,200 ids give three statements. An empty list runs no statement.
		for ( int from = 0; from < ids.size(); from += BATCH ) {
			List<String> batch = ids.subList( from,
					Math.min( from + BATCH, ids.size() ) );
			String sql = "DELETE FROM " + dialect.quote( table( template, def ) )
					+ " WHERE " + dialect.quote( "tenant" ) + " = ?"
					+ " AND " + dialect.quote( "owner_id" ) + " IN ("
					+ "?, ".repeat( batch.size() - 1 ) + "?)";
			try ( PreparedStatement statement = connection.prepareStatement( sql ) ) {
				statement.setString( 1, tenant );
				for ( int i = 0; i < batch.size(); i++ ) {
					statement.setString( i + 2, batch.get( i ) );
				}
				statement.executeUpdate();
			}
		}
	}

	/**
	 * Reads the points of one owner ordered by key, filtered to the range of
	 * the query and thinned by it on the way out.
	 */
	List<SeriesPoint> read ( Connection connection, String tenant,
			Template template, SeriesDef def, String ownerId, SeriesQuery query )
			throws SQLException {
		// Parameters 1 and 2 are tenant and owner; the optional bounds follow from 3 in the order
		// they are appended.
		StringBuilder sql = new StringBuilder( "SELECT * FROM " )
				.append( dialect.quote( table( template, def ) ) )
				.append( " WHERE " ).append ( dialect.quote( "tenant" ) )
				.append( " = ? AND " ).append( dialect.quote( "owner_id" ) )
				.append( " = ?" );
		List<ScalarValue> bounds = new ArrayList<> ();
		// Both bounds are inclusive. key() rejects a bound of the wrong type while the SQL is
		// still being built, before any statement is prepared.
		query.from().ifPresent( from -> {
			sql.append( " AND " ).append( dialect.quote( KEY ) ).append( " >= ?" );
			bounds.add( key( def, from ) );
		} );
		query.to().ifPresent( to -> {
			sql.append( " AND " ).append( dialect.quote( KEY ) ).append( " <= ?" );
			bounds.add( key( def, to ) );
		} );
		sql.append( " ORDER BY " ).append( dialect.quote( KEY ) );
		List<SeriesPoint> points = new ArrayList<> ();
		try ( PreparedStatement statement = connection.prepareStatement( sql.toString() ) ) {
			statement.setString( 1, tenant );
			statement.setString( 2, ownerId );
			for ( int i = 0; i < bounds.size(); i++ ) {
				dialect.bind( statement, i + 3, bounds.get( i ) );
			}
			try ( ResultSet rs = statement.executeQuery() ) {
				while ( rs.next() ) {
					points.add( point( rs, def ) );
				}
			}
		}
		// Thinning happens in memory, after every row in the range has been read.
		return query.thin( points );
	}

	/**
	 * Finds the last point of one owner, optionally at or before a key. One
	 * query with a limit, never the full history.
	 */
	Optional<SeriesPoint> last ( Connection connection, String tenant,
			Template template, SeriesDef def, String ownerId,
			Optional<ScalarValue> onOrBefore ) throws SQLException {
		String sql = "SELECT * FROM " + dialect.quote( table( template, def ) )
				+ " WHERE " + dialect.quote( "tenant" ) + " = ?"
				+ " AND " + dialect.quote( "owner_id" ) + " = ?"
				+ ( onOrBefore.isPresent() ? " AND " + dialect.quote( KEY ) + " <= ?" : "" )
				+ " ORDER BY " + dialect.quote( KEY ) + " DESC";
		try ( PreparedStatement statement = connection.prepareStatement( sql ) ) {
			statement.setString( 1, tenant );
			statement.setString( 2, ownerId );
			if ( onOrBefore.isPresent() ) {
				dialect.bind( statement, 3, key( def, onOrBefore.get() ) );
			}
			// Only the first row of the descending order is fetched: the newest key, at or below
			// the bound if one is given.
			statement.setMaxRows( 1 );
			try ( ResultSet rs = statement.executeQuery() ) {
				return rs.next() ? Optional.of( point( rs, def ) ) : Optional.empty();
			}
		}
	}

	/**
	 * Null values are left out of the map, so a point read back carries only the values that are
	 * stored.
	 */
	private SeriesPoint point ( ResultSet rs, SeriesDef def ) throws SQLException {
		ScalarValue key = dialect.read( rs, KEY, def.key() );
		Map<String, ScalarValue> values = new LinkedHashMap<> ();
		for ( SeriesDef.Value value : def.values() ) {
			ScalarValue v = dialect.read( rs, value.name(), value.type() );
			if ( !v.isNull() ) {
				values.put( value.name(), v );
			}
		}
		return new SeriesPoint( key, values );
	}

	/**
	 * Checks that a bound has the key type of the series.
	 */
	private static ScalarValue key ( SeriesDef def, ScalarValue bound ) {
		// This is only a type check; the bound is returned as given.
		if ( bound.baseType() != def.key() ) {
			throw new IllegalArgumentException( "Series "
					+ def.name() + " has " + def.key().templateName() + " keys, not "
					+ bound.baseType().templateName() );
		}
		return bound;
	}

}
