/*
 * HTTP GET for scripts that never throws for a failed request: the Response record carries the
 * status, body, elapsed time, an optional error text and the headers. Status 0 together with an
 * error marks a failure. The header-taking get falls back to the plain get unless an
 * implementation overrides it.
 */
package com.cyteto.bsm2.script;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * HTTP reads, answered to the scripts as values: failures become an error in the
 * response instead of an exception.
 */
public interface HttpService {

    /** The answer: status (0 on failure), body, runtime, failure reason and headers. */
    record Response( int status, String body, long millis, Optional<String> error,
                     Map<String, List<String>> headers ) {

        /**
         * body and error are required. Null headers become an empty map, otherwise Map.copyOf
         * makes an immutable copy.
         */
        public Response {
            Objects.requireNonNull( body, "body" );
            Objects.requireNonNull( error, "error" );
            headers = headers == null ? Map.of() : Map.copyOf( headers );
        }

        public Response( int status, String body, long millis, Optional<String> error ) {
            this( status, body, millis, error, Map.of() );
        }

        /** The values of a response header, looked up by its lower-case name; empty when absent. */
        public List<String> header( String name ) {
            // Only the name is lower-cased here, so the stored keys must already be lower-case to
            // match, as JdkHttpService ensures.
            return headers.getOrDefault( name.toLowerCase( Locale.ROOT ), List.of() );
        }

        public static Response failed( String error, long millis ) {
            // Status 0 and an empty body mark a failed request.
            return new Response( 0, "", millis, Optional.of( error ) );
        }
    }

    /** A GET with timeout — errors become the answer. */
    Response get( String url, Duration timeout );

    /** A GET with extra request headers; by default the headers are ignored. */
    default Response get( String url, Duration timeout, Map<String, String> headers ) {
        // Implementations that do not override this drop the extra headers silently.
        return get( url, timeout );
    }

}
