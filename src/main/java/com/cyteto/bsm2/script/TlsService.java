/*
 * Declares a TLS inspection probe and its TlsInfo result: whether the endpoint answered, whether
 * its chain is trusted, the certificate's subject, issuer, expiry and names, an error and the
 * address used.
 */
package com.cyteto.bsm2.script;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** A TLS handshake — how would a client see this endpoint? */
public interface TlsService {

    record TlsInfo(boolean reachable,
                   boolean trusted,
                   Optional<String> subject,
                   Optional<String> issuer,
                   Optional<Instant> notAfter,
                   List<String> names,
                   Optional<String> error,
                   Optional<String> address) {

        /** Without an address. */
        public TlsInfo(boolean reachable, boolean trusted, Optional<String> subject,
                       Optional<String> issuer, Optional<Instant> notAfter, List<String> names,
                       Optional<String> error) {
            // The seven-argument form leaves address empty; withAddress fills it in afterwards.
            this(reachable, trusted, subject, issuer, notAfter, names, error, Optional.empty());
        }

        /**
         * Every Optional must be non-null. names is copied into an unmodifiable list, which also
         * rejects a null list or null elements.
         */
        public TlsInfo {
            Objects.requireNonNull(address, "address");
            Objects.requireNonNull(subject, "subject");
            Objects.requireNonNull(issuer, "issuer");
            Objects.requireNonNull(notAfter, "notAfter");
            names = List.copyOf(names);
            Objects.requireNonNull(error, "error");
        }

        /** The address the handshake was run against. */
        public TlsInfo withAddress(String address) {
            // Returns a copy with only the address changed; a null address becomes empty.
            return new TlsInfo(reachable, trusted, subject, issuer, notAfter, names, error,
                    Optional.ofNullable(address));
        }

        /**
         * For failures before any certificate is seen: unreachable, untrusted, no names, only the
         * error.
         */
        public static TlsInfo unreachable(String error) {
            return new TlsInfo(false, false, Optional.empty(), Optional.empty(),
                    Optional.empty(), List.of(), Optional.of(error));
        }
    }

    /** Handshakes against {@code host} and reports what the endpoint presents. */
    TlsInfo inspect(String host, int port, Duration timeout);
}
