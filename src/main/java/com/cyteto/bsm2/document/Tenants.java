/*
 * Holds tenant names known throughout the program.
 */
package com.cyteto.bsm2.document;

/**
 * Well-known tenant names.
 */
public final class Tenants {


    /**
     * The system tenant.
     */
    public static final String SYSTEM = "system";


    private Tenants() {
    }

}
