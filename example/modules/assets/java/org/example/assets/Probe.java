/*
 * The app action Probe: looks at an address through the script services, its name (DNS), its port
 * (TCP), its certificate for https (TLS) and a GET (HTTP), and shows what each answered.
 */
package org.example.assets;

import com.cyteto.bsm2.script.Action;
import com.cyteto.bsm2.script.ActionContext;
import com.cyteto.bsm2.script.ActionResult;
import com.cyteto.bsm2.script.HttpService;
import com.cyteto.bsm2.script.Services;
import com.cyteto.bsm2.script.TcpService;
import com.cyteto.bsm2.script.TlsService;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The app action Probe of the module assets, with the input form ProbeForm. */
public final class Probe implements Action {

    private static final Duration TIMEOUT = Duration.ofSeconds( 5 );

    @Override
    public ActionResult run( ActionContext context ) {
        Services services = context.script().services();
        String url = context.inputs().orElseThrow().string( "Url" ).value();
        URI uri = URI.create( url );
        boolean https = "https".equals( uri.getScheme() );
        int port = uri.getPort() > 0 ? uri.getPort() : https ? 443 : 80;
        List<String> lines = new ArrayList<>();
        lines.add( "DNS " + uri.getHost() + ": " + services.dns().resolve( uri.getHost() ) );
        TcpService.Result tcp = services.tcp().connect( uri.getHost(), port, TIMEOUT );
        lines.add( "TCP " + port + ": " + ( tcp.connected() ? "open" : "closed, " + tcp.error().orElse( "" ) ) );
        if ( https ) {
            TlsService.TlsInfo tls = services.tls().inspect( uri.getHost(), port, TIMEOUT );
            lines.add( "TLS: " + tls.subject().orElse( "-" ) + ", issuer " + tls.issuer().orElse( "-" )
                + ", until " + tls.notAfter().map( Object::toString ).orElse( "-" ) + ", names " + tls.names()
                + ", trusted " + tls.trusted() + tls.error().map( e -> ", " + e ).orElse( "" ) );
        }
        HttpService.Response http = services.http().get( url, TIMEOUT );
        lines.add( "HTTP " + http.status() + http.error().map( e -> ", " + e ).orElse( "" ) );
        return ActionResult.page( "Probe " + url, String.join( "\n", lines ) );
    }
}
