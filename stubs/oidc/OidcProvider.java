/*
 * A stand-in OpenID Connect provider, not a real identity provider: it lets bsm2's own OIDC
 * sign-in (auth.OidcLogin, web.OidcServlet) run on this machine, for trying it and for the tests.
 * It listens on a loopback port and offers discovery, its key set, an authorisation endpoint that
 * signs in at once, without a login page, as the user named by the query parameter "user" or else
 * by its setting, a token endpoint that checks the one-time code, the client and the PKCE
 * verifier and issues an id token signed with its own RSA key carrying the nonce, and a logout
 * endpoint. Keys and codes live in memory only. Nimbus does the protocol work.
 *
 * Start: java -cp "target/lib/*" stubs/oidc/OidcProvider.java [--port 9400] [--user alice]
 *        [--client assets] [--secret TEXT]
 */
package oidc;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.pkce.CodeChallenge;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.oauth2.sdk.pkce.CodeVerifier;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.util.MultivaluedMapUtils;
import com.nimbusds.oauth2.sdk.util.URLUtils;
import com.nimbusds.openid.connect.sdk.AuthenticationErrorResponse;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.AuthenticationSuccessResponse;
import com.nimbusds.openid.connect.sdk.Nonce;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponse;
import com.nimbusds.openid.connect.sdk.SubjectType;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.token.OIDCTokens;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The stand-in provider on a loopback port; close stops it. */
public final class OidcProvider implements AutoCloseable {

  /** What an issued code stands for until the token endpoint takes it, once. */
  private record Grant( String user, String client, URI redirect, CodeChallenge challenge,
      CodeChallengeMethod method, Nonce nonce ) {
  }

  private final HttpServer server;
  private final RSAKey key;
  private final String user;
  private final String client;
  /** Empty: a public client, which authenticates with its client id alone. */
  private final String secret;
  private final Map<String, Grant> codes = new ConcurrentHashMap<>();

