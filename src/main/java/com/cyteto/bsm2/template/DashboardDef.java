/*
 * Holds the filters, row count and sort settings of a template's dashboard, and checks the row
 * count on construction.
 */
package com.cyteto.bsm2.template;

import java.util.List;

/**
 * A template's dashboard: a live list whose filters fix values. `rows` is
 * the number of entries to show (1 to 50), `sort` and `sortDescending` fix
 * the sort order.
 */
public record DashboardDef(
    List< FieldFilter > where,
    int rows,
    String sort,
    boolean sortDescending ) {

  public static final int DEFAULT_ROWS = 10;
  public static final int MAX_ROWS = 50;

	public DashboardDef( List< FieldFilter > where, int rows ) {
		// Leaves sort null and the order ascending.
		this( where, rows, null, false );
	}

  public DashboardDef {
    where = List.copyOf( where );
    // Rows outside 1 to MAX_ROWS throw: 0 and 51 fail, while 1 and 50 pass. The filter list is
    // copied first, so a null list fails before this check.
    if ( rows < 1 || rows > MAX_ROWS ) throw new IllegalArgumentException(
				"rows must be 1 to " + MAX_ROWS + ": " + rows );
  }

}
