/*
 * Turns text into typed values. It reads the canonical texts that ScalarValue writes, so values
 * survive storage, history, files and the API unchanged. The empty text is the null value of
 * every type.
 */
package com.cyteto.bsm2.value;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;

/**
 * Parsing of value texts.
 */
public final class Conversions {

    private Conversions() {
    }

    /**
     * The value of the type that the text stands for.
     *
     * @throws ValueFormatException when the text is no value of the type
     */
    public static ScalarValue parse( BaseType type, String text ) {
        if( text.isEmpty() ) {
            return Value.nullOf( type );
        }
        try {
            return switch( type ) {
                case STRING -> StringValue.of( text );
                case INTEGER -> new IntegerValue( Long.parseLong( text ) );
                case DECIMAL -> new DecimalValue( new BigDecimal( text ) );
                case BOOLEAN -> bool( text );
                case DATE -> new DateValue( LocalDate.parse( text ) );
                case DATETIME -> DateTimeValue.of( instant( text ) );
                case LINK -> link( text );
            };
        } catch( NumberFormatException | DateTimeParseException ex ) {
            throw invalid( type, text );
        }
    }

    private static BooleanValue bool( String text ) {
        return switch( text ) {
            case "true" -> BooleanValue.TRUE;
            case "false" -> BooleanValue.FALSE;
            default -> throw invalid( BaseType.BOOLEAN, text );
        };
    }

    /** The canonical UTC form, or an ISO date-time with an offset such as a browser may send. */
    private static Instant instant( String text ) {
        try {
            return Instant.parse( text );
        } catch( DateTimeParseException ex ) {
            return OffsetDateTime.parse( text ).toInstant();
        }
    }

    /** Template:id, split at the first colon; both parts must be there. */
    private static LinkValue link( String text ) {
        int colon = text.indexOf( ':' );
        if( colon < 1 || colon == text.length() - 1 ) {
            throw new ValueFormatException( "\"" + text + "\" is no link; write Template:id" );
        }
        return LinkValue.of( text.substring( 0, colon ), text.substring( colon + 1 ) );
    }

    private static ValueFormatException invalid( BaseType type, String text ) {
        String expected = switch( type ) {
            case INTEGER -> "a whole number";
            case DECIMAL -> "a number such as 12.5";
            case BOOLEAN -> "true or false";
            case DATE -> "a date such as 2026-12-31";
            case DATETIME -> "a date and time such as 2026-12-31T08:15:00Z";
            default -> "a " + type.templateName();
        };
        return new ValueFormatException( "\"" + text + "\" is not " + expected );
    }
}
