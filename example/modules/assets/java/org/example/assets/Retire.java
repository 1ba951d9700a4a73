/*
 * Asset.Retire: sets the status to retired and keeps the reason from the input form as the note.
 */
package org.example.assets;

import com.cyteto.bsm2.document.ChangeSet;
import com.cyteto.bsm2.document.Document;
import com.cyteto.bsm2.script.Action;
import com.cyteto.bsm2.script.ActionContext;
import com.cyteto.bsm2.script.ActionResult;

/** The document action Asset.Retire, with the input form RetireForm. */
public final class Retire implements Action {

    @Override
    public ActionResult run( ActionContext context ) {
        Document asset = context.document();
        String reason = context.inputs().orElseThrow().string( "Reason" ).value();
        Document retired = asset.with( "Status", "retired" ).with( "Note", reason );
        return ActionResult.of( ChangeSet.builder().update( asset, retired ).build(),
            context.script().translator().text( "Asset.status.retired",
                asset.string( "Name" ).value() ) );
    }
}
