/*
 * Derives a name-based UUID from a fixed prefix, tenant and template name joined by newlines, so
 * the same pair always gives the same id and pairs like a/bc and ab/c differ.
 */
package com.cyteto.bsm2.config;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The ids of config documents - derived, not random:
 * the same tenant and template name always give the same id.
 */
public final class ConfigIds {

   private ConfigIds() {
   }


   /** The id of the config document of the template for the tenant. */
   public static String of( String tenant, String templateName ) {
      return UUID.nameUUIDFromBytes(
         ( "bsm2-config\n" + tenant + "\n" + templateName )
            .getBytes( StandardCharsets.UTF_8 ) ).toString();
   }

}
