package com.cyteto.bsm2.config;

/**
 * The layers of the configuration of a config template,
 * from lowest to highest priority.
 */
public enum ConfigLayer {

   /** The template default. */
   DEFAULT,

   /** The document in the system tenant. */
   SYSTEM,

   /** The document in the own tenant. */
   TENANT

}
