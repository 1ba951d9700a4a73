/*
 * Assembles a deployable directory tree for one application version under an output directory.
 * main checks the arguments and reads an optional build-info file, then calls build. build checks
 * the release flag and loads the distribution before it writes anything. It then deletes any
 * earlier tree of the same name and fills a new one through the shared copyTree, copy and write
 * helpers. Override templates are gathered per module from its resources, together with the script
 * sources their templates name. The start script, README and config samples are text blocks
 * formatted with the app name.
 */
package com.cyteto.bsm2.kit;

import com.fasterxml.jackson.databind.JsonNode;
import com.cyteto.bsm2.app.Distribution;
import com.cyteto.bsm2.config.Bootstrap;
import com.cyteto.bsm2.runtime.AppVersion;
import com.cyteto.bsm2.source.YamlReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Instant;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Writes the distribution of an application (bsm2 ADR-0078): app/ (the release: lib, the
 * distribution, the override templates of bsm2 ADR-0020 with the scripts their templates
 * reference, bin/&lt;app&gt;, VERSION), config/ with the samples (bootstrap.yaml.sample,
 * env.sample, apache-site.conf.sample, nginx-site.conf.sample) and a README with the
 * installation on an Ubuntu server.
 */
public final class DistributionBuilder {

	/**
	 * Only static methods are offered, so no instance is ever made.
	 */
	private DistributionBuilder() {
	}

	/**
	 * Arguments: app, version, modules dir, distribution dir, lib dir, output dir and, optionally,
	 * the build info file. Writes the distribution into outputDir/app-version.
	 */
	public static void main( String[] args ) {
		// Exactly six or seven arguments are accepted; any other count prints the usage line and
		// ends the JVM with status 2.
		if( args.length != 6 && args.length != 7 ) {
			System.err.println(
					"usage: DistributionBuilder <app> <version> <modules dir> " +
							"<distribution dir> <lib dir> <output dir> [<build info file>]" );
			System.exit( 2 );
		}
		// Without a build-info file the map stays empty, and build then falls back to the
		// distribution folder name, commit "unknown", dirty false and release false.
		Map<String, String> info = Map.of();
		if( args.length == 7 ) {
			// A failure to read the file is rethrown unchecked here, before the catch below is
			// reached, so it ends main with a stack trace rather than exit status 1.
			try( InputStream in = Files.newInputStream( Path.of( args[6] ) ) ) {
				info = AppVersion.buildInfo( in );
			} catch( IOException ex ) {
				throw new UncheckedIOException( "Cannot read " + args[6], ex );
			}
		}
		Path root;
		// Only IllegalStateException is turned into a message and exit status 1; this covers the
		// release check and a missing classpath resource.
		try {
			root = build( args[0], args[1], Path.of( args[2] ), Path.of( args[3] ),
					Path.of( args[4] ), Path.of( args[5] ), info, Instant.now() );
		} catch( IllegalStateException ex ) {
			System.err.println( ex.getMessage() );
			System.exit( 1 );
			// The compiler does not know that System.exit never returns, so this return keeps root
			// definitely assigned for the print below.
			return;
		}
		System.out.println( "bsm2: distribution in " + root );
	}

	/** See {@link #build(String, String, Path, Path, Path, Path, Map, Instant)}.*/
	public static Path build( String app, String version, Path modules, Path distribution,
			Path lib, Path output ) {
		// Convenience form with no build information, stamped with the current time.
		return build( app, version, modules, distribution, lib, output, Map.of(), Instant.now() );
	}

