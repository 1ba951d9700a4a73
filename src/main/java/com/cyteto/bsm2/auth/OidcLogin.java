/*
 * Runs an OpenID Connect authorisation-code login with PKCE against one configured provider and
 * hands the proven identity to Auth. start writes a fresh state, nonce and code verifier, together
 * with the chosen tenant, into oidc_request and returns the provider's authorisation address.
 * finish parses the redirect and consumes that row by its state. It then exchanges the code for
 * tokens, validates the id token against the stored nonce and maps Auth's result onto an Outcome.
 * syncSchema must have created the table before start or finish can store or read rows. The
 * provider metadata and validator live in one volatile field shared by start, identity and
 * logoutUri, and are refreshed lazily when stale.
 */
package com.cyteto.bsm2.auth;

import com.cyteto.bsm2.config.Bootstrap;
import com.cyteto.bsm2.store.StoreException;
import com.cyteto.bsm2.store.jdbc.Dialect;
import com.cyteto.bsm2.value.BaseType;
import com.cyteto.bsm2.value.DateTimeValue;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.util.DefaultResourceRetriever;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.oauth2.sdk.pkce.CodeVerifier;
import com.nimbusds.openid.connect.sdk.AuthenticationErrorResponse;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.AuthenticationResponse;
import com.nimbusds.openid.connect.sdk.AuthenticationResponseParser;
import com.nimbusds.openid.connect.sdk.LogoutRequest;
import com.nimbusds.openid.connect.sdk.Nonce;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponse;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponseParser;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.validators.IDTokenValidator;

import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.sql.DataSource;

/**
 * One login at an OpenID Connect provider.
 *
 * <p>OIDC replaces the password round only. The tenant is chosen before the redirect and the
 * group memberships stay local. The identity is matched by the configured claim, by `oid`
 * (falling back to `sub`) unless configured otherwise.
 *
 * <p>The flow is a code flow with PKCE: the outstanding authorisation request is a row in
 * `oidc_request`, keyed by the state and carrying the nonce, the code verifier, the chosen
 * tenant and the redirect URI. The callback finds it by the state, deletes it and replays
 * nothing - a request that is missing, older than its timeout or processed before is
 * rejected.
 *
 * <p>The provider's metadata and key set are read once and kept for an hour.
 */
public final class OidcLogin {

    /**
     * Failures are logged here as warnings, while callers only see Outcome.Failed, an empty
     * Optional or an exception.
     */
    private static final System.Logger LOG = System.getLogger( OidcLogin.class.getName() );

    /** How long an authorisation request may wait for the redirect to come back. */
    static final Duration MAX_AGE = Duration.ofMinutes( 10 );

    /** How often the provider's metadata and key set are read again. */
    private static final Duration METADATA_AGE = Duration.ofHours( 1 );

    /**
     * Used as both connect and read timeout, ten seconds each, for the metadata read, the key set
     * retriever and the token request.
     */
    private static final int TIMEOUT_MILLIS = 10_000;
    /**
     * The only table this class uses; it is quoted through the dialect wherever it appears in SQL.
     */
    private static final String TABLE = "oidc_request";

    /**
     * Holds the metadata, the validator built from it and the instant of that read. It is replaced
     * as a whole, so a reader of the volatile field never pairs one read's metadata with another
     * read's validator.
     */
    private record Provider( OIDCProviderMetadata metadata, IDTokenValidator validator, Instant read ) {
    }

    private final Bootstrap.Oidc config;
    /**
     * Handed to the client secret's resolve each time a token request is built.
     */
    private final Map<String, String> environment;
    private final DataSource dataSource;
    /**
     * Supplies the column types, the quoting, and the binding and reading of DATETIME values for
     * oidc_request.
     */
    private final Dialect dialect;
    private final Auth auth;
    /**
     * The one source of time for request creation, request expiry and metadata age.
     */
    private final Clock clock;
    /**
     * Null until the first successful read. It is written without locking, so concurrent callers
     * that find it stale may each read the metadata, and the last write wins.
     */
    private volatile Provider provider;

    public OidcLogin( Bootstrap.Oidc config, Map<String, String> environment, DataSource dataSource,
                      Dialect dialect, Auth auth, Clock clock ) {
        // Every dependency is required; a null fails here, with the parameter name, rather than
        // later during a login.
        this.config = Objects.requireNonNull( config, "config" );
        this.environment = Objects.requireNonNull( environment, "environment" );
        this.dataSource = Objects.requireNonNull( dataSource, "dataSource" );
        this.dialect = Objects.requireNonNull( dialect, "dialect" );
        this.auth = Objects.requireNonNull( auth, "auth" );
        this.clock = Objects.requireNonNull( clock, "clock" );
    }