  /** Starts on the port (0 for a free one), signing in as user unless the query names another. */
  public OidcProvider( int port, String user, String client, String secret ) throws Exception {
    this.user = user;
    this.client = client;
    this.secret = secret;
    key = new RSAKeyGenerator( 2048 ).keyID( "stand-in" ).generate();
    server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 );
    server.createContext( "/.well-known/openid-configuration",
        exchange -> send( exchange, 200, metadata().toJSONObject().toJSONString() ) );
    server.createContext( "/keys",
        exchange -> send( exchange, 200, new JWKSet( key.toPublicJWK() ).toString() ) );
    server.createContext( "/authorize", this::authorize );
    server.createContext( "/token", this::token );
    server.createContext( "/logout", this::logout );
    server.start();
  }

  /** The issuer, the address that OidcLogin's auth.oidc.issuer names. */
  public String issuer() {
    return "http://localhost:" + server.getAddress().getPort();
  }

  private OIDCProviderMetadata metadata() {
    OIDCProviderMetadata metadata = new OIDCProviderMetadata( new Issuer( issuer() ),
        List.of( SubjectType.PUBLIC ), URI.create( issuer() + "/keys" ) );
    metadata.setAuthorizationEndpointURI( URI.create( issuer() + "/authorize" ) );
    metadata.setTokenEndpointURI( URI.create( issuer() + "/token" ) );
    metadata.setEndSessionEndpointURI( URI.create( issuer() + "/logout" ) );
    metadata.setIDTokenJWSAlgs( List.of( JWSAlgorithm.RS256 ) );
    metadata.setCodeChallengeMethods( List.of( CodeChallengeMethod.S256 ) );
    return metadata;
  }

  /** Signs in at once and redirects back with a new code and the given state. */
  private void authorize( HttpExchange exchange ) throws IOException {
    Map<String, List<String>> query = URLUtils.parseParameters( exchange.getRequestURI().getRawQuery() );
    AuthenticationRequest request;
    try {
      request = AuthenticationRequest.parse( query );
    } catch ( com.nimbusds.oauth2.sdk.ParseException ex ) {
      send( exchange, 400, ex.getMessage() );
      return;
    }
    URI back;
    if ( !request.getClientID().getValue().equals( client ) ) {
      send( exchange, 400, "unknown client " + request.getClientID() );
      return;
    } else if ( request.getCodeChallenge() == null ) {
      back = new AuthenticationErrorResponse( request.getRedirectionURI(),
          OAuth2Error.INVALID_REQUEST.setDescription( "PKCE is required" ), request.getState(), null ).toURI();
    } else {
      AuthorizationCode code = new AuthorizationCode();
      String name = query.containsKey( "user" ) ? query.get( "user" ).get( 0 ) : user;
      codes.put( code.getValue(), new Grant( name, client, request.getRedirectionURI(),
          request.getCodeChallenge(), request.getCodeChallengeMethod(), request.getNonce() ) );
      back = new AuthenticationSuccessResponse( request.getRedirectionURI(), code, null, null,
          request.getState(), null, null ).toURI();
    }
    exchange.getResponseHeaders().set( "Location", back.toString() );
    exchange.sendResponseHeaders( 302, -1 );
    exchange.close();
  }

  /** Takes the code once; checks client, secret, redirect address and verifier; issues the tokens. */
  private void token( HttpExchange exchange ) throws IOException {
    Map<String, List<String>> form = URLUtils.parseParameters(
        new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 ) );
    String code = MultivaluedMapUtils.getFirstValue( form, "code" );
    Grant grant = code == null ? null : codes.remove( code );
    if ( grant == null ) {
      refuse( exchange, OAuth2Error.INVALID_GRANT.setDescription( "unknown or used code" ) );
      return;
    }
    String header = exchange.getRequestHeaders().getFirst( "Authorization" );
    try {
      ClientSecretBasic basic = header == null ? null : ClientSecretBasic.parse( header );
      String id = basic == null ? MultivaluedMapUtils.getFirstValue( form, "client_id" ) : basic.getClientID().getValue();
      String given = basic == null ? "" : basic.getClientSecret().getValue();
      if ( !grant.client().equals( id ) || !secret.equals( given ) ) {
        refuse( exchange, OAuth2Error.INVALID_CLIENT );
        return;
      }
      CodeVerifier verifier = new CodeVerifier( MultivaluedMapUtils.getFirstValue( form, "code_verifier" ) );
      if ( !grant.redirect().toString().equals( MultivaluedMapUtils.getFirstValue( form, "redirect_uri" ) )
          || !CodeChallenge.compute( grant.method(), verifier ).equals( grant.challenge() ) ) {
        refuse( exchange, OAuth2Error.INVALID_GRANT.setDescription( "redirect address or verifier does not match" ) );
        return;
      }
      Instant now = Instant.now();
      IDTokenClaimsSet claims = new IDTokenClaimsSet( new Issuer( issuer() ), new Subject( grant.user() ),
          List.of( new Audience( grant.client() ) ), Date.from( now.plus( Duration.ofMinutes( 5 ) ) ),
          Date.from( now ) );
      claims.setNonce( grant.nonce() );
      SignedJWT idToken = new SignedJWT( new JWSHeader.Builder( JWSAlgorithm.RS256 ).keyID( key.getKeyID() ).build(),
          claims.toJWTClaimsSet() );
      idToken.sign( new RSASSASigner( key ) );
      send( exchange, 200, new OIDCTokenResponse( new OIDCTokens( idToken, new BearerAccessToken(), null ) )
          .toJSONObject().toJSONString() );
    } catch ( Exception ex ) {
      // A malformed Authorization header or verifier, or a signing failure.
      refuse( exchange, OAuth2Error.INVALID_REQUEST.setDescription( ex.getMessage() ) );
    }
  }

  /** There is no session here to end: returns to the address given after logout. */
  private void logout( HttpExchange exchange ) throws IOException {
    String after = MultivaluedMapUtils.getFirstValue( URLUtils.parseParameters( exchange.getRequestURI().getRawQuery() ),
        "post_logout_redirect_uri" );
    if ( after == null ) {
      send( exchange, 200, "signed out" );
      return;
    }
    exchange.getResponseHeaders().set( "Location", after );
    exchange.sendResponseHeaders( 302, -1 );
    exchange.close();
  }

  private static void refuse( HttpExchange exchange, ErrorObject error ) throws IOException {
    send( exchange, error.getHTTPStatusCode(), new TokenErrorResponse( error ).toJSONObject().toJSONString() );
  }

  private static void send( HttpExchange exchange, int status, String json ) throws IOException {
    byte[] body = json.getBytes( StandardCharsets.UTF_8 );
    exchange.getResponseHeaders().set( "Content-Type", "application/json" );
    exchange.sendResponseHeaders( status, body.length );
    exchange.getResponseBody().write( body );
    exchange.close();
  }

  @Override
  public void close() {
    server.stop( 0 );
  }

  /** Runs until stopped, with the options of the header comment. */
  public static void main( String[] args ) throws Exception {
    Map<String, String> options = new java.util.HashMap<>( Map.of( "--port", "9400", "--user", "alice",
        "--client", "assets", "--secret", "" ) );
    for ( int i = 0; i + 1 < args.length; i += 2 ) {
      options.put( args[ i ], args[ i + 1 ] );
    }
    OidcProvider provider = new OidcProvider( Integer.parseInt( options.get( "--port" ) ),
        options.get( "--user" ), options.get( "--client" ), options.get( "--secret" ) );
    System.out.println( "OIDC stand-in provider: issuer " + provider.issuer() + ", client "
        + options.get( "--client" ) + ", signs in as " + options.get( "--user" ) );
  }
}
