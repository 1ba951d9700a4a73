/*
 * Resolves host names with the JDK resolver, InetAddress, which uses the system's configuration
 * (hosts file and DNS servers). The records are the resolved addresses as text; a host that does
 * not resolve gives an empty list, like the DNS fallback in Services.
 */
package com.cyteto.bsm2.script;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

/**
 * DNS lookups through {@link InetAddress}: IPv4 and IPv6 addresses of a host, in
 * the order the resolver gives them.
 */
public final class JdkDnsService implements DnsService {

    @Override
    public List<String> resolve( String host ) {
        try {
            return Arrays.stream( InetAddress.getAllByName( host ) )
                    .map( InetAddress::getHostAddress )
                    .distinct()
                    .toList();
        }
        catch (UnknownHostException ex) {
            // No such host and no answer from the resolver look alike here: no records.
            return List.of();
        }
    }

}