    /** The configured address the provider redirects back to, empty when none is configured. */
    public Optional<String> redirectUri() {
        // An empty configured string counts as no address, so callers never receive
        // Optional.of("").
        return config.redirectUri().isEmpty() ? Optional.empty() : Optional.of( config.redirectUri() );
    }

    /** Creates `oidc_request` when it is missing; SQL when a table was created. */
    public List<String> syncSchema() {
        try ( Connection connection = dataSource.getConnection() ) {
            // Any existing table of this name counts as done, whatever its columns, and the method
            // then returns an empty list.
            try ( ResultSet rs = connection.getMetaData()
                    .getTables( connection.getCatalog(), null, TABLE, null ) ) {
                if ( rs.next() ) {
                    return List.of();
                }
            }
            // state, nonce and verifier use the dialect's identifier type, and redirect_uri uses
            // the text type. Only tenant is nullable, for logins started without a tenant.
            String id = dialect.idType();
            String sql = "CREATE TABLE " + q( TABLE ) + " ("
                    + q( "state" ) + " " + id + " NOT NULL PRIMARY KEY, "
                    + q( "nonce" ) + " " + id + " NOT NULL, "
                    + q( "verifier" ) + " " + id + " NOT NULL, "
                    + q( "tenant" ) + " " + id + ", "
                    + q( "redirect_uri" ) + " " + dialect.textType() + " NOT NULL, "
                    + q( "created_at" ) + " " + dialect.columnType( BaseType.DATETIME ) + " NOT NULL)"
                    + dialect.tableOptions();
            try ( Statement statement = connection.createStatement() ) {
                statement.execute( sql );
            }
            // Returns the executed statement so the caller can report what was created.
            return List.of( sql );
        } catch ( SQLException ex ) {
            // The SQLException is wrapped in the unchecked StoreException, so callers of
            // syncSchema declare nothing.
            throw new StoreException( "Cannot create " + TABLE, ex );
        }
    }

    /**
     * Starts a login: stores the outstanding request and points the browser at the provider.
     * The tenant was chosen before the redirect; an empty tenant gets no tenant at the
     * callback either.
     */
    public URI start( String redirectUri, Optional<String> tenant ) {
        // Metadata is read or refreshed first, so an unreachable provider with nothing cached
        // throws IllegalStateException before any row is written.
        OIDCProviderMetadata metadata = provider().metadata();
        // State, nonce and verifier are new random values for each login; the state becomes the
        // row's primary key.
        State state = new State();
        Nonce nonce = new Nonce();
        CodeVerifier verifier = new CodeVerifier();
        Instant now = clock.instant();
        // Expired rows are purged on every start, so abandoned logins do not pile up; for example,
        // a start at 12:30 removes the rows created before 12:20.
        deleteOlderThan( now.minus( MAX_AGE ) );
        String sql = "INSERT INTO " + q( TABLE ) + " ("
                + q( "state" ) + ", " + q( "nonce" ) + ", " + q( "verifier" ) + ", "
                + q( "tenant" ) + ", " + q( "redirect_uri" ) + ", " + q( "created_at" ) + ") VALUES (?, ?, ?, ?, ?, ?)";
        try ( Connection connection = dataSource.getConnection();
                PreparedStatement statement = connection.prepareStatement( sql ) ) {
            statement.setString( 1, state.getValue() );
            statement.setString( 2, nonce.getValue() );
            statement.setString( 3, verifier.getValue() );
            // An empty tenant is stored as SQL NULL, which finish turns back into an empty
            // Optional.
            statement.setString( 4, tenant.orElse( null ) );
            // The exact redirect address is kept because the token request in identity must send
            // the same one.
            statement.setString( 5, redirectUri );
            // The creation time is bound through the dialect so that take can read it back as a
            // DateTimeValue.
            dialect.bind( statement, 6, DateTimeValue.of( now ) );
            statement.executeUpdate();
        } catch ( SQLException ex ) {
            throw new StoreException( "Cannot store the OIDC request", ex );
        }
        // The verifier stays in the database and only its S256 challenge goes to the provider. The
        // state returns in the redirect and the nonce returns inside the id token.
        return new AuthenticationRequest.Builder(
                new ResponseType( ResponseType.Value.CODE ),
                Scope.parse( config.scope() ),
                new ClientID( config.clientId() ),
                URI.create( redirectUri ) )
                .endpointURI( metadata.getAuthorizationEndpointURI() )
                .state( state )
                .nonce( nonce )
                .codeChallenge( verifier, CodeChallengeMethod.S256 )
                .build()
                .toURI();
    }

