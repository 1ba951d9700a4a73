/*
 * Bundles the three services that every user-scoped session works through, and rejects a null
 * service at construction so that later calls need no checks. Each `as` call builds a new
 * UserSession that shares this instance, with tenant, user and language fixed.
 */
package com.cyteto.bsm2.service;

import com.cyteto.bsm2.action.ActionRunner;
import com.cyteto.bsm2.app.AppSnapshots;
import com.cyteto.bsm2.edit.EditSessions;

import java.util.Objects;

/** Wires the services together; user actions go through a user-scoped session obtained via {@link #as}. */
public record AppServices(AppSnapshots snapshots, EditSessions edits, ActionRunner actions) {

   public AppServices {
      Objects.requireNonNull(snapshots, "snapshots");
      Objects.requireNonNull(edits, "edits");
      Objects.requireNonNull(actions, "actions");
   }

   /** Opens a user-scoped session against the tenant. The language defaults to English. */
   public UserSession as(String tenant, String user) {
      // Each call returns a new session, and nothing is cached.
      return new UserSession(this, tenant, user, "en");
   }

   /** As {@link #as(String, String)}, with the given language. */
   public UserSession as(String tenant, String user, String language) {
      return new UserSession(this, tenant, user, language);
   }

}
