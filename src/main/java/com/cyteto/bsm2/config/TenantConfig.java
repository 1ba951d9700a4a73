/*
 * Immutable holder of one tenant's resolved configurations keyed by template name, as built by
 * ConfigService.load.
 */
package com.cyteto.bsm2.config;

import java.util.Map;
import java.util.Optional;

/**
 * The resolved configurations of one tenant, one entry per template that is a
 * configuration.
 *
 * @param tenant  The tenant.
 * @param configs One entry per configuration template.
 */
public record TenantConfig(
        String tenant,
        Map< String, Config > configs
        ) {

    public TenantConfig {
        // Map.copyOf makes the map unmodifiable, rejects null keys and values, and does not keep
        // insertion order.
        configs = Map.copyOf( configs );
    }


    /**
     * The configuration of the template, if existing.
     */
    public Optional< Config > get( String templateName ) {
        return Optional.ofNullable( configs.get( templateName ) );
    }


    /**
     * The configuration of the template.
     *
     * @throws IllegalArgumentException Not a configuration template.
     */
    public Config require( String templateName ) {
        // Throws for any name without an entry, whether it is unknown or names a template that is
        // not a config.
        return get( templateName ).orElseThrow(
                () -> new IllegalArgumentException( "No config template " + templateName ) );
    }

}