    /** The result of a callback, navigation for the caller. */
    public sealed interface Outcome permits Outcome.LoggedIn, Outcome.NoTenant, Outcome.Failed {

        /** A session is open. */
        record LoggedIn( LoginResult.Success success ) implements Outcome {
        }

        /** The identity exists but the chosen tenant grants nothing. */
        record NoTenant() implements Outcome {
        }

        /**
         * The round was rejected - a replayed or expired state, a provider refusal, a token
         * that does not validate, a refused login, and so on.
         */
        record Failed() implements Outcome {
        }
    }

    /** A finished authorisation request, read back from `oidc_request`. */
    private record Request( String nonce, String verifier, String tenant, String redirectUri ) {
    }

    /** What the identity token proved: the identity and the token itself for single logout. */
    private record Identity( String identifier, String idToken ) {
    }

    /**
     * Handles the provider's redirect. The address is the absolute callback URI exactly as
     * the provider completed it; the state inside it is all that identifies the request.
     */
    public Outcome finish( URI callback ) {
        AuthenticationResponse response;
        try {
            // A callback that is not a valid authentication response fails before any row is
            // touched.
            response = AuthenticationResponseParser.parse( callback );
        } catch ( ParseException ex ) {
            LOG.log( System.Logger.Level.WARNING, "OIDC callback malformed: {0}", ex.getMessage() );
            return new Outcome.Failed();
        }
        // A response without a state cannot be matched, so it fails like an unknown state. With a
        // state, take consumes the row whether or not it has expired.
        Optional<Request> request = response.getState() == null
                ? Optional.empty()
                : take( response.getState().getValue() );
        if ( request.isEmpty() ) {
            LOG.log( System.Logger.Level.WARNING, "OIDC callback with an unknown, used or expired state" );
            return new Outcome.Failed();
        }
        // The row is already consumed at this point, so a provider refusal also ends that request
        // for good.
        if ( !response.indicatesSuccess() ) {
            AuthenticationErrorResponse error = response.toErrorResponse();
            LOG.log( System.Logger.Level.WARNING, "OIDC provider refused the login: {0}",
                    error.getErrorObject().getDescription() );
            return new Outcome.Failed();
        }
        // Any failure in the token exchange or validation arrives here as an empty Optional and is
        // already logged.
        Optional<Identity> identity = identity( request.get(), response.toSuccessResponse().getAuthorizationCode() );
        if ( identity.isEmpty() ) {
            return new Outcome.Failed();
        }
        // A stored NULL tenant becomes an empty Optional, and the serialized id token is passed on
        // for a later single logout.
        return switch ( auth.loginWithOidc( identity.get().identifier(),
                Optional.ofNullable( request.get().tenant() ), Optional.of( identity.get().idToken() ) ) ) {
            // The switch covers the three LoginResult cases and maps each one to the matching
            // Outcome.
            case LoginResult.Success success -> new Outcome.LoggedIn( success );
            case LoginResult.NoTenant noTenant -> new Outcome.NoTenant();
            case LoginResult.Failed failed -> new Outcome.Failed();
        };
    }

