/*
 * Lists the names an action declares it changes, updates, creates, deletes or writes series for,
 * each held as an immutable copy.
 */
package com.cyteto.bsm2.template;

import java.util.List;

public record Effects(
    List< String > changes,
    List< String > updates,
    List< String > creates,
    List< String > deletes,
    List< String > series ) {

  /**
   * Each list goes through List.copyOf, so none may be null or contain null elements.
   */
  public Effects {
    changes = List.copyOf( changes );
    updates = List.copyOf( updates );
    creates = List.copyOf( creates );
    deletes = List.copyOf( deletes );
    series = List.copyOf( series );
  }

	public Effects( List< String > changes, List< String > updates, List< String > creates,
			List< String > deletes ) {
		// Series defaults to an empty list.
		this( changes, updates, creates, deletes, List.of() );
	}

  public static final Effects NOTHING = new Effects(
      List.of(), List.of(), List.of(), List.of(), List.of() );

  /**
   * True only when all five lists are empty, as for NOTHING.
   */
  public boolean nothing() {
    return changes.isEmpty() && updates.isEmpty() && creates.isEmpty()
        && deletes.isEmpty() && series.isEmpty();
  }

}