	/**
	 * Assembles the distribution. The build information (distribution, commit, dirty, release)
	 * describes the version; with release=true the build fails unless the version is a release.
	 * Also fails if the distribution does not load.
	 */
	public static Path build( String app, String version, Path modules, Path distribution,
			Path lib, Path output, Map<String, String> info, Instant now ) {
		// Each field of the version description falls back to a default when the build info lacks
		// its key; the bsm2 version is taken from the jars in lib.
		var what = new AppVersion( app, version,
				info.getOrDefault( "distribution", distribution.getFileName().toString() ),
				info.getOrDefault( "commit", "unknown" ),
				Boolean.parseBoolean( info.getOrDefault( "dirty", "false" ) ),
				Optional.of( now ), bsm2( lib ), true );
		// The release check runs only when the build info asks for a release, and it runs before
		// anything is deleted or written, so a failed check leaves any earlier output untouched.
		if( Boolean.parseBoolean( info.getOrDefault( "release", "false" ) ) && !what.release() ) {
			throw new IllegalStateException( "Not a release: " + what.describe() +
					". A release needs committed sources of the app and of bsm2 " +
					"(commit, then ant publish-local in bsm2)." );
		}
		// Loading the distribution serves as validation; because it comes before the delete, a
		// distribution that fails to load also keeps the previous tree in place.
		Distribution.load( distribution );
		// For example, app "shop" and version "1.2" give outputDir/shop-1.2.
		var root = output.resolve( app + "-" + version );
		// The whole earlier tree is removed first, so files that were dropped from the inputs do
		// not linger in the new distribution.
		delete( root );
		var appDir = root.resolve( "app" );
		// Only .jar files are copied, at any depth, keeping their paths relative to lib.
		copyTree( lib, appDir.resolve( "lib" ), p -> p.toString().endsWith( ".jar" ) );
		// Everything in the distribution is copied except the .gitkeep placeholders.
		copyTree( distribution, appDir.resolve( "distribution" ),
				p -> !p.getFileName().toString().equals( ".gitkeep" ) );
		overrideTemplates( modules, appDir.resolve( "override-templates" ) );
		// The start script is the only file written with the executable flag.
		write( appDir.resolve( "bin" ).resolve( app ), startScript( app ), true );
		write( appDir.resolve( "VERSION" ), what.format(), false );
		// A missing classpath resource throws IllegalStateException at this point, after part of
		// the tree has already been written.
		write( root.resolve( "config" ).resolve( "bootstrap.yaml.sample" ),
				resource( "/com/cyteto/bsm2/config/bootstrap.sample.yaml" ), false );
		write( root.resolve( "config" ).resolve( "env.sample" ), envSample( app ), false );
		write( root.resolve( "config" ).resolve( "apache-site.conf.sample" ),
				apacheSample( app ), false );
		write( root.resolve( "config" ).resolve( "nginx-site.conf.sample" ),
				nginxSample( app ), false );
		write( root.resolve( "README.txt" ), readme( app, version ), false );
		return root;
	}

	/** The bsm2 version: from the first bsm2 jar in lib, else the running one. */
	private static AppVersion.Bsm2 bsm2( Path lib ) {
		// Files.list looks only at the top level of lib, and the name must match bsm2-*.jar as a
		// whole. With several matches, findFirst takes whichever one the directory listing yields
		// first. If lib cannot be listed, for example because it does not exist, the running bsm2
		// version is used instead.
		try( Stream<Path> jars = Files.list( lib ) ) {
			return jars.filter( p -> p.getFileName().toString().matches( "bsm2-.*\\.jar" ) )
					.findFirst().map( AppVersion::bsm2 )
					.orElseGet( AppVersion::running );
		} catch( IOException ex ) {
			return AppVersion.running();
		}
	}

