/*
 * Describes one field of a template as an immutable record: its type, cardinality, storage,
 * validation flags, default, choices, link targets and display hints. It also holds an optional
 * computed source and bar decorator. Small helpers answer whether the field is a link, polymorphic
 * or computed, and look up a choice by value.
 */
package com.cyteto.bsm2.template;

import com.cyteto.bsm2.source.Location;
import com.cyteto.bsm2.value.BaseType;
import com.cyteto.bsm2.value.Kind;
import com.cyteto.bsm2.value.ScalarValue;
import com.cyteto.bsm2.value.Value;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * One field of a template.
 *
 * @param baseType base type of the field
 * @param kind null for simple fields
 * @param many whether the field is a list of values
 * @param storage how the field is stored
 * @param required whether the field must be set
 * @param readOnly whether the field is read-only
 * @param defaultValue the default value; without one, the typed null of the
 *     base type
 * @param choices the allowed values of `@choice` fields
 * @param targets link target templates
 * @param maxLength maximum length
 * @param caption field caption
 * @param hint form hint text
 * @param onChange script name to run after the field changes
 * @param computed source expression of a computed field, null otherwise
 * @param history whether the field participates in change history
 * @param bar `@bar` decorator - see BarDef
 */
public record FieldDef(
    String name,
    BaseType baseType,
    Kind kind,
    boolean many,
    Storage storage,
    boolean required,
    boolean readOnly,
    boolean unique,
    ScalarValue defaultValue,
    List< Choice > choices,
    List< String > targets,
    Integer maxLength,
    String caption,
    String hint,
    String onChange,
    String computed,
    boolean history,
    BarDef bar,
    Location location ) {

  /**
   * Only name and baseType are mandatory. Kind, caption, hint, onChange, computed, bar, maxLength
   * and location may be null.
   */
  public FieldDef {
    Objects.requireNonNull( name, "name" );
    Objects.requireNonNull( baseType, "baseType" );
    // A missing default becomes the typed null of the base type, so defaultValue is never null
    // after construction.
    if ( defaultValue == null ) defaultValue = Value.nullOf( baseType );
    // choices and targets must be non-null lists without null elements.
    choices = List.copyOf( choices );
    targets = List.copyOf( targets );
  }

  public boolean isLink() { return baseType == BaseType.LINK; }

  /**
   * Two or more targets make a link polymorphic. Only the count is checked, not the base type.
   */
  public boolean isPolymorphicLink() { return targets.size() > 1; }

  /**
   * Returns the first choice whose value is equal; empty when none matches or there are no
   * choices.
   */
  public Optional< Choice > choice( String value ) {
    return choices.stream().filter( c -> c.value().equals( value ) ).findFirst();
  }

  public boolean isComputed() { return computed != null; }

}
