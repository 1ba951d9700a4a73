/*
 * Location.Stocktake, a timed action: counts the assets at each location and adds the count to
 * the location's Stock series.
 */
package org.example.assets;

import com.cyteto.bsm2.document.ChangeSet;
import com.cyteto.bsm2.document.Document;
import com.cyteto.bsm2.document.SeriesPoint;
import com.cyteto.bsm2.script.Action;
import com.cyteto.bsm2.script.ActionContext;
import com.cyteto.bsm2.script.ActionResult;
import com.cyteto.bsm2.script.Documents;
import com.cyteto.bsm2.value.DateTimeValue;
import com.cyteto.bsm2.value.IntegerValue;

import java.util.List;
import java.util.Map;

/** The timed template action Location.Stocktake. */
public final class Stocktake implements Action {

    /**
     * For each Location, counts the Asset documents whose Location link holds that location's id,
     * and adds the count as one point to the location's Stock series.
     */
    @Override
    public ActionResult run( ActionContext context ) {
        Documents documents = context.script().documents();
        // The assets are listed once, before the loop, and every location filters that same list.
        List<Document> assets = documents.list( documents.template( "Asset" ) );
        // One instant is taken for the whole run, so every location's point from this run has the
        // same time.
        DateTimeValue now = DateTimeValue.of( context.script().clock().instant() );
        ChangeSet.Builder changes = ChangeSet.builder();
        for( Document location : documents.list( documents.template( "Location" ) ) ) {
            // A location that no asset links to still gets a point, with a count of 0.
            long count = assets.stream()
                .filter( a -> location.id().equals( a.link( "Location" ).id() ) ).count();
            changes.mergeSeries( location, "Stock", List.of( SeriesPoint.of( now,
                Map.of( "Assets", new IntegerValue( count ) ) ) ) );
        }
        // All the series changes go out together in this one change set.
        return ActionResult.of( changes.build() );
    }
}
