/*
 * Asset.Total: the price times the quantity, empty while either is empty.
 */
package org.example.assets;

import com.cyteto.bsm2.script.ComputedField;
import com.cyteto.bsm2.script.FieldContext;
import com.cyteto.bsm2.value.DecimalValue;
import com.cyteto.bsm2.value.Value;

import java.math.BigDecimal;

/** The computed field Asset.Total. */
public final class Total implements ComputedField {

    @Override
    public Value compute( FieldContext context ) {
        DecimalValue price = context.document().decimal( "Price" );
        Long quantity = context.document().integer( "Quantity" ).value();
        if( price.isNull() || quantity == null ) { return DecimalValue.NULL; }
        return new DecimalValue( price.value().multiply( BigDecimal.valueOf( quantity ) ) );
    }
}