	/** app/override-templates: copy-over layer of this release (bsm2 ADR-0020). */
	static void overrideTemplates( Path modules, Path target ) {
		// The README is written even when no module qualifies, so the directory always exists.
		write( target.resolve( "README.txt" ), """
				Override templates (bsm2 ADR-0020). The app never reads this directory.

				To change a template, a text or a script of this release on the spot, copy the file to the same
				path in the overrides location (e.g. /opt/<app>/overrides/modules/servers/templates/OpsServer.yaml),
				change it there, and send the changed file to the developers, so the next release contains it.
				Overrides are dropped (moved to overrides/.expired/<version>) when a new release is installed.
				""", false );
		// Modules come in sorted order, and a directory counts as a module only if
		// resources/module.yaml is a regular file.
		for( var module : directories( modules ) ) {
			var resources = module.resolve( "resources" );
			var descriptor = resources.resolve( "module.yaml" );
			if( !Files.isRegularFile( descriptor ) ) {
				continue;
			}
			var name = module.getFileName().toString();
			var out = target.resolve( "modules" ).resolve( name );
			// A missing templates, i18n or choices folder is skipped without error by copyTree.
			copyTree( resources.resolve( "templates" ), out.resolve( "templates" ),
					p -> p.toString().endsWith( ".yaml" ) );
			copyTree( resources.resolve( "i18n" ), out.resolve( "i18n" ),
					p -> p.toString().endsWith( ".yaml" ) );
			copyTree( resources.resolve( "choices" ), out.resolve( "choices" ),
					p -> p.toString().endsWith( ".yaml" ) );
			// Templates, texts and choices are copied even without a package; only the script
			// sources need one.
			var javaPackage = javaPackage( descriptor );
			if( javaPackage == null ) {
				continue;
			}
			// scriptReferences reads only the top level of templates, while copyTree above also
			// copies nested template files.
			for( var script : scriptReferences( resources.resolve( "templates" ) ) ) {
				// A reference that contains a dot is treated as fully qualified; otherwise it is
				// prefixed with the package. For example, package com.x.servers and script Sync
				// give java/com/x/servers/Sync.java, while a.b.Run gives java/a/b/Run.java.
				var className = script.indexOf( '.' ) >= 0 ? script : javaPackage + "." + script;
				var source = module.resolve( "java" )
						.resolve( className.replace( '.', '/' ) + ".java" );
				// A reference with no matching source file is skipped without error; the sources
				// that are found are stored flat in scripts/ under their file names.
				if( Files.isRegularFile( source ) ) {
					copy( source, out.resolve( "scripts" ).resolve( source.getFileName() ) );
				}
			}
		}
	}

	/** The Java package from the module descriptor, or null. */
	private static String javaPackage( Path descriptor ) {
		// An absent result from readOrEmpty becomes null here, which leads to a null package.
		var root = new YamlReader().readOrEmpty( descriptor.toString(), read( descriptor ) )
				.orElse( null );
		// path() returns a missing node instead of null for an absent key, so the check is
		// null-safe; a package that is absent or not a string gives null.
		return root != null && root.path( "package" ).isTextual() ? root.get( "package" ).asText() : null;
	}

	/**
	 * The script names referenced by the templates (onChange and computed of fields, script and
	 * condition of actions), in the order of their appearance.
	 */
	static Set<String> scriptReferences( Path templates ) {
		// The LinkedHashSet keeps the order of first appearance and drops duplicates across all
		// template files, which are read in sorted name order.
		Set<String> scripts = new LinkedHashSet<>();
		var yaml = new YamlReader();
		for( var file : files( templates, ".yaml" ) ) {
			var root = yaml.read( file.toString(), read( file ) );
			// When fields or actions is absent, path() yields a missing node and forEach does
			// nothing; when it is a mapping, forEach visits its values.
			root.path( "fields" ).forEach( f -> {
				// get returns null for an absent key or for an element that is not an object;
				// addText ignores both cases.
				addText( scripts, f.get( "onChange" ) );
				addText( scripts, f.get( "computed" ) );
			} );
			root.path( "actions" ).forEach( a -> {
				addText( scripts, a.get( "script" ) );
				addText( scripts, a.get( "condition" ) );
			} );
		}
		return scripts;
	}

	/**
	 * Values that are not text, such as numbers or nested objects, are not treated as script
	 * names.
	 */
	private static void addText( Set<String> scripts, JsonNode node ) {
		if( node != null && node.isTextual() ) {
			scripts.add( node.asText() );
		}
	}

