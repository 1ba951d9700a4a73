/*
 * Answers each GET by asking the supplier for a fresh Health, mapping up to 200 and down to 503,
 * and writing a small JSON body.
 */
package com.cyteto.bsm2.web;

import com.cyteto.bsm2.runtime.Health;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

/**
 * The liveness probe: 200 while the database answers, 503 while it does not.
 * Never cached, it only ever reports the current status.
 */
public final class HealthServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private final transient Supplier<Health> health;


	public HealthServlet( Supplier<Health> health ) {
		this.health = health;
	}


	@Override
	protected void doGet( HttpServletRequest request, HttpServletResponse response ) throws IOException {
		// One call per request, so status code and body always agree.
		Health now = health.get();
		response.setStatus( now.up() ? HttpServletResponse.SC_OK
				: HttpServletResponse.SC_SERVICE_UNAVAILABLE );
		// no-store keeps caches from replaying an old status.
		response.setHeader( "Cache-Control", "no-store" );
		response.setHeader( "X-Content-Type-Options", "nosniff" );
		response.setContentType( "application/json" );
		response.setCharacterEncoding( "UTF-8" );
		// hand-built JSON
		String status = now.up() ? "up" : "down";
		// For example {"status":"up","database":"up","databaseMs":12}; databaseMs appears only
		// when the Health carries a time.
		String body = "{\"status\":\"" + status + "\",\"database\":\"" + status + "\""
				+ now.databaseMillis().map( ms -> ",\"databaseMs\":" + ms ).orElse( "" ) + "}";
		response.getOutputStream().write( body.getBytes( StandardCharsets.UTF_8 ) );
	}
}
