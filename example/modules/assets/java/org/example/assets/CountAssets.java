/*
 * Asset.Count: how many assets there are, and the list of them as a csv download.
 */
package org.example.assets;

import com.cyteto.bsm2.document.ChangeSet;
import com.cyteto.bsm2.document.Document;
import com.cyteto.bsm2.script.Action;
import com.cyteto.bsm2.script.ActionContext;
import com.cyteto.bsm2.script.ActionResult;
import com.cyteto.bsm2.script.Documents;

import java.util.List;
import java.util.Optional;

/** The template action Asset.Count. */
public final class CountAssets implements Action {

    /**
     * Lists every Asset document and writes one CSV line per asset, after a header line. It
     * returns the asset count as the message and the CSV text as a download named assets.csv.
     */
    @Override
    public ActionResult run( ActionContext context ) {
        Documents documents = context.script().documents();
        List<Document> assets = documents.list( documents.template( "Asset" ) );
        StringBuilder csv = new StringBuilder( "Name,Status\n" );
        // Each asset adds one Name,Status line, in the order the list gives. Two assets therefore
        // give three lines in all and the message "2 assets".
        assets.forEach( a -> csv.append( a.string( "Name" ).value() ).append( ',' )
            .append( a.string( "Status" ).value() ).append( '\n' ) );
        // The change set is built empty, so running the action changes no document.
        return new ActionResult( ChangeSet.builder().build(),
            Optional.of( assets.size() + " assets" ),
            Optional.of( new ActionResult.Download( "assets.csv", "text/csv", csv.toString() ) ) );
    }
}