	/** app/bin/&lt;app&gt;: starts the app through the launcher; locations below the root (bsm2 ADR-0016). */
	static String startScript( String app ) {
		// The variable names for the root and the initial admin password come from Bootstrap, so
		// the script and the app agree on them.
		var root = Bootstrap.environmentName( app, "root" );
		var password = Bootstrap.environmentName( app, "admin.password" );
		// %1$s is the app name, %2$s the root variable and %3$s the password variable. The doubled
		// backslash gives the shell a single line-continuation backslash. pwd -P resolves app to
		// the real release directory, so the classpath is fixed even when the link is later
		// switched. When the root variable is unset, it defaults to the directory that contains
		// app.
		return """
				#!/bin/sh
				# Starts %1$s (a bsm2 app). Locations below the root (bsm2 ADR-0016):
				#   app/        this release (read only)       config/     bootstrap.yaml (optional)
				#   data/       database, uploads (back up)    overrides/  emergency changes (back up)
				# The root is the directory that contains app/, unless %2$s is set.
				# More settings: config/bootstrap.yaml (see config/bootstrap.yaml.sample) or environment variables.
				# First start: the tenant main and its user admin are created; the password is written to
				# data/initial-admin-password, unless %3$s is set.
				# Commands instead of the server (bsm2 ADR-0066):
				#   users [<tenant>]                  the tenants and their users (bsm2 ADR-0086)
				#   reset-password <tenant> <login>   prints a one-time password, to be changed at the next login
				#   create-admin <tenant> <login> [--system-admin]   a new administrator with a one-time password
				#   version | systemd-unit [<user>] | backup [<dir>] | update <tarball> | rollback
				# JAVA (default: java, JDK 25 or newer) and JAVA_OPTS (e.g. -Xmx1g) may be set.
				set -e
				# ROOT/app, after an update a link to releases/<release> (bsm2 ADR-0079); the JVM loads its jars
				# from the release itself, so switching the link never changes the classes of a running JVM
				app_link=$(cd "$(dirname "$0")/.." && pwd)
				app_dir=$(cd "$app_link" && pwd -P)
				if [ -z "$%2$s" ]; then
				  %2$s=$(dirname "$app_link")
				  export %2$s
				fi
				exec "${JAVA:-java}" -Dfile.encoding=UTF-8 -Duser.language=en --enable-native-access=ALL-UNNAMED $JAVA_OPTS \\
				  -cp "$app_dir/lib/*" com.cyteto.bsm2.server.Launcher %1$s "$@"
				""".formatted( app, root, password );
	}

