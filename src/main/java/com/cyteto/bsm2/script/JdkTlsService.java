/*
 * Inspects the TLS certificate that a server offers at a host and port. inspect resolves the host
 * once. It then tries a handshake with the JDK default SSL context and a host name check. On an
 * IOException it repeats the handshake with a context that accepts any chain, so the leaf
 * certificate can still be read, and the first error is kept as the reason it is not trusted. info
 * turns the leaf certificate into a TlsInfo with subject, issuer, expiry and DNS names. Each
 * handshake opens and closes its own socket.
 */
package com.cyteto.bsm2.script;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A {@link TlsService} on the JDK's own TLS: the default SSL context does the
 * handshake and validates the chain and the host name.
 *
 * <p>When that validation fails, the certificate is re-read with validation
 * turned off, because the page should still show what is offered and state why
 * it is not trusted.
 */
public final class JdkTlsService implements TlsService {

    @Override
    public TlsInfo inspect(String host, int port, Duration timeout) {
        // Resolve first: "no such host" is reported apart from an unreachable port.
        InetSocketAddress resolved = new InetSocketAddress(host, port);
        // An unresolved name leaves address null, which the private inspect reports as an unknown
        // host without trying to connect.
        String address = resolved.isUnresolved() ? null : resolved.getAddress().getHostAddress();
        // The resolved address, or null, is attached to the result in both the reachable and the
        // unreachable case.
        return inspect(host, port, timeout, address).withAddress(address);
    }

    private TlsInfo inspect(String host, int port, Duration timeout, String address) {
        if (address == null) {
            return TlsInfo.unreachable("unknown host " + host);
        }
        try {
            // The first attempt validates both the chain and the host name; success means trusted,
            // with no error.
            X509Certificate certificate = handshake(host, port, timeout, SSLContext.getDefault(), true);
            return info(certificate, true, Optional.empty());
        } catch (IOException ex) {
            // Kept so that the second attempt can report why the first one failed.
            String trustError = ex.getMessage();
            try {
                // The second attempt skips the host name check and accepts any chain; it serves
                // only to read the certificate.
                X509Certificate certificate = handshake(host, port, timeout, trustAll(), false);
                return info(certificate, false, Optional.of(trustError));
            } catch (IOException | GeneralSecurityException again) {
                // If the server cannot be read even without validation, the message from the first
                // attempt is reported, not the second; String.valueOf turns a null message into
                // the text null.
                return TlsInfo.unreachable(String.valueOf(ex.getMessage()));
            }
        } catch (GeneralSecurityException ex) {
            // Only SSLContext.getDefault can throw this here, so no connection was made.
            return TlsInfo.unreachable(ex.toString());
        }
    }

    /**
     * The TCP connect gets the timeout; the handshake on the open socket gets the
     * same budget again as its read timeout.
     *
     * @param checkHost with hostname verification
     */
    private static X509Certificate handshake(String host, int port, Duration timeout, SSLContext context,
            boolean checkHost) throws IOException {
        // Clamped to int: for example, 30 seconds gives 30000. Zero gives 0, which for both
        // connect and setSoTimeout means waiting without limit.
        int millis = (int) Math.min(Integer.MAX_VALUE, timeout.toMillis());
        try (Socket plain = new Socket()) {
            // The host name is resolved again here; the address found in inspect is not reused.
            plain.connect(new InetSocketAddress(host, port), millis);
            plain.setSoTimeout(millis);
            // Layered over the connected socket with autoClose false, so the outer
            // try-with-resources closes the plain socket itself.
            try (SSLSocket socket = (SSLSocket) context.getSocketFactory()
                    .createSocket(plain, host, port, false)) {
                // SNI is sent, hostname verification compared against the name typed.
                SSLParameters parameters = socket.getSSLParameters();
                // SNI is sent in both attempts, including the unvalidated second one; an address
                // literal or a name that is no DNS host name has no SNI form and is sent without.
                try {
                    parameters.setServerNames(List.of(new SNIHostName(host)));
                } catch (IllegalArgumentException noHostName) {
                    // the handshake goes on without SNI
                }
                if (checkHost) {
                    // With HTTPS as the algorithm, the handshake fails unless the certificate
                    // matches host.
                    parameters.setEndpointIdentificationAlgorithm("HTTPS");
                }
                socket.setSSLParameters(parameters);
                // The handshake runs before getSession, so the session holds the peer
                // certificates.
                socket.startHandshake();
                Certificate[] chain = socket.getSession().getPeerCertificates();
                // The first entry of the peer chain is the server's own certificate.
                return (X509Certificate) chain[0];
            }
        }
    }

    private static TlsInfo info(X509Certificate certificate, boolean trusted, Optional<String> error) {
        List<String> names = new ArrayList<>();
        try {
            // Null when the certificate has no subject alternative name extension, which leaves
            // names empty.
            Collection<List<?>> alternatives = certificate.getSubjectAlternativeNames();
            if (alternatives != null) {
                for (List<?> alternative : alternatives) {
                    // type 2 = dNSName
                    if (Integer.valueOf(2).equals(alternative.get(0))) {
                        names.add(String.valueOf(alternative.get(1)));
                    }
                }
            }
        } catch (CertificateParsingException ignored) {
            // the subject below still names the certificate
        }
        // Subject and issuer come as RFC 2253 strings. Both handshake paths pass true as the first
        // flag, and trusted tells them apart.
        return new TlsInfo(true, trusted,
                Optional.of(certificate.getSubjectX500Principal().getName()),
                Optional.of(certificate.getIssuerX500Principal().getName()),
                Optional.of(certificate.getNotAfter().toInstant()),
                names,
                error);
    }

    /**
     * Accepts everything, so an untrusted or expired certificate can still be
     * read and shown. A new context is created per call.
     */
    private static SSLContext trustAll() throws GeneralSecurityException {
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers and the default random source; the trust manager below accepts every
        // chain.
        context.init(null, new TrustManager[] {new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // An empty issuer list, since no issuer is required.
                return new X509Certificate[0];
            }
        }}, null);
        return context;
    }
}
