/*
 * Decides, from a template's module, name and config flag, where the template may be used and
 * whether a call on it is refused. refusal combines the administrator check with the scope decided
 * by of.
 */
package com.cyteto.bsm2.auth;

import com.cyteto.bsm2.template.Template;

import java.util.Optional;

/**
 * The scope templates are used in: the tenants or the system scope.
 */
public final class SystemScope {

    /** Where a template may be used. */
    public enum Scope { TENANT, SYSTEM, BOTH }

    private SystemScope() {
    }

    /**
     * Where the template may be used: system configurations and `Tenant` only in the system
     * scope ({@link Scope#SYSTEM}), the other system templates in a tenant
     * ({@link Scope#TENANT}); other configurations in both ({@link Scope#BOTH}), every other
     * template in a tenant.
     */
    public static Scope of( Template template ) {
        // For example: a system config gives SYSTEM, the system template Tenant gives SYSTEM, any
        // other system template gives TENANT, a config outside system gives BOTH, and any other
        // template gives TENANT.
        if ( template.module().equals( "system" ) ) {
            return template.config() || template.name().equals( "Tenant" ) ? Scope.SYSTEM : Scope.TENANT;
        }
        return template.config() ? Scope.BOTH : Scope.TENANT;
    }

    /** Every template of the module `system` is for administrators only. */
    public static boolean adminOnly( Template template ) {
        return template.module().equals( "system" );
    }

    /**
     * Why a call on the template must be refused, empty when it is allowed.
     * Administrative templates are for administrators only, in every scope.
     */
    public static Optional<String> refusal( Template template, String tenant, boolean admin ) {
        // The administrator check comes first, so a non-administrator gets this reason even where
        // the scope would also refuse.
        if ( adminOnly( template ) && !admin ) {
            return Optional.of( "Only administrators may use " + template.name() );
        }
        // The system scope is recognised by the tenant name "system"; any other name counts as a
        // tenant.
        boolean inSystem = tenant.equals( "system" );
        return switch ( of( template ) ) {
            case TENANT -> inSystem
                    ? Optional.of( template.name() + " is used in a tenant, not in the system scope" )
                    : Optional.empty();
            case SYSTEM -> inSystem
                    ? Optional.empty()
                    : Optional.of( template.name() + " is used in the system scope" );
            case BOTH -> Optional.empty();
        };
    }

}
