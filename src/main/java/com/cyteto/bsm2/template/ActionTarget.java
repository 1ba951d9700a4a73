/*
 * Enumerates the three scopes an action can target and gives each its keyword.
 */
package com.cyteto.bsm2.template;

import java.util.Locale;

/**
 * The scope of an action: a document, a template or the app.
 */
public enum ActionTarget {
  DOCUMENT, TEMPLATE, APP;

  /** The lower-case dsl keyword. */
  public String templateName() {
    // Locale.ROOT keeps lower-casing independent of the default locale; APP gives "app".
    return name().toLowerCase( Locale.ROOT );
  }

}
