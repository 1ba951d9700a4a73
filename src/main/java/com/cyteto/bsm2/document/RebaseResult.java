/*
 * Models the three outcomes of rebasing an update: a rebased update ready to apply, nothing left
 * to apply, or conflicts with the stored values. Being sealed, it lets callers switch over all
 * cases.
 */
package com.cyteto.bsm2.document;

import java.util.List;

/**
 * How {@link ChangeSet.Update#rebaseOnto(Document)} fits an update on the current state.
 */
public sealed interface RebaseResult {


    /**
     * Applies, {@link #update} carries the current state as its base.
     */
    record Rebased( ChangeSet.Update update ) implements RebaseResult {
    }


    /**
     * Nothing left to apply: the current state already equals the update's result.
     */
    record AlreadyApplied( Document current ) implements RebaseResult {
    }


    /**
     * The current state holds other values for fields that the update also set.
     */
    record Conflicted( Document current, List<FieldConflict> conflicts )
        implements RebaseResult {

        public Conflicted {
            // The conflict list is copied and made unmodifiable.
            conflicts = List.copyOf( conflicts );
        }

    }

}
