/*
 * Holds the fixed column names and the naming rules for template tables, value tables and the
 * companion columns of links, which SchemaSync uses to build the schema.
 */
package com.cyteto.bsm2.store.jdbc;

import com.cyteto.bsm2.template.FieldDef;
import com.cyteto.bsm2.template.Storage;
import com.cyteto.bsm2.template.Template;

/**
 * The naming of the tables and columns the store uses.
 */
final class Layout {

	static final String ID = "id";

	static final String TENANT = "tenant";

	static final String VERSION = "version";

	static final String CHANGED_BY = "changed_by";

	static final String CHANGED_AT = "changed_at";

	static final String CHANGE_SET = "change_set";

	static final String PARENT_ID = "parent_id";

	static final String POS = "pos";

	static final String OWNER_ID = "owner_id";

	/**
	 * Column of a value table that holds one element of a multiple field.
	 */
	static final String VALUE = "value";

	/** The companion column of a polymorphic link. */
	private static final String TEMPLATE_SUFFIX = "__template";



	private Layout () {
	}

	static String table ( Template template ) {
		return template.name();
	}

	/**
	 * Whether a field lives inside the template's table: single fields and
	 * multiple fields stored as JSON.
	 */
	static boolean inMainTable ( FieldDef field ) {
		// A multiple field with any storage other than JSON goes to its own table, named by
		// valueTable.
		return !field.many() || field.storage() == Storage.JSON;
	}

	/**
	 * The column of a field in the template's table - the name itself.
	 */
	static String column ( FieldDef field ) {
		return field.name();
	}

	/**
	 * A polymorphic link column customer gets the companion column customer__template.
	 */
	static String templateColumn ( String column ) {
		return column + TEMPLATE_SUFFIX;
	}

	/**
	 * The value table of a multiple field outside the template's table.
	 */
	static String valueTable ( Template template, FieldDef field ) {
		// Template orders with field tags gives orders__tags.
		return template.name() + "__" + field.name();
	}

}
