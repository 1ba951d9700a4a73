/*
 * Implements HttpService with the JDK HttpClient. One client is shared by all calls. Each GET
 * sends no-cache headers plus the caller's headers and reads at most MAX_BODY bytes of the body as
 * UTF-8. Header names are gathered under lower-case keys, and I/O errors, malformed URLs and
 * interrupts are turned into failed Responses.
 */
package com.cyteto.bsm2.script;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * HTTP with {@code java.net.http}: redirects are followed, errors become the answer.
 * The bodies are limited to {@link #MAX_BODY} bytes.
 */
public final class JdkHttpService implements HttpService {

    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes.
     */
    private static final int MAX_BODY = 2 * 1024 * 1024;

    /**
     * Redirect.NORMAL follows redirects except from HTTPS to HTTP. The 15-second connect timeout
     * applies separately from the per-request timeout.
     */
    private final HttpClient client = HttpClient.newBuilder()
            .followRedirects( HttpClient.Redirect.NORMAL )
            .connectTimeout( Duration.ofSeconds( 15 ) )
            .build();

    @Override
    public Response get( String url, Duration timeout ) {
        return get( url, timeout, Map.of() );
    }

    @Override
    public Response get( String url, Duration timeout, Map<String, String> headers ) {
        long start = System.nanoTime();
        try {
            // URI.create throws IllegalArgumentException for malformed text, which is caught below
            // and becomes a failed Response.
            HttpRequest.Builder builder = HttpRequest.newBuilder( URI.create( url ) )
                    .timeout( timeout )
                    .header( "Cache-Control", "no-cache, no-store" )
                    .header( "Pragma", "no-cache" );
            // setHeader replaces earlier values, so caller headers can override the two no-cache
            // defaults.
            headers.forEach( builder::setHeader );
            HttpRequest request = builder.GET().build();
            HttpResponse<InputStream> response = client.send( request, HttpResponse.BodyHandlers.ofInputStream() );
            byte[] body;
            try (var in = response.body()) {
                // Anything beyond MAX_BODY bytes is dropped without notice; the stream is closed
                // right after.
                body = in.readNBytes( MAX_BODY );
            }
            Map<String, List<String>> received = new HashMap<>();
            // Header names may arrive in any case; merging them under lower-case keys lets
            // Response.header find them and combines values that differ only in case.
            response.headers().map().forEach( ( name, values ) -> received
                    .computeIfAbsent( name.toLowerCase( Locale.ROOT ), k -> new ArrayList<>() )
                    .addAll( values ) );
            // The body is decoded as UTF-8 whatever charset the server declares, and a cut at
            // MAX_BODY can split a multibyte character.
            return new Response( response.statusCode(), new String( body, StandardCharsets.UTF_8 ),
                    millis( start ), Optional.empty(), received );
        }
        catch (IOException | IllegalArgumentException ex) {
            // Request timeouts are IOExceptions too, so they also end here with status 0.
            return Response.failed( ex.toString(), millis( start ) );
        }
        catch (InterruptedException ex) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
            return Response.failed( "interrupted", millis( start ) );
        }
    }

    private static long millis( long start ) {
        // nanoTime is monotonic, so wall-clock changes do not distort the elapsed milliseconds.
        return (System.nanoTime() - start) / 1_000_000;
    }

}
