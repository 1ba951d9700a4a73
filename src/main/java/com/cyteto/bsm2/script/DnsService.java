package com.cyteto.bsm2.script;

import java.util.List;

/**
 * DNS lookups.
 */
public interface DnsService {

    /** The records of the host. */
    List<String> resolve( String host );

}
