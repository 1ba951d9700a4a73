/*
 * Currency, a script source: the currencies the JDK knows, with their number of decimal digits.
 */
package org.example.assets;

import com.cyteto.bsm2.document.Document;
import com.cyteto.bsm2.script.DocumentSource;
import com.cyteto.bsm2.script.SourceContext;
import com.cyteto.bsm2.value.IntegerValue;

import java.util.Comparator;
import java.util.Currency;
import java.util.List;

/** The script source of Currency. */
public final class Currencies implements DocumentSource {

    @Override
    public List<Document> list( SourceContext context ) {
        return Currency.getAvailableCurrencies().stream()
            .sorted( Comparator.comparing( Currency::getCurrencyCode ) )
            .map( c -> context.document().with( "Code", c.getCurrencyCode() )
                .with( "Digits", new IntegerValue( (long) c.getDefaultFractionDigits() ) ) )
            .toList();
    }
}
