/*
 * Immutable view of a logged-in user's identity, rights, tenant choice and timestamps. The compact
 * constructor rejects a null `userId`, `userTenant` or `tenant`.
 */
package com.cyteto.bsm2.auth;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

/// A login session
public record LoginSession(
    String id,
    /// The user id
    String userId,
    String login,
    String name,
    String language,
    boolean admin,
    boolean systemAdmin,
    /// The tenant the user itself belongs to
    String userTenant,
    /// The currently selected tenant
    String tenant,
    /// All tenants the user has access to
    List<String> tenants,
    /// True while the user must change the password
    boolean mustChangePassword,
    /// True for an OpenID Connect session
    boolean oidc,
    Instant created,
    Instant seen) {

  public LoginSession {
    Objects.requireNonNull(userId, "userId");
    Objects.requireNonNull(userTenant, "userTenant");
    Objects.requireNonNull(tenant, "tenant");
    // `List.copyOf` makes the list unmodifiable and throws on a null list or a null element.
    tenants = List.copyOf(tenants);
  }
}