	/** The README of the distribution: installation of ADR-0078 on a Ubuntu server. */
	static String readme( String app, String version ) {
		// The environment prefix for the app, with trailing underscores removed, so that appending
		// _ADMIN_PASSWORD in the text yields exactly one underscore.
		var upper = Bootstrap.environmentName( app, "" ).replaceAll( "_+$", "" );
		// The text is filled by formatted with app, version and the prefix, so any literal percent
		// sign added to it must be written as %%.
		return """
				%1$s %2$s (a bsm2 app). app/VERSION says exactly what this is; app/bin/%1$s version too.

				Installation on Ubuntu (bsm2 ADR-0078). The place is yours: /opt/%1$s, /home/%1$s/app ...
				Below it is ROOT, e.g. /opt/%1$s (so /opt/%1$s/app/bin/%1$s exists).

				  1. Java 25, e.g. Eclipse Temurin (https://adoptium.net/installation/linux/):
				       sudo apt install -y wget gpg
				       wget -qO - https://packages.adoptium.net/artifactory/api/gpg/key/public \\
				         | gpg --dearmor | sudo tee /etc/apt/trusted.gpg.d/adoptium.gpg > /dev/null
				       echo "deb https://packages.adoptium.net/artifactory/deb $(. /etc/os-release; echo $VERSION_CODENAME) main" \\
				         | sudo tee /etc/apt/sources.list.d/adoptium.list
				       sudo apt update && sudo apt install -y temurin-25-jdk
				     Another Java: JAVA=/path/to/bin/java in config/env.
				  2. An OS user that runs %1$s (its home holds e.g. SSH keys the app uses):
				       sudo useradd --system --create-home --shell /bin/bash %1$s
				  3. Unpack; app/ stays root's, the user writes data/, overrides/ and work/:
				       sudo mkdir -p ROOT && sudo tar -xzf %1$s-%2$s.tar.gz -C ROOT --strip-components=1
				       sudo mkdir -p ROOT/data ROOT/overrides ROOT/work
				       sudo chown -R %1$s: ROOT/data ROOT/overrides ROOT/work ROOT/config
				  4. Settings: ROOT/config/bootstrap.yaml from bootstrap.yaml.sample (port, database, OIDC,
				     HTTPS). Secrets only as env:NAME there, their values in ROOT/config/env (from env.sample):
				       sudo -u %1$s cp ROOT/config/env.sample ROOT/config/env && sudo chmod 600 ROOT/config/env
				     Without bootstrap.yaml %1$s listens on localhost:8080 with SQLite in ROOT/data.
				  5. As a service:
				       sudo ROOT/app/bin/%1$s systemd-unit %1$s | sudo tee /etc/systemd/system/%1$s.service
				       sudo systemctl daemon-reload && sudo systemctl enable --now %1$s
				       journalctl -u %1$s -f
				  6. Reachable from outside, one of:
				     - Apache or nginx in front with HTTPS: config/apache-site.conf.sample or
				       config/nginx-site.conf.sample; %1$s stays on localhost.
				     - HTTPS in %1$s itself: http.host 0.0.0.0, http.port 443, http.tls.certificate and
				       http.tls.key (PEM, e.g. Let's Encrypt), http.redirectPort 80; then step 5 again (the unit
				       allows ports below 1024). After certbot renews: sudo systemctl restart %1$s.
				  7. Log in as admin (tenant main) with the password from ROOT/data/initial-admin-password
				     (or %3$s_ADMIN_PASSWORD in config/env before the first start); change it, delete the file.

				Commands (instead of the server, on the same data; as the app's user):
				  app/bin/%1$s version                            what is installed
				  app/bin/%1$s users [<tenant>]                   the tenants and their logins
				  app/bin/%1$s reset-password <tenant> <login>    a one-time password (locked out)
				  app/bin/%1$s create-admin <tenant> <login> [--system-admin]
				                                                  a new administrator, one-time password
				  app/bin/%1$s systemd-unit [<user>]              the unit of step 5
				  app/bin/%1$s backup [<directory>]               see Backup
				  app/bin/%1$s update <tarball> | rollback        see Update

				Monitoring (groundhog, a load balancer): GET https://<host>/api/health, no login: 200 and
				{"status":"up",...} while %1$s can work, 503 when its database does not answer. In groundhog: an
				app of type generic with this URL and the expected text "status":"up".

				MySQL or MariaDB instead of SQLite: InnoDB (bsm2 refuses MyISAM), a database with
				CHARACTER SET utf8mb4 COLLATE utf8mb4_bin, db.url / db.user / db.password in bootstrap.yaml.

				Locations (back up config, data and overrides; app is replaced by an update):
				  app/        this release: libraries, distribution, override templates, VERSION
				  config/     bootstrap.yaml, env, web.xml (optional)
				  data/       database and uploads, written by %1$s
				  overrides/  emergency changes of templates, texts and scripts (see app/override-templates)
				  work/       caches, may be deleted while %1$s is stopped

				Backup (also while %1$s runs; the zip holds config/env, so only its owner reads it):
				  sudo -u %1$s ROOT/app/bin/%1$s backup [<directory>]        default ROOT/backups
				  Restore: unzip; SQLite: stop %1$s, database.db to ROOT/data/%1$s.db (or the file of db.url);
				  MySQL/MariaDB: mysql -u <user> -p <database> < database.sql. config/, overrides/, data/ alike.

				Update (keeps the last 3 releases in ROOT/releases, app becomes a link to the current one):
				  sudo systemctl stop %1$s
				  sudo -u %1$s ROOT/app/bin/%1$s update %1$s-<new version>.tar.gz     backup, unpack, switch
				  sudo systemctl start %1$s
				  Back to the previous release: stop, ROOT/app/bin/%1$s rollback, start. A newer release may
				  have added columns to the database; the older one ignores them.
				  Note: releases/ must be writable by the user who runs update (or run update with sudo).

				Without a service: ROOT/app/bin/%1$s starts it in the foreground.
				""".formatted( app, version, upper );
	}

