package com.cyteto.bsm2.auth;

import java.util.Optional;

/// A way to authenticate a user
public interface IdentityProvider {

  /// The provider's name
  String name();

  /// A provider checking a login and a password
  interface Password extends IdentityProvider {

    /// The user id the credentials identify, or `empty`
    Optional<String> authenticate(String login, char[] password);
  }
}
