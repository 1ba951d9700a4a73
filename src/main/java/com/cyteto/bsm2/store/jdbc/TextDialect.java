/*
 * The base of the SQL flavours that keep STRING, DECIMAL, DATE and DATETIME values in text
 * columns and INTEGER and BOOLEAN values in integer columns. It binds and reads ScalarValues
 * through JDBC in that form; a LINK column holds the bare id. Date-times are written with a fixed
 * number of fraction digits, so their texts sort and compare in time order.
 */
package com.cyteto.bsm2.store.jdbc;

import com.cyteto.bsm2.value.BaseType;
import com.cyteto.bsm2.value.BooleanValue;
import com.cyteto.bsm2.value.Conversions;
import com.cyteto.bsm2.value.DateTimeValue;
import com.cyteto.bsm2.value.IntegerValue;
import com.cyteto.bsm2.value.LinkValue;
import com.cyteto.bsm2.value.ScalarValue;
import com.cyteto.bsm2.value.Value;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * A dialect whose values live in text and integer columns.
 */
public abstract class TextDialect implements Dialect {

  /** Nine fraction digits, so equal-width texts order like the instants they stand for. */
  private static final DateTimeFormatter DATETIME =
      DateTimeFormatter.ofPattern( "yyyy-MM-dd'T'HH:mm:ss.SSSSSSSSS'Z'" )
          .withZone( ZoneOffset.UTC );

  @Override
  public void bind( PreparedStatement statement, int index, ScalarValue value )
      throws SQLException {
    if( value.isNull() ) {
      boolean number = value.baseType() == BaseType.INTEGER
          || value.baseType() == BaseType.BOOLEAN;
      statement.setNull( index, number ? Types.BIGINT : Types.VARCHAR );
      return;
    }
    switch( value ) {
      case IntegerValue v -> statement.setLong( index, v.value() );
      case BooleanValue v -> statement.setLong( index, v.value() ? 1 : 0 );
      case LinkValue v -> statement.setString( index, v.id() );
      case DateTimeValue v -> statement.setString( index, DATETIME.format( v.value() ) );
      default -> statement.setString( index, value.canonical() );
    }
  }

  @Override
  public ScalarValue read( ResultSet resultSet, String column, BaseType type )
      throws SQLException {
    if( type == BaseType.INTEGER || type == BaseType.BOOLEAN ) {
      long number = resultSet.getLong( column );
      if( resultSet.wasNull() ) {
        return Value.nullOf( type );
      }
      return type == BaseType.INTEGER ? new IntegerValue( number )
          : number != 0 ? BooleanValue.TRUE : BooleanValue.FALSE;
    }
    String text = resultSet.getString( column );
    // The stored texts were written by bind, so they parse; an SQL NULL is the typed null.
    return text == null ? Value.nullOf( type ) : Conversions.parse( type, text );
  }
}