	/** config/env.sample: settings read by the systemd unit. */
	static String envSample( String app ) {
		// This uses the same prefix derivation as readme, so the variable names in the sample
		// match those in the README.
		var upper = Bootstrap.environmentName( app, "" ).replaceAll( "_+$", "" );
		// Lines stay commented out so that a plain copy to config/env sets nothing until each
		// value is filled in.
		return """
				# The environment of %1$s, read by its systemd unit ("app/bin/%1$s systemd-unit", bsm2 ADR-0078).
				# Copy to config/env, readable only by the app's user (chmod 600). Secrets named in
				# bootstrap.yaml as env:NAME live here, never in bootstrap.yaml.
				#DB_PASSWORD=
				#OIDC_CLIENT_SECRET=
				# Java and its options:
				#JAVA=/usr/lib/jvm/temurin-25-jdk-amd64/bin/java
				#JAVA_OPTS=-Xmx1g
				# The first start only: the admin's password (else data/initial-admin-password) and the first tenant
				#%2$s_ADMIN_PASSWORD=
				#%2$s_INITIAL_TENANT=main
				""".formatted( app, upper );
	}

	/** config/apache-site.conf.sample: Apache in front of the app (bsm2 ADR-0078). */
	static String apacheSample( String app ) {
		// Only %1$s is used here; any literal percent sign added to the template would need
		// doubling for formatted.
		return """
				# Apache in front of %1$s (bsm2 ADR-0078): HTTPS here, %1$s on localhost:8080 (http.host localhost).
				#   sudo a2enmod ssl proxy proxy_http headers
				#   sudo cp apache-site.conf.sample /etc/apache2/sites-available/%1$s.conf   # adapt names and paths
				#   sudo a2ensite %1$s && sudo systemctl reload apache2
				# Under a path (https://apps.example.com/%1$s/): http.contextPath /%1$s in bootstrap.yaml and
				#   ProxyPass /%1$s/ http://localhost:8080/%1$s/ (and ProxyPassReverse alike).
				# OIDC: register https://%1$s.example.com/auth/oidc/callback at the provider.
				<VirtualHost *:80>
				    ServerName %1$s.example.com
				    Redirect permanent / https://%1$s.example.com/
				</VirtualHost>

				<VirtualHost *:443>
				    ServerName %1$s.example.com
				    SSLEngine on
				    SSLCertificateFile /etc/letsencrypt/live/%1$s.example.com/fullchain.pem
				    SSLCertificateKeyFile /etc/letsencrypt/live/%1$s.example.com/privkey.pem

				    ProxyPreserveHost On
				    RequestHeader set X-Forwarded-Proto "https"
				    ProxyTimeout 300
				    ProxyPass / http://localhost:8080/
				    ProxyPassReverse / http://localhost:8080/
				</VirtualHost>
				""".formatted( app );
	}

	/** config/nginx-site.conf.sample: nginx in front of the app (bsm2 ADR-0078). */
	static String nginxSample( String app ) {
		// The $host, $scheme and $request_uri variables pass through formatted unchanged because
		// they contain no percent sign.
		return """
				# nginx in front of %1$s (bsm2 ADR-0078): HTTPS here, %1$s on localhost:8080 (http.host localhost).
				#   sudo cp nginx-site.conf.sample /etc/nginx/sites-available/%1$s   # adapt names and paths
				#   sudo ln -s /etc/nginx/sites-available/%1$s /etc/nginx/sites-enabled/ && sudo systemctl reload nginx
				# Under a path: http.contextPath /%1$s and location /%1$s/ { proxy_pass http://127.0.0.1:8080/%1$s/; ... }
				# OIDC: register https://%1$s.example.com/auth/oidc/callback at the provider.
				server {
				    listen 80;
				    server_name %1$s.example.com;
				    return 301 https://$host$request_uri;
				}

				server {
				    listen 443 ssl;
				    server_name %1$s.example.com;
				    ssl_certificate /etc/letsencrypt/live/%1$s.example.com/fullchain.pem;
				    ssl_certificate_key /etc/letsencrypt/live/%1$s.example.com/privkey.pem;

				    location / {
				        proxy_pass http://127.0.0.1:8080;
				        proxy_set_header Host $host;
				        proxy_set_header X-Forwarded-For $proxy_add_x_forwarded_for;
				        proxy_set_header X-Forwarded-Proto $scheme;
				        proxy_read_timeout 300s;
				    }
				}
				""".formatted( app );
	}

