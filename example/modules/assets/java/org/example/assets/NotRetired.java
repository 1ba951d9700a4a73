/*
 * The condition of Asset.Retire: an asset is retired once.
 */
package org.example.assets;

import com.cyteto.bsm2.script.Condition;
import com.cyteto.bsm2.script.ConditionContext;

/** True while the asset is not retired. */
public final class NotRetired implements Condition {

    @Override
    public boolean test( ConditionContext context ) {
        return !"retired".equals( context.document().string( "Status" ).value() );
    }
}
