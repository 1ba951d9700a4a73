/*
 * Runs the two browser legs of the OIDC sign-in by dispatching on the path info. The start leg
 * asks OidcLogin for the provider URL, passing the callback address and an optional tenant. The
 * callback leg rebuilds the full URL the provider returned to and lets OidcLogin.finish decide the
 * outcome. Only a LoggedIn outcome sets the session cookie, whose name is fixed from the app name
 * at construction. Any RuntimeException in either leg is logged and ends in a redirect with
 * ?sso=failed.
 */
package com.cyteto.bsm2.web;

import com.cyteto.bsm2.auth.OidcLogin;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.util.Optional;

/**
 * The redirect legs of the browser OIDC sign-in, under {@code /auth/oidc}:
 *
 * <ul>
 *   <li>{@code GET /auth/oidc/start} sends the browser to the identity provider —
 *       with the optional {@code ?tenant=…};</li>
 *   <li>{@code GET /auth/oidc/callback} comes back from it, and the {@link OidcLogin}
 *       finishes the login into a session cookie before returning to the app root.</li>
 * </ul>
 *
 * <p>Every failure of a leg redirects back to the app root with a {@code ?sso=…}
 * marker instead of showing a servlet error page.
 */
public final class OidcServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final System.Logger LOG = System.getLogger( OidcServlet.class.getName() );

	/** The path of the callback leg, appended to the origin when no redirect URI is configured. */
	public static final String CALLBACK = "/auth/oidc/callback";

	private final transient OidcLogin oidc;

	private final String cookie;


	public OidcServlet( String app, OidcLogin oidc ) {
		this.oidc = oidc;
		this.cookie = ApiServlet.cookieName( app );
	}


	@Override
	protected void doGet( HttpServletRequest request, HttpServletResponse response )
			throws IOException {
		// the callback URL carries the one-time code — keep it out of caches and referrers
		response.setHeader( "Cache-Control", "no-store" );
		response.setHeader( "Referrer-Policy", "no-referrer" );

		// A null path info becomes "", which falls to the 404 branch.
		String path = Optional.ofNullable( request.getPathInfo() ).orElse( "" );
		try {
			switch ( path ) {
			case "/start":
				// A blank or whitespace-only tenant counts as none.
				Optional<String> tenant = Optional.ofNullable( request.getParameter( "tenant" ) )
						.map( String::strip ).filter( t -> !t.isEmpty() );
				response.sendRedirect( oidc.start( redirectUri( request ), tenant ).toString() );
				return;

			case "/callback":
				String url = request.getRequestURL().toString();
				// The query string is appended again because getRequestURL leaves it out, and
				// finish needs the parameters the provider sent.
				URI callback = URI.create( request.getQueryString() == null ? url
						: url + "?" + request.getQueryString() );
				switch ( oidc.finish( callback ) ) {
				case OidcLogin.Outcome.LoggedIn in -> {
					ApiServlet.setCookie( cookie, request, response, in.success().token() );
					response.sendRedirect( app( request, "" ) );
				}
				case OidcLogin.Outcome.NoTenant none -> response.sendRedirect( app( request, "?sso=notenant" ) );
				case OidcLogin.Outcome.Failed failed -> response.sendRedirect( app( request, "?sso=failed" ) );
				}
				return;

			default:
				response.sendError( HttpServletResponse.SC_NOT_FOUND );
			}
		}
		catch ( RuntimeException e ) {
			LOG.log( System.Logger.Level.ERROR, "OIDC " + path + " failed", e );
			response.sendRedirect( app( request, "?sso=failed" ) );
		}
	}

	/**
	 * The callback URL to present to the identity provider: the configured one
	 * verbatim (an OAuth2 redirect_uri must match exactly), else derived from this
	 * request — scheme, host, port and context path.
	 */
	private String redirectUri( HttpServletRequest request ) {
		return oidc.redirectUri().orElseGet( () -> origin( request ) + CALLBACK );
	}

	/** The deployment's schemed origin with its context path, as the browser sees it. */
	static String origin( HttpServletRequest request ) {
		String origin = request.getScheme() + "://" + request.getServerName();
		boolean defaultPort = request.getScheme().equals( "https" ) && request.getServerPort() == 443
				|| request.getScheme().equals( "http" ) && request.getServerPort() == 80;
		return origin + ( defaultPort ? "" : ":" + request.getServerPort() )
				+ request.getContextPath();
	}

	/** A page under the app root: the context path, a slash and the query. */
	private static String app( HttpServletRequest request, String query ) {
		// Context /bsm with "?sso=failed" gives "/bsm/?sso=failed"; the root context gives "/".
		return request.getContextPath() + "/" + query;
	}
}
