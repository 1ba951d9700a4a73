/*
 * Pairs the app definition with one tenant's name, document store and configuration, rejecting
 * null for any of them, and passes template lookups through to the definition.
 */
package com.cyteto.bsm2.app;

import com.cyteto.bsm2.config.TenantConfig;
import com.cyteto.bsm2.store.DocumentStore;
import com.cyteto.bsm2.template.Templates;

import java.util.Objects;

/**
 * The compiled app definition together with one tenant's store and
 * configuration.
 */
public record AppSnapshot (

    String tenant,
    AppDefinition definition,
    DocumentStore store,
    TenantConfig config

) {

    public AppSnapshot {
        Objects.requireNonNull ( tenant, "tenant" );
        Objects.requireNonNull ( definition, "definition" );
        Objects.requireNonNull ( store, "store" );
        Objects.requireNonNull ( config, "config" );
    }

    public Templates templates() {
        return definition.templates();
    }

}
