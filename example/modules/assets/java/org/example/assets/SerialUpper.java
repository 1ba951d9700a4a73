/*
 * Asset.Serial on change: serial numbers are kept in upper case, however they are typed.
 */
package org.example.assets;

import com.cyteto.bsm2.document.Document;
import com.cyteto.bsm2.script.ChangeContext;
import com.cyteto.bsm2.script.OnChange;

import java.util.Locale;

/** The onChange script of Asset.Serial. */
public final class SerialUpper implements OnChange {

    @Override
    public Document apply( ChangeContext context ) {
        String serial = context.after().string( "Serial" ).value();
        return serial == null ? context.after()
            : context.after().with( "Serial", serial.toUpperCase( Locale.ROOT ) );
    }
}
