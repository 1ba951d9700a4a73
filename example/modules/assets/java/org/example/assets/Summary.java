/*
 * The app action Summary: a page with the number of assets and locations.
 */
package org.example.assets;

import com.cyteto.bsm2.script.Action;
import com.cyteto.bsm2.script.ActionContext;
import com.cyteto.bsm2.script.ActionResult;
import com.cyteto.bsm2.script.Documents;

/** The app action Summary of the module assets. */
public final class Summary implements Action {

    @Override
    public ActionResult run( ActionContext context ) {
        Documents documents = context.script().documents();
        int assets = documents.list( documents.template( "Asset" ) ).size();
        int locations = documents.list( documents.template( "Location" ) ).size();
        return ActionResult.page( "Summary", assets + " assets at " + locations + " locations" );
    }
}
