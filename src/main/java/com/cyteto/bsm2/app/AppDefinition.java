/*
 * Holds the unchangeable result of loading one app and answers lookups over it: modules by name,
 * all app-level actions in one list, and the module that declares a given action. Every lookup
 * walks the modules list in its stored order, so the first match wins.
 */
package com.cyteto.bsm2.app;

import com.cyteto.bsm2.i18n.Translations;
import com.cyteto.bsm2.script.Scripts;
import com.cyteto.bsm2.template.ActionDef;
import com.cyteto.bsm2.template.Templates;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Everything one app definition resolves to: the distribution, its modules
 * in dependency order, the compiled templates, scripts and translations, and
 * the warnings collected while loading.
 */
public record AppDefinition (

    Distribution distribution,
    List<AppModule> modules,
    Templates templates,
    Scripts scripts,
    Translations translations,
    List<String> warnings               // notes about ignored override files

) {

    /**
     * Rejects null parts and copies both lists into unmodifiable ones. List.copyOf also throws on
     * a null list or a null element, so later changes to the caller's lists do not reach this
     * record.
     */
    public AppDefinition {

        Objects.requireNonNull ( distribution, "distribution" );
        modules = List.copyOf ( modules );
        Objects.requireNonNull ( templates, "templates" );
        Objects.requireNonNull ( scripts, "scripts" );
        Objects.requireNonNull ( translations, "translations" );
        warnings = List.copyOf ( warnings );

    }

    public Optional<AppModule> module ( String name ) {
        return modules.stream().filter ( m -> m.name().equals ( name ) ).findFirst();
    }

    public List<String> moduleNames() {
        return modules.stream().map ( AppModule::name ).toList();
    }

    /** All app-level actions in module order. */
    public List<ActionDef> appActions() {
        return modules.stream().flatMap ( m -> m.actions().stream() ).toList();
    }

    /** One app-level action by its exact name. */
    public Optional<ActionDef> appAction ( String name ) {
        // Builds the flattened list first, so a duplicated name would resolve to the declaration
        // in the earliest module. The loader reports duplicates before any definition is built.
        return appActions().stream().filter ( a -> a.name().equals ( name ) ).findFirst();
    }

    /** The module an app-level action comes from. */
    public Optional<AppModule> moduleOf ( ActionDef action ) {
        // Matches through List.contains and so relies on ActionDef equality. An action that no
        // module holds gives an empty result.
        return modules.stream().filter ( m -> m.actions().contains ( action ) ).findFirst();
    }

}