    /**
     * Exchanges the code for tokens and validates the identity token against the nonce the
     * request was started with.
     */
    private Optional<Identity> identity( Request request, AuthorizationCode code ) {
        // Any exception in the exchange (network, parse, the cast or validation) is logged and
        // becomes empty, which finish reports as Failed.
        try {
            Provider p = provider();
            ClientID client = new ClientID( config.clientId() );
            // The code, the redirect address stored at start and the plain verifier together make
            // the grant; the provider checks the verifier against the challenge sent at start.
            AuthorizationCodeGrant grant = new AuthorizationCodeGrant(
                    code,
                    URI.create( request.redirectUri() ),
                    new CodeVerifier( request.verifier() ) );
            URI endpoint = p.metadata().getTokenEndpointURI();
            // An empty resolved secret means a public client, which sends only its client ID.
            // Otherwise the client authenticates with HTTP Basic using the secret.
            String secret = config.clientSecret().resolve( environment );
            TokenRequest tokenRequest = secret.isEmpty()
                    ? new TokenRequest.Builder( endpoint, client, grant ).build()
                    : new TokenRequest.Builder( endpoint,
                            new ClientSecretBasic( client, new Secret( secret ) ), grant ).build();
            HTTPRequest http = tokenRequest.toHTTPRequest();
            http.setConnectTimeout( TIMEOUT_MILLIS );
            http.setReadTimeout( TIMEOUT_MILLIS );
            // The OIDC parser is used so that a success response carries the id token; the cast
            // below relies on this.
            TokenResponse tokens = OIDCTokenResponseParser.parse( http.send() );
            if ( !tokens.indicatesSuccess() ) {
                LOG.log( System.Logger.Level.WARNING, "OIDC token request refused: {0}",
                        tokens.toErrorResponse().getErrorObject().getDescription() );
                return Optional.empty();
            }
            JWT idToken = ( (OIDCTokenResponse) tokens.toSuccessResponse() ).getOIDCTokens().getIDToken();
            // Checks the signature, issuer, audience, expiry and the nonce stored for this
            // request; any mismatch throws and ends in the catch.
            IDTokenClaimsSet claims = p.validator().validate( idToken, new Nonce( request.nonce() ) );
            Optional<String> identifier = identifier( claims );
            // A missing identifier is only logged here; the empty Optional passes through the map
            // below.
            if ( identifier.isEmpty() ) {
                LOG.log( System.Logger.Level.WARNING, "OIDC id token has no claim {0}",
                        config.claim().isEmpty() ? "oid or sub" : config.claim() );
            }
            return identifier.map( i -> new Identity( i, idToken.serialize() ) );
        } catch ( Exception ex ) {
            LOG.log( System.Logger.Level.WARNING, "OIDC login failed: " + ex.getMessage(), ex );
            return Optional.empty();
        }
    }

    /**
     * The logout address at the provider, or empty when the provider has no session
     * endpoint or the address cannot be built.
     */
    public Optional<URI> logoutUri( String idToken, String afterLogout ) {
        try {
            // provider() may throw IllegalStateException, which the catch below handles as a
            // RuntimeException.
            URI endpoint = provider().metadata().getEndSessionEndpointURI();
            if ( endpoint == null ) {
                return Optional.empty();
            }
            // The id token serves as the hint and afterLogout as the address to return to; no
            // state is sent.
            return Optional.of( new LogoutRequest( endpoint,
                    JWTParser.parse( idToken ),
                    URI.create( afterLogout ),
                    null ).toURI() );
        } catch ( RuntimeException | java.text.ParseException ex ) {
            LOG.log( System.Logger.Level.WARNING, "No logout at the OIDC provider: {0}", ex.getMessage() );
            return Optional.empty();
        }
    }

    /**
     * The identity: the configured claim when one is named, otherwise `oid`, otherwise
     * `sub`.
     */
    private Optional<String> identifier( IDTokenClaimsSet claims ) {
        // A configured claim is strict: if it is absent or blank, the result is empty, with no
        // fallback to oid or sub.
        if ( !config.claim().isEmpty() ) {
            return Optional.ofNullable( claims.getStringClaim( config.claim() ) )
                    .filter( s -> !s.isBlank() );
        }
        // oid is used only when it is present and not blank; otherwise the subject is used as it
        // stands, with no blank check.
        String oid = claims.getStringClaim( "oid" );
        return Optional.ofNullable( oid != null && !oid.isBlank() ? oid : claims.getSubject().getValue() );
    }

    /** The cached provider, read again once it is older than {@link #METADATA_AGE}; the old one stays on failure. */
    private Provider provider() {
        // The volatile field is read once, so the freshness check and the return see the same
        // object.
        Provider current = provider;
        Instant now = clock.instant();
        // Fresh while now is before the read time plus one hour; for example, a read at 09:00
        // serves calls until 09:59:59.999, and a call at 10:00 reads again.
        if ( current != null && now.isBefore( current.read().plus( METADATA_AGE ) ) ) {
            return current;
        }
        try {
            Issuer issuer = new Issuer( config.issuer() );
            // Fetches the issuer's discovery document, which supplies the endpoints, the offered
            // algorithms and the key set address.
            OIDCProviderMetadata metadata = OIDCProviderMetadata.resolve( issuer, TIMEOUT_MILLIS, TIMEOUT_MILLIS );
            // The validator fetches the key set from the provider's JWK set address with the same
            // timeouts, using the algorithm chosen below.
            IDTokenValidator validator = new IDTokenValidator(
                    issuer,
                    new ClientID( config.clientId() ),
                    algorithm( metadata ),
                    metadata.getJWKSetURI().toURL(),
                    new DefaultResourceRetriever( TIMEOUT_MILLIS, TIMEOUT_MILLIS ) );
            // The stored time is the instant taken before the read, so the time spent on the
            // network counts towards the hour.
            provider = new Provider( metadata, validator, now );
            return provider;
        } catch ( Exception ex ) {
            // A failed refresh keeps the stale provider. Only a failing first read throws, which
            // start passes on and which identity and logoutUri catch.
            if ( current != null ) {
                LOG.log( System.Logger.Level.WARNING,
                        "OIDC provider metadata could not be read again, using the old: {0}", ex.getMessage() );
                return current;
            }
            throw new IllegalStateException( "Cannot read the OIDC provider " + config.issuer()
                    + ": " + ex.getMessage(), ex );
        }
    }

