/*
 * Serves the browser UI on the default mapping "/". A path under /ui/ is read from the class path
 * below com/cyteto/bsm2/ui/, /icon is the distribution's icon and /sso-icon the icon of the OIDC
 * login button, each answering 404 when absent. Every other path gets the page index.html, with
 * its base element set to the context path so that its relative URLs resolve from any path.
 */
package com.cyteto.bsm2.web;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * The single page UI and the files it loads.
 *
 * <ul>
 *   <li>{@code GET /ui/…} a resource of {@code com/cyteto/bsm2/ui/}, such as
 *       {@code ui/icons/sprite.svg};</li>
 *   <li>{@code GET /icon} the app icon, {@code GET /sso-icon} the SSO icon, 404 when not
 *       configured;</li>
 *   <li>{@code GET} of any other path the page, so that a reload on any address opens the UI.</li>
 * </ul>
 */
public final class UiServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/** The class path folder of the UI's files. */
	private static final String RESOURCES = "com/cyteto/bsm2/ui/";

	/** The page, which the API's session answer then fills in. */
	private static final String PAGE = "index.html";

	/** The base element as index.html writes it, for the root context. */
	private static final String BASE = "<base href=\"/\">";

	/**
	 * Content types by file extension. Tomcat's embedded context has no default MIME mappings, so
	 * the few types the UI and the icons use are named here; a file of any other type is not
	 * served, which also keeps class path folders and classes out.
	 */
	private static final Map<String, String> TYPES = Map.of(
			"html", "text/html;charset=UTF-8",
			"css", "text/css;charset=UTF-8",
			"js", "text/javascript;charset=UTF-8",
			"svg", "image/svg+xml",
			"png", "image/png",
			"ico", "image/x-icon",
			"txt", "text/plain;charset=UTF-8" );

	private final transient Optional<Path> appIcon;

	private final transient Optional<Path> ssoIcon;


	/**
	 * @param appIcon the distribution's icon.svg, if it has one
	 * @param ssoIcon the icon of the OIDC button, if configured
	 */
	public UiServlet( Optional<Path> appIcon, Optional<Path> ssoIcon ) {
		this.appIcon = appIcon;
		this.ssoIcon = ssoIcon;
	}


	@Override
	protected void doGet( HttpServletRequest request, HttpServletResponse response )
			throws IOException {
		response.setHeader( "X-Content-Type-Options", "nosniff" );
		// On the default mapping the whole path within the context is the servlet path. Tomcat has
		// already normalized it, so it holds no "..".
		String path = request.getServletPath()
				+ Optional.ofNullable( request.getPathInfo() ).orElse( "" );
		if ( path.equals( "/icon" ) ) {
			file( appIcon, response );
		}
		else if ( path.equals( "/sso-icon" ) ) {
			file( ssoIcon, response );
		}
		else if ( path.startsWith( "/ui/" ) ) {
			String name = path.substring( "/ui/".length() );
			Optional<byte[]> resource = type( name ).isEmpty() ? Optional.empty() : resource( name );
			if ( resource.isEmpty() ) {
				response.sendError( HttpServletResponse.SC_NOT_FOUND );
				return;
			}
			send( response, type( name ).get(), resource.get() );
		}
		else {
			page( request, response );
		}
	}

	/** The page, whose base points at the context root so that "api/…" and "ui/…" resolve there. */
	private void page( HttpServletRequest request, HttpServletResponse response ) throws IOException {
		Optional<byte[]> page = resource( PAGE );
		if ( page.isEmpty() ) {
			response.sendError( HttpServletResponse.SC_NOT_FOUND );
			return;
		}
		// Context /bsm gives <base href="/bsm/">; the root context keeps <base href="/">.
		String html = new String( page.get(), StandardCharsets.UTF_8 )
				.replace( BASE, "<base href=\"" + request.getContextPath() + "/\">" );
		send( response, TYPES.get( "html" ), html.getBytes( StandardCharsets.UTF_8 ) );
	}

	/** An icon file from the configuration, read on each request; 404 when none is configured. */
	private static void file( Optional<Path> icon, HttpServletResponse response ) throws IOException {
		Optional<String> type = icon.flatMap( i -> type( i.getFileName().toString() ) );
		if ( icon.isEmpty() || type.isEmpty() || !Files.isRegularFile( icon.get() ) ) {
			response.sendError( HttpServletResponse.SC_NOT_FOUND );
			return;
		}
		send( response, type.get(), Files.readAllBytes( icon.get() ) );
	}

	/** The content type of a file name, empty for a type the UI does not serve. */
	private static Optional<String> type( String name ) {
		int dot = name.lastIndexOf( '.' );
		return dot < 0 ? Optional.empty()
				: Optional.ofNullable( TYPES.get( name.substring( dot + 1 ).toLowerCase( Locale.ROOT ) ) );
	}

	/** A file of the UI from the class path, empty when there is none. */
	private static Optional<byte[]> resource( String name ) throws IOException {
		try ( InputStream in = UiServlet.class.getClassLoader().getResourceAsStream( RESOURCES + name ) ) {
			return in == null ? Optional.empty() : Optional.of( in.readAllBytes() );
		}
	}

	private static void send( HttpServletResponse response, String type, byte[] body )
			throws IOException {
		response.setContentType( type );
		response.setContentLength( body.length );
		response.getOutputStream().write( body );
	}
}
