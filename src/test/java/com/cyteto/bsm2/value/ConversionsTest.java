/*
 * The rules of value texts that storage, history, files and the API rest on: every base type's
 * canonical text parses back to an equal value, the empty text is the typed null, and text that is
 * no value of the type is rejected with a readable message.
 */
package com.cyteto.bsm2.value;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Each test calls Conversions.parse with a BaseType and a text and compares the result by equality
 * or by its canonical text.
 */
class ConversionsTest {

    @Test
    void canonicalTextParsesBackToTheSameValue() {
        // One value of each of seven base types. The string contains a colon and a space, and the
        // datetime has milliseconds, so the canonical text has to keep both intact.
        List<ScalarValue> values = List.of( StringValue.of( "a: b" ), new IntegerValue( -42L ),
            new DecimalValue( new BigDecimal( "1234.5" ) ), BooleanValue.TRUE,
            new DateValue( LocalDate.of( 2026, 12, 31 ) ),
            DateTimeValue.of( Instant.parse( "2026-12-31T08:15:00.250Z" ) ),
            LinkValue.of( "Asset", "nb:16" ) );
        for( ScalarValue value : values ) {
            // The parse result must equal the original value, not just print the same way.
            assertEquals( value, Conversions.parse( value.baseType(), value.canonical() ) );
        }
    }

    @Test
    void decimalsCompareWithoutTrailingZerosAndNeverUseExponents() {
        // 1.50E+3 is 1500. The canonical text drops the exponent and the trailing zeros, so
        // 1500.00 parses to an equal value.
        ScalarValue value = Conversions.parse( BaseType.DECIMAL, "1.50E+3" );
        assertEquals( "1500", value.canonical() );
        assertEquals( Conversions.parse( BaseType.DECIMAL, "1500.00" ), value );
    }

    @Test
    void emptyTextIsTheTypedNull() {
        // Loops over every BaseType, so a new base type must also parse the empty text to its
        // typed null.
        for( BaseType type : BaseType.values() ) {
            ScalarValue value = Conversions.parse( type, "" );
            assertTrue( value.isNull() );
            assertEquals( Value.nullOf( type ), value );
            assertEquals( "", value.canonical() );
        }
        // An empty list counts as null as well.
        assertTrue( ListValue.empty( BaseType.STRING ).isNull() );
    }

    @Test
    void dateTimeWithOffsetIsTheSameInstant() {
        // 08:15 at +01:00 is 07:15 UTC, so both texts give the same instant.
        assertEquals( Conversions.parse( BaseType.DATETIME, "2026-12-31T07:15:00Z" ),
            Conversions.parse( BaseType.DATETIME, "2026-12-31T08:15:00+01:00" ) );
    }

    @Test
    void malformedTextIsRejectedWithAReadableMessage() {
        // The message quotes the rejected text. The cases below reject a comma as the decimal
        // mark, February 30, a date without a time for DATETIME, "yes" for BOOLEAN, and a bare
        // number for LINK.
        assertEquals( "\"12x\" is not a whole number", assertThrows( ValueFormatException.class,
            () -> Conversions.parse( BaseType.INTEGER, "12x" ) ).getMessage() );
        assertThrows( ValueFormatException.class, () -> Conversions.parse( BaseType.DECIMAL, "1,5" ) );
        assertThrows( ValueFormatException.class, () -> Conversions.parse( BaseType.DATE, "2026-02-30" ) );
        assertThrows( ValueFormatException.class, () -> Conversions.parse( BaseType.DATETIME, "2026-12-31" ) );
        assertThrows( ValueFormatException.class, () -> Conversions.parse( BaseType.BOOLEAN, "yes" ) );
        assertThrows( ValueFormatException.class, () -> Conversions.parse( BaseType.LINK, "42" ) );
    }

    @Test
    void templateNamesMapToTypesAndKinds() {
        // Template names are lowercase. A choice applies to strings but not to dates.
        assertEquals( BaseType.DATETIME, BaseType.ofTemplateName( "datetime" ) );
        assertTrue( Kind.ofTemplateName( "choice" ).appliesTo( BaseType.STRING ) );
        assertTrue( !Kind.CHOICE.appliesTo( BaseType.DATE ) );
    }
}
