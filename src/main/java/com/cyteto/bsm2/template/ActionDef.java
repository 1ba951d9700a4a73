/*
 * Describes an action of a template as an immutable record, with its target scope, declared
 * effects, optional timing, wake target and display flags. The nested Timed record holds a delay
 * in minutes and an optional config that can supply it.
 */
package com.cyteto.bsm2.template;

import com.cyteto.bsm2.source.Location;

import java.util.Objects;
import java.util.Optional;

/**
 * A button that changes data with declared effects.
 */
public record ActionDef(String name, String script, String condition, String caption,
    String description, ActionTarget target, String inputs, Optional<Effects> effects,
		boolean headless, Optional<Timed> timed, Optional<String> wakes, int live, String icon,
    boolean toolbar, boolean hidden, Location location) {

	/**
	 * A timed action runs after the given number of minutes; a config can
	 * supply the delay.
	 */
	public record Timed(
			int minutes,
			Optional<String> config ) {
	}

  /**
   * Only name, script, target and the three Optional components are checked. Condition, caption,
   * description, inputs, icon and location may be null. A missing effect, timing or wake must be
   * passed as Optional.empty(), never null.
   */
  public ActionDef {
    Objects.requireNonNull(name, "name");
    Objects.requireNonNull(script, "script");
    Objects.requireNonNull(target, "target");
    Objects.requireNonNull(effects, "effects");
		Objects.requireNonNull(timed, "timed");
    Objects.requireNonNull(wakes, "wakes");
  }

}
