/*
 * Bundles what a script runs with and checks that none of it is null. The factory method of builds
 * it from an application snapshot. It binds document access to the snapshot's tenant and picks the
 * translator for the requested language.
 */
package com.cyteto.bsm2.script;

import com.cyteto.bsm2.app.AppSnapshot;
import com.cyteto.bsm2.config.TenantConfig;
import com.cyteto.bsm2.i18n.Translator;

import java.time.Clock;
import java.util.Objects;

/**
 * Everything a script is handed: the documents of its own tenant, that tenant's
 * configuration, the clock, the services and a translator.
 */
public record ScriptContext(String tenant, String user, String language, Clock clock, TenantConfig config,
        Documents documents, Services services, Translator translator) {

    /**
     * Every component is required; a missing one fails at construction with a NullPointerException
     * that carries the component's name.
     */
    public ScriptContext {
        Objects.requireNonNull(tenant, "tenant");
        Objects.requireNonNull(user, "user");
        Objects.requireNonNull(language, "language");
        Objects.requireNonNull(clock, "clock");
        Objects.requireNonNull(config, "config");
        Objects.requireNonNull(documents, "documents");
        Objects.requireNonNull(services, "services");
        Objects.requireNonNull(translator, "translator");
    }

    /**
     * The context of one tenant. {@code documents} is confined to that tenant.
     */
    public static ScriptContext of(AppSnapshot snapshot, String user, String language, Clock clock,
            Services services) {
        // Tenant, config, store and templates all come from the same snapshot, so the documents
        // view and the config describe the same tenant.
        return new ScriptContext(snapshot.tenant(), user, language, clock, snapshot.config(),
                new StoreDocuments(snapshot.store(), snapshot.templates(), snapshot.tenant()), services,
                snapshot.definition().translations().translator(language));
    }
}
