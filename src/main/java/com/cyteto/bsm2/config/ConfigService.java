/*
 * Builds each tenant's configurations from stored documents in two layers: a shared "system" layer
 * and the tenant's own layer, merged per config template by Config.resolve. load resolves every
 * config template, and missingRequired(tenant) builds on load. validate checks one editable layer,
 * possibly unsaved, against its own value rules and against the merged result for required fields.
 * Every read goes through stored(), which asks the store for the document whose id ConfigIds
 * derives from tenant and template name. Nothing is cached between calls.
 */
package com.cyteto.bsm2.config;

import com.cyteto.bsm2.document.Document;
import com.cyteto.bsm2.document.Validator;
import com.cyteto.bsm2.document.Violation;
import com.cyteto.bsm2.store.DocumentStore;
import com.cyteto.bsm2.template.FieldDef;
import com.cyteto.bsm2.template.Template;
import com.cyteto.bsm2.template.Templates;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Loads, resolves, and validates configurations of a tenant.
 */
public final class ConfigService {

    private final DocumentStore store;
    private final Templates templates;

    public ConfigService( DocumentStore store, Templates templates ) {
        this.store = Objects.requireNonNull( store, "store" );
        this.templates = Objects.requireNonNull( templates, "templates" );
    }


    /**
     * All configurations of a tenant. Current, as with every read against the store.
     */
    public TenantConfig load( String tenant ) {
        Map< String, Config > configs = new LinkedHashMap<>();
        for( Template template : templates.all() ) {
            // Templates that are not configurations are skipped, so the result has one entry per
            // config template, keyed by its name.
            if( !template.config() ) continue;
            configs.put( template.name(), resolve( tenant, template ) );
        }
        return new TenantConfig( tenant, configs );
    }


    /**
     * One configuration of a tenant, fields unset in {@code tenant} read from {@code system}.
     */
    public Config resolve( String tenant, Template template ) {
        Optional< Document > system = stored( "system", template );
        // The system tenant has no separate own layer, so for "system" only the system document
        // feeds the merge and it is not loaded twice.
        Optional< Document > own = tenant.equals( "system" ) ?
                Optional.empty() : stored( tenant, template );
        // Either layer may be empty when nothing is stored for it.
        return Config.resolve( template, system, own );
    }


    /**
     * The editable layer of a tenant, the stored one or a blank one.
     */
    public Document layer( String tenant, Template template ) {
        // Only config templates have layers, and asking for another template throws before the
        // store is touched.
        if( !template.config() ) {
            throw new IllegalArgumentException( template.name() + " is not a config template" );
        }
        // The blank document is not saved here, and it carries the same id that stored() uses for
        // its lookup.
        return stored( tenant, template ).orElseGet(
                () -> Document.create( template, tenant, ConfigIds.of( tenant, template.name() ) ) );
    }


    /**
     * Value rules and effective required fields of one layer.
     * <p>
     * The required check looks at the resolved result, so that a layer does not have to
     * repeat what {@code system} provides.
     */
    public List< Violation > validate( Document layer ) {
        Template template = layer.template();
        // For a system layer, the layer itself is the base and there is no own layer. For any
        // other tenant, the stored system document is the base and the layer under check stands in
        // as the own layer, even if it is not saved yet.
        Optional< Document > system = layer.tenant().equals( "system" )
                ? Optional.of( layer ) : stored( "system", template );
        Optional< Document > own = layer.tenant().equals( "system" ) ?
                Optional.empty() : Optional.of( layer );

        // Validator covers the layer's values alone, while required fields are judged on the
        // merged result. For example, if the template requires "host", system stores it and the
        // tenant leaves it unset, no REQUIRED violation arises.
        List< Violation > violations = new ArrayList<>( Validator.validate( layer ) );
        violations.addAll( missingRequired( Config.resolve( template, system, own ) ) );
        return List.copyOf( violations );
    }


    /**
     * Missing required fields of all configurations of a tenant.
     */
    public Map< String, List< Violation > > missingRequired( String tenant ) {
        // Only configurations with at least one missing field get an entry, so an empty map means
        // the tenant is complete.
        Map< String, List< Violation > > missing = new LinkedHashMap<>();
        for( Config config : load( tenant ).configs().values() ) {
            List< Violation > violations = missingRequired( config );
            if( !violations.isEmpty() ) {
                missing.put( config.template().name(), violations );
            }
        }
        return missing;
    }


    private static List< Violation > missingRequired( Config config ) {
        List< Violation > violations = new ArrayList<>();
        for( FieldDef field : config.template().fields() ) {
            // A required field counts as missing when its value after merging is null. Violations
            // follow the template's field order and carry no arguments.
            if( field.required() && config.get( field.name() ).isNull() ) {
                violations.add( new Violation( field.name(), Violation.Code.REQUIRED, List.of() ) );
            }
        }
        return violations;
    }


    /**
     * Each call reads the store anew.
     */
    private Optional< Document > stored( String tenant, Template template ) {
        return store.load( tenant, template, ConfigIds.of( tenant, template.name() ) );
    }

}
