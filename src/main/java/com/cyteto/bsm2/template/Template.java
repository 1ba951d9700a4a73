/*
 * Holds a compiled template: its fields, children views, actions, series and layout, with flags
 * and settings for history, sorting, busy indicator, external source and dashboard. Lookup methods
 * find a field, children view, action or series by exact name and return the first match.
 * deletable() derives from the config, form and source components and the module name.
 */
package com.cyteto.bsm2.template;

import com.cyteto.bsm2.source.Location;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * A compiled template.
 *
 * @param parent name of the parent template, {@code null} otherwise
 * @param parentChildren name of the parent's children definition,
 *     {@code null} if none
 * @param history whether versions are recorded
 * @param historyDays maximum age in days
 * @param sort default list order field, null = natural order
 * @param busy working indicator, null if none
 * @param source external source declaration, null for regular templates
 * @param layout detail layout
 * @param series value series over time
 * @param group group name
 */
public record Template(
    String name,
    String module,
    String caption,
    boolean config,
    boolean form,
    List< FieldDef > fields,
    List< ChildrenDef > children,
    List< ActionDef > actions,
    List< String > list,
		String parent,
		String parentChildren,
    boolean history,
    Integer historyDays,
    String sort,
    boolean sortDescending,
    BusyDef busy,
    SourceDef source,
    String icon,
		boolean navigation,
		LayoutDef layout,
		boolean search,
		List< SeriesDef > series,
    DashboardDef dashboard,
		String group,
		Location location ) {

  /** Name of the hidden field of cleared fields. */
  public static final String CLEARED_FIELDS = "ClearedFields";

  // The reserved admin group.
  public static final String ADMIN_GROUP = "admin";

	/**
	 * Only name and module are null-checked. list, fields, children and actions must be non-null
	 * lists, while series may be null and becomes empty. Because list is copied before the name
	 * check, a null list throws first.
	 */
	public Template {
		list = List.copyOf( list );
		Objects.requireNonNull( name, "name" );
		Objects.requireNonNull( module, "module" );
    fields = List.copyOf( fields );
    children = List.copyOf( children );
    actions = List.copyOf( actions );
    series = series == null ? List.of() : List.copyOf( series );
  }

  public Optional< SeriesDef > series( String seriesName ) {
    return series.stream()
        .filter( s -> s.name().equals( seriesName ) ).findFirst();
  }

  /**
   * A non-null source declaration marks an external template.
   */
  public boolean isSource() { return source != null; }

  public Optional< FieldDef > field( String fieldName ) {
    return fields.stream().filter( f -> f.name().equals( fieldName ) ).findFirst();
  }

  /**
   * Throws IllegalArgumentException naming the template and the field when the field is absent.
   */
  public FieldDef requireField( String fieldName ) {
    return field( fieldName )
        .orElseThrow( () -> new IllegalArgumentException(
            "Template " + name + " has no field " + fieldName ) );
  }

  public Optional< ChildrenDef > childrenDef( String childrenName ) {
    return children.stream().filter( c -> c.name().equals( childrenName ) ).findFirst();
  }

  public Optional< ActionDef > action( String actionName ) {
    return actions.stream().filter( a -> a.name().equals( actionName ) ).findFirst();
  }

  /** Config, form, source and system-module templates cannot be deleted. */
  public boolean deletable() {
    // A template in module "system" is never deletable. A template in any other module is
    // deletable when it is neither config nor form and has no source.
    return !config && !form && !isSource() && !"system".equals( module );
  }

  /** Whether this template has a parent template. */
  public boolean isChild() { return parent != null; }

}