	/**
	 * The leading slash makes the name absolute on the classpath, not relative to this class's
	 * package.
	 */
	private static String resource( String name ) {
		try( InputStream in = DistributionBuilder.class.getResourceAsStream( name ) ) {
			// getResourceAsStream returns null when the resource is absent, and that case is
			// reported as IllegalStateException.
			if( in == null ) {
				throw new IllegalStateException( "Missing resource " + name );
			}
			return new String( in.readAllBytes(), StandardCharsets.UTF_8 );
		} catch( IOException ex ) {
			throw new UncheckedIOException( ex );
		}
	}

	/**
	 * A missing source directory is a no-op, and the include predicate is tested on the full path
	 * of each regular file.
	 */
	private static void copyTree( Path from, Path to, Predicate<Path> include ) {
		if( !Files.isDirectory( from ) ) {
			return;
		}
		try( Stream<Path> walk = Files.walk( from ) ) {
			for( var file : walk
					.filter( Files::isRegularFile )
					.filter( include )
					.toList() ) {
				// The relative path is converted to a string before it is resolved, so from and to
				// may belong to different file systems without a provider mismatch.
				copy( file, to.resolve( from.relativize( file ).toString() ) );
			}
		} catch( IOException ex ) {
			throw new UncheckedIOException( ex );
		}
	}

	private static void copy( Path from, Path to ) {
		try {
			// Missing parent directories are created, and an existing target is overwritten.
			Files.createDirectories( to.getParent() );
			Files.copy( from, to, StandardCopyOption.REPLACE_EXISTING );
		} catch( IOException ex ) {
			throw new UncheckedIOException( ex );
		}
	}

	/**
	 * Files.writeString truncates an existing file, so a repeated write replaces its content.
	 */
	private static void write( Path file, String content, boolean executable ) {
		try {
			Files.createDirectories( file.getParent() );
			Files.writeString( file, content, StandardCharsets.UTF_8 );
			// Permissions are set only on file systems with a POSIX attribute view; elsewhere the
			// file is written without the executable bit.
			if( executable && file.getFileSystem().supportedFileAttributeViews().contains( "posix" ) ) {
				Files.setPosixFilePermissions(
						file, PosixFilePermissions.fromString( "rwxr-xr-x" ) );
			}
		} catch( IOException ex ) {
			throw new UncheckedIOException( ex );
		}
	}

	private static String read( Path file ) {
		try {
			return Files.readString( file, StandardCharsets.UTF_8 );
		} catch( IOException ex ) {
			throw new UncheckedIOException( ex );
		}
	}

	/**
	 * Only the direct subdirectories are returned, sorted so that modules are processed in a
	 * stable order; a missing directory gives an empty list.
	 */
	private static List<Path> directories( Path dir ) {
		if( !Files.isDirectory( dir ) ) {
			return List.of();
		}
		try( Stream<Path> list = Files.list( dir ) ) {
			return list
					.filter( Files::isDirectory )
					.sorted()
					.toList();
		} catch( IOException ex ) {
			throw new UncheckedIOException( ex );
		}
	}

	/**
	 * The filter tests the suffix of the whole path string and does not check for regular files;
	 * the results are sorted so that reference order is stable.
	 */
	private static List<Path> files( Path dir, String extension ) {
		if( !Files.isDirectory( dir ) ) {
			return List.of();
		}
		try( Stream<Path> list = Files.list( dir ) ) {
			return list
					.filter( p -> p.toString().endsWith( extension ) )
					.sorted()
					.toList();
		} catch( IOException ex ) {
			throw new UncheckedIOException( ex );
		}
	}

	private static void delete( Path dir ) {
		if( !Files.exists( dir ) ) {
			return;
		}
		try( Stream<Path> walk = Files.walk( dir ) ) {
			// In reverse path order each child sorts before its parent, so every directory is
			// already empty by the time it is deleted.
			for( var path : walk
					.sorted( Comparator.reverseOrder() )
					.toList() ) {
				Files.delete( path );
			}
		} catch( IOException ex ) {
			throw new UncheckedIOException( ex );
		}
	}
}
