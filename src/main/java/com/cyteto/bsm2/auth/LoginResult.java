/*
 * Outcomes of a login attempt; because the interface is sealed, a switch over `Success`, `Failed`
 * and `NoTenant` can be exhaustive.
 */
package com.cyteto.bsm2.auth;

/// The result of a login attempt
public sealed interface LoginResult {

  record Success(String token, LoginSession session) implements LoginResult {

    // the token is left out of the string
    @Override
    public String toString() {
      return "Success[" + session + "]";
    }
  }

  /// A failed login
  record Failed() implements LoginResult {}

  /// The user has no tenant
  record NoTenant() implements LoginResult {}
}