    /**
     * The id token signature algorithm: RS256 where the provider offers it or names none,
     * otherwise the first asymmetric one offered.
     */
    private static JWSAlgorithm algorithm( OIDCProviderMetadata metadata ) {
        // A provider that names no id token algorithms is treated like an empty list, which leads
        // to RS256.
        List<JWSAlgorithm> offered = metadata.getIDTokenJWSAlgs() == null
                ? List.of()
                : metadata.getIDTokenJWSAlgs();
        // RS256 is used whenever it is offered or nothing is offered. For example, an offer of
        // [ES256, HS256] keeps ES256 and returns it, while an offer of [HS256] alone throws.
        if ( !offered.isEmpty() && !offered.contains( JWSAlgorithm.RS256 ) ) {
            List<JWSAlgorithm> asymmetric = new ArrayList<>( offered );
            asymmetric.retainAll( JWSAlgorithm.Family.SIGNATURE );
            if ( asymmetric.isEmpty() ) {
                throw new IllegalStateException(
                        "The provider signs id tokens only with " + offered + "; bsm2 needs RSA or EC" );
            }
            // Among several asymmetric algorithms, the provider's listed order decides.
            return asymmetric.get( 0 );
        }
        return JWSAlgorithm.RS256;
    }

    /**
     * Reads and deletes the request with the given state. Empty when there is none, when
     * another caller deleted it first or when it is older than {@link #MAX_AGE}.
     */
    private Optional<Request> take( String state ) {
        try ( Connection connection = dataSource.getConnection() ) {
            Request request;
            Instant created;
            // The row is read first, and the whole request comes from this one row.
            try ( PreparedStatement statement = connection.prepareStatement(
                    "SELECT * FROM " + q( TABLE ) + " WHERE " + q( "state" ) + " = ?" ) ) {
                statement.setString( 1, state );
                try ( var rs = statement.executeQuery() ) {
                    if ( !rs.next() ) {
                        return Optional.empty();
                    }
                    request = new Request( rs.getString( "nonce" ), rs.getString( "verifier" ),
                            rs.getString( "tenant" ), rs.getString( "redirect_uri" ) );
                    // The dialect reads created_at; the cast to DateTimeValue yields its instant.
                    created = ( (DateTimeValue) dialect.read( rs, "created_at", BaseType.DATETIME ) ).value();
                }
            }
            // The delete runs on the same connection after the read. If a concurrent finish
            // deleted the row in between, the count here is 0, and only the caller whose delete
            // removed the row gets the request.
            try ( PreparedStatement statement = connection.prepareStatement(
                    "DELETE FROM " + q( TABLE ) + " WHERE " + q( "state" ) + " = ?" ) ) {
                statement.setString( 1, state );
                if ( statement.executeUpdate() != 1 ) {
                    return Optional.empty();
                }
            }
            // Expiry is checked after the delete, so an expired row is removed as well; for
            // example, a row created at 12:00 is accepted until just before 12:10.
            return clock.instant().isBefore( created.plus( MAX_AGE ) )
                    ? Optional.of( request )
                    : Optional.empty();
        } catch ( SQLException ex ) {
            // Database failures propagate as StoreException out of finish; they are not turned
            // into Outcome.Failed.
            throw new StoreException( "Cannot read the OIDC request", ex );
        }
    }

    /**
     * Removes the rows created strictly before the limit; start calls it with now minus MAX_AGE.
     */
    private void deleteOlderThan( Instant limit ) {
        try ( Connection connection = dataSource.getConnection();
                PreparedStatement statement = connection.prepareStatement(
                        "DELETE FROM " + q( TABLE ) + " WHERE " + q( "created_at" ) + " < ?" ) ) {
            dialect.bind( statement, 1, DateTimeValue.of( limit ) );
            statement.executeUpdate();
        } catch ( SQLException ex ) {
            throw new StoreException( "Cannot delete old OIDC requests", ex );
        }
    }

    /**
     * All table and column names go through the dialect's quoting.
     */
    private String q( String identifier ) {
        return dialect.quote( identifier );
    }
}
