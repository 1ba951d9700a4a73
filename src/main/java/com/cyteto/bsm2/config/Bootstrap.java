/*
 * Builds an immutable startup configuration from system properties, environment variables,
 * bootstrap.yaml and built-in defaults, with nested records for locations, database, HTTP with
 * optional TLS, and authentication with optional OIDC. load first fixes the root and config
 * directory from properties and environment only, then reads bootstrap.yaml if present into a flat
 * key map, then asks a private Lookup for each setting, which remembers where every value came
 * from. Checks record problems instead of throwing, fall back to defaults and go on, so
 * failOnProblems can raise one SourceException listing everything at the end. describe renders the
 * result as log lines.
 */
package com.cyteto.bsm2.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.cyteto.bsm2.source.Location;
import com.cyteto.bsm2.source.Problem;
import com.cyteto.bsm2.source.SourceException;
import com.cyteto.bsm2.source.YamlReader;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * The bootstrap configuration read from {@code bootstrap.yaml} and
 * from overrides - directories, the database, HTTP and how clients
 * authenticate.
 * <p>
 * A value is searched in this order: system property, then
 * environment variable, then {@code bootstrap.yaml}, then the
 * default. Both property and variable names carry the app name.
 * <p>
 * 'root' locates everything else: by default app, config, data,
 * overrides and work lie below it. 'root' and 'config.dir' are
 * searched only as system property and environment variable -
 * the file cannot say where it lies itself.
 * <p>
 * Loading reports all problems found at once, each with its
 * origin: variable, property, file or default.
 */
public record Bootstrap(
   String app,
   Locations locations,
   Database database,
   Http http,
   Authentication auth
) {

   /** The file in the config directory which carries the bootstrap settings. */
   public static final String FILE = "bootstrap.yaml";

   /** The sample configuration shipped with the application. */
   public static final String SAMPLE_RESOURCE = "/com/cyteto/bsm2/config/bootstrap.sample.yaml";

   /**
    * The only keys a bootstrap.yaml may carry -
    * an unknown key in there is a problem.
    * System property and environment variable take precedence
    * over the file.
    */
   public static final List<String> FILE_KEYS = List.of(
      "app.dir",
      "data.dir",
      "overrides.dir",
      "work.dir",
      "db.url",
      "db.user",
      "db.password",
      "http.host",
      "http.port",
      "http.contextPath",
      "auth.password.active",
      "auth.oidc.active",
      "auth.oidc.issuer",
      "auth.oidc.clientId",
      "auth.oidc.clientSecret",
      "auth.oidc.claim",
      "auth.oidc.scope",
      "auth.oidc.redirectUri",
      "auth.oidc.label",
      "auth.oidc.icon",
      "http.tls.certificate",
      "http.tls.key",
      "http.redirectPort"
   );



   /** Where everything of the app lives. */
   public record Locations(
      Path app,
      Path config,
      Path data,
      Path overrides,
      Path work,
      Path root
   ) {

      // The root defaults to the parent of the absolute app directory
      public Locations( Path app, Path config, Path data, Path overrides, Path work ) {
         // getParent is taken after making the path absolute and normalized, so an app directory
         // /opt/x/app yields /opt/x as root.
         this( app, config, data, overrides, work, app.toAbsolutePath().normalize().getParent() );
      }

   }


   /** The database connection as values, not yet opened. */
   public record Database(
      String url,
      String user,
      Secret password
   ) {
   }


   /**
    * Where and how the app listens for clients.
    * tls is empty for plain HTTP. redirectPort 0 means
    * no redirect listener.
    */
   public record Http(
      String host,
      int port,
      String contextPath,
      Optional<Tls> tls,
      int redirectPort
   ) {
      // Plain HTTP without redirect listener
      public Http( String host, int port, String contextPath ) {
         // Delegates with no TLS and redirect port 0, which describe also treats as no redirect.
         this( host, port, contextPath, Optional.empty(), 0 );
      }
   }


   /**
    * HTTPS: the certificate and key files, resolved against the
    * config directory if not given as absolute paths.
    * The files are checked to be readable when the bootstrap
    * is loaded.
    */
   public record Tls(
      Path certificate,
      Path key
   ) {
   }


   /**
    * How users may authenticate.
    * Password and OIDC are switched on independently;
    * both at once is allowed.
    */
   public record Authentication(
      boolean password,
      Optional<Oidc> oidc
   ) {

      /** Password authentication alone. */
      public static final Authentication PASSWORD = new Authentication( true, Optional.empty() );

   }


   /**
    * The OIDC configuration.
    * The issuer is the base URL of the identity provider.
    * redirectUri is empty if not configured.
    * scope is separated by spaces.
    * The label defaults to the host name of the issuer.
    * The icon is a file resolved against the config directory:
    * svg, png or ico.
    */
   public record Oidc(
      String issuer,
      String clientId,
      Secret clientSecret,
      String claim,
      String scope,
      String redirectUri,
      String label,
      Optional<Path> icon
   ) {

      /** The allowed icon file extensions. */
      public static final List<String> ICON_TYPES = List.of( "svg", "png", "ico" );

      // Label from the issuer's host, no icon
      public Oidc( String issuer, String clientId, Secret clientSecret,
                   String claim, String scope, String redirectUri ) {
         // The label comes from host, so a malformed issuer gives an empty label rather than an
         // exception.
         this( issuer, clientId, clientSecret, claim, scope, redirectUri, host( issuer ), Optional.empty() );
      }


      /**
       * Only label and icon are checked for null here; the other components are taken as given.
       */
      public Oidc {
         Objects.requireNonNull( label, "label" );
         Objects.requireNonNull( icon, "icon" );
      }


      /** The host name of the issuer, empty if there is none. */
      static String host( String issuer ) {
         try {
            // getHost is null for a URI without an authority part, such as a bare relative string,
            // and that becomes an empty host.
            String host = new URI( issuer ).getHost();
            return host == null ? "" : host;
         }
         catch ( URISyntaxException ex ) {
            return "";
         }
      }

   }


   /**
    * A null in any of the five components throws a NullPointerException naming it.
    */
   public Bootstrap {
      Objects.requireNonNull( app, "app" );
      Objects.requireNonNull( locations, "locations" );
      Objects.requireNonNull( database, "database" );
      Objects.requireNonNull( http, "http" );
      Objects.requireNonNull( auth, "auth" );
   }


   /**
    * The bootstrap read from this JVM's system properties and
    * environment variables and from bootstrap.yaml.
    */
   public static Bootstrap load( String app ) {
      Map<String, String> properties = new HashMap<>();
      // Properties holds Object keys and values, so each is turned into text in a plain string map
      // that the other load can use like the environment.
      System.getProperties().forEach( ( k, v ) -> properties.put( k.toString(), v.toString() ) );
      return load( app, System.getenv(), properties );
   }


   /**
    * The bootstrap read from the given environment and properties
    * and from bootstrap.yaml, in the above order.
    */
   public static Bootstrap load( String app, Map<String, String> environment,
        Map<String, String> properties ) {
      final Lookup lookup = new Lookup( app, environment, properties );

      // root and config.dir come only from properties and environment;
      // the rest may also come from the file
      Path root = Path.of( lookup.outside( "root", "/opt/" + app ) );
      // Path.resolve keeps an absolute override unchanged and places a relative one below root.
      Path config = root.resolve( lookup.outside( "config.dir", root.resolve( "config" ).toString() ) );
      Path file = config.resolve( FILE );
      // A missing file is no problem: every file key then comes from properties, environment or
      // its default.
      if ( Files.isRegularFile( file ) ) {
         lookup.readFile( file );
      }

      // Same resolve rule as for the config directory: relative values land below root, absolute
      // ones stay as they are.
      Path appDir = root.resolve( lookup.get( "app.dir", root.resolve( "app" ).toString() ) );
      Path data = root.resolve( lookup.get( "data.dir", root.resolve( "data" ).toString() ) );
      Path overrides = root.resolve( lookup.get( "overrides.dir", root.resolve( "overrides" ).toString() ) );
      Path work = root.resolve( lookup.get( "work.dir", root.resolve( "work" ).toString() ) );
      // The default database is an SQLite file named after the app inside the data directory, so
      // it follows an overridden data.dir.
      String url = lookup.get( "db.url", "jdbc:sqlite:" + data.resolve( app + ".db" ) );
      String user = lookup.get( "db.user", "" );
      Secret password = lookup.secret( "db.password", config );

      String host = lookup.get( "http.host", "localhost" );
      // If the text is no whole number from 0 to 65535, a problem is recorded and 8080 is used so
      // loading can continue.
      int port = lookup.port( "http.port", 8080 );
      String contextPath = lookup.get( "http.contextPath", "/" );
      // Checked after the lookup so the problem carries the origin get just recorded for this key.
      if ( !contextPath.startsWith( "/" ) ) {
         lookup.problem( "http.contextPath", "must start with /" );
      }

      Authentication auth = authentication( lookup, config );
      Optional<Tls> tls = tls( lookup, config );
      // Stays 0 when the setting is blank, whether unset or only spaces, and then neither check
      // below runs.
      int redirectPort = 0;
      // The redirect listener is optional - only set values are checked
      if ( !lookup.get( "http.redirectPort", "" ).isBlank() ) {
         redirectPort = lookup.port( "http.redirectPort", 0 );
         if ( tls.isEmpty() ) {
            lookup.problem( "http.redirectPort", "needs http.tls (it redirects to HTTPS)" );
         }
         else if ( redirectPort == port ) {
            // Example: http.port 8443 with redirectPort 8443 would put both listeners on one port,
            // so it is reported.
            lookup.problem( "http.redirectPort", "must differ from http.port" );
         }
      }

      // Problems from parsing the file, from the lookups and from the cross-checks are all thrown
      // together here; nothing is built if any exist.
      lookup.failOnProblems();
      // The root is stored absolute and normalized, while the other paths keep whatever form
      // resolve gave them.
      return new Bootstrap(
         app,
         new Locations( appDir, config, data, overrides, work, root.toAbsolutePath().normalize() ),
         new Database( url, user, password ),
         new Http( host, port, contextPath, tls, redirectPort ),
         auth
      );
   }


   // Both pieces of HTTPS come together or not at all -
   // one without the other is a problem
   private static Optional<Tls> tls( Lookup lookup, Path config ) {
      // strip makes a value of only spaces count as unset, like an empty one.
      String certificate = lookup.get( "http.tls.certificate", "" ).strip();
      String key = lookup.get( "http.tls.key", "" ).strip();
      if ( certificate.isEmpty() && key.isEmpty() ) {
         return Optional.empty();
      }
      if ( certificate.isEmpty() || key.isEmpty() ) {
         // Names whichever of the two is missing, so the problem carries that key's origin,
         // default when it was never set.
         lookup.problem( certificate.isEmpty() ? "http.tls.certificate" : "http.tls.key",
            "is needed too: HTTPS needs certificate and key" );
         return Optional.empty();
      }
      // Relative file names are taken from the config directory and absolute ones stay; normalize
      // removes dot segments.
      Tls tls = new Tls(
         config.resolve( certificate ).normalize(),
         config.resolve( key ).normalize()
      );
      // Unreadable files are reported at load time
      for ( var file : List.of(
            Map.entry( "http.tls.certificate", tls.certificate() ),
            Map.entry( "http.tls.key", tls.key() ) ) ) {
         // Both files are checked so two bad files give two problems; the Tls is still returned so
         // loading keeps collecting problems.
         if ( !Files.isReadable( file.getValue() ) ) {
            lookup.problem( file.getKey(), "cannot be read: " + file.getValue() );
         }
      }
      return Optional.of( tls );
   }


   private static Authentication authentication( Lookup lookup, Path config ) {
      // Password login is on unless switched off; OIDC is off unless switched on, and its other
      // keys are read only when it is on.
      boolean password = lookup.bool( "auth.password.active", true );
      Optional<Oidc> oidc = Optional.empty();
      if ( lookup.bool( "auth.oidc.active", false ) ) {
         String issuer = lookup.get( "auth.oidc.issuer", "" ).strip();
         String clientId = lookup.get( "auth.oidc.clientId", "" ).strip();
         if ( issuer.isEmpty() ) {
            lookup.problem( "auth.oidc.issuer", "is needed when auth.oidc.active is true" );
         }
         else if ( !secureUrl( issuer ) ) {
            // Example: an http issuer on host localhost passes, the same scheme with any other
            // host is reported.
            lookup.problem( "auth.oidc.issuer", "must be an https URL (http only for localhost): " + issuer );
         }
         if ( clientId.isEmpty() ) {
            lookup.problem( "auth.oidc.clientId", "is needed when auth.oidc.active is true" );
         }
         String redirect = lookup.get( "auth.oidc.redirectUri", "" ).strip();
         // An unset redirect URI is allowed and stays empty; only a given one must pass the URL
         // check.
         if ( !redirect.isEmpty() && !secureUrl( redirect ) ) {
            lookup.problem( "auth.oidc.redirectUri", "must be an https URL (http only for localhost): " + redirect );
         }
         String label = lookup.get( "auth.oidc.label", "" ).strip();
         // Built even when problems were recorded above, since failOnProblems rejects the whole
         // result later; an empty label falls back to the issuer host, which may itself be empty.
         oidc = Optional.of( new Oidc(
            issuer,
            clientId,
            lookup.secret( "auth.oidc.clientSecret", config ),
            lookup.get( "auth.oidc.claim", "" ).strip(),
            lookup.get( "auth.oidc.scope", "openid profile" ).strip(),
            redirect,
            label.isEmpty() ? Oidc.host( issuer ) : label,
            oidcIcon( lookup, config )
         ) );
      }
      // With both methods off there would be no way to log in, so this combination is reported.
      if ( !password && oidc.isEmpty() ) {
         lookup.problem( "auth.password.active",
            "is false and OIDC is off: nobody could log in" );
      }
      return new Authentication( password, oidc );
   }


   // Only known formats, and only if readable
   private static Optional<Path> oidcIcon( Lookup lookup, Path config ) {
      String name = lookup.get( "auth.oidc.icon", "" ).strip();
      if ( name.isEmpty() ) {
         return Optional.empty();
      }
      Path icon = config.resolve( name ).normalize();
      // getFileName is null for a path without a name element, such as a root, which is treated as
      // an empty name.
      String file = icon.getFileName() == null ? "" : icon.getFileName().toString();
      // For logo.PNG this gives png; for a name without a dot lastIndexOf is -1, substring(0)
      // returns the whole name, and the dot test below rejects it.
      String extension = file.substring( file.lastIndexOf( '.' ) + 1 ).toLowerCase( Locale.ROOT );
      if ( file.lastIndexOf( '.' ) < 0 || !Oidc.ICON_TYPES.contains( extension ) ) {
         lookup.problem( "auth.oidc.icon", "must be an svg, png or ico file: " + icon );
      }
      else if ( !Files.isRegularFile( icon ) || !Files.isReadable( icon ) ) {
         lookup.problem( "auth.oidc.icon", "cannot be read: " + icon );
      }
      // The path is returned even after a problem; the recorded problem alone stops loading.
      return Optional.of( icon );
   }


   // https, or http only for loopback
   private static boolean secureUrl( String url ) {
      try {
         URI uri = new URI( url );
         // A URI without a host, such as a scheme with only a path, is never accepted.
         if ( uri.getHost() == null ) {
            return false;
         }
         return "https".equals( uri.getScheme() )
            || "http".equals( uri.getScheme() )
            && ( uri.getHost().equals( "localhost" ) || uri.getHost().equals( "127.0.0.1" ) );
      }
      catch ( URISyntaxException ex ) {
         return false;
      }
   }


   /** The effective settings for a startup log. */
   public List<String> describe() {
      // Optional parts add text only when present: TLS adds its certificate, a nonzero redirect
      // port adds that port, and absent OIDC prints off.
      return List.of(
         "app.dir = " + locations.app,
         "config.dir = " + locations.config,
         "data.dir = " + locations.data,
         "overrides.dir = " + locations.overrides,
         "work.dir = " + locations.work,
         "db.url = " + database.url,
         "db.user = " + database.user,
         "db.password = " + database.password,
         "http = " + http.host + ":" + http.port + http.contextPath
            + ( http.tls.map( t -> ", https with " + t.certificate() ).orElse( "" ) )
            + ( http.redirectPort > 0 ? ", redirect from " + http.redirectPort : "" ),
         "auth.password.active = " + auth.password,
         "auth.oidc = " + auth.oidc.map( o -> o.issuer() + " client " + o.clientId()
            + ", secret " + o.clientSecret() + ", label " + o.label()
            + o.icon().map( i -> ", icon " + i ).orElse( "" ) ).orElse( "off" )
      );
   }


   /**
    * The environment variable for an overridable setting:
    * BSM_DB_URL, BSM_HTTP_CONTEXT_PATH.
    */
   public static String environmentName( String app, String key ) {
      // Dots and camel case humps become underscores
      String name = app + "_" + key.replace( '.', '_' ).replaceAll( "([a-z0-9])([A-Z])", "$1_$2" );
      // Example: app bsm and key http.contextPath give bsm_http_contextPath, then
      // bsm_http_context_Path at the hump, then BSM_HTTP_CONTEXT_PATH; any other character left
      // becomes an underscore.
      return name.toUpperCase( Locale.ROOT ).replaceAll( "[^A-Z0-9_]", "_" );
   }


   /**
    * Answers one key at a time in property, environment, file, default order and gathers problems,
    * each tied to where that key's value came from.
    */
   private static final class Lookup {

      private final String app;
      private final Map<String, String> environment;
      private final Map<String, String> properties;
      /**
       * Flattened dotted keys from bootstrap.yaml mapped to their text, filled by readFile before
       * the file-aware lookups run.
       */
      private final Map<String, String> file = new LinkedHashMap<>();
      private final Map<String, Location> fileLocations = new HashMap<>();
      /**
       * Filled by get; problem looks keys up here, so a problem must be recorded after the key's
       * get to cite the right source.
       */
      private final Map<String, Location> origins = new HashMap<>();
      private final List<Problem> problems = new ArrayList<>();
      /**
       * Stays FILE until readFile sets the actual path, which then appears in the locations of
       * file problems.
       */
      private String fileName = FILE;

      Lookup( String app, Map<String, String> environment, Map<String, String> properties ) {
         this.app = app;
         this.environment = environment;
         this.properties = properties;
      }

      // Only system property and env variable -
      // the file cannot say where it lies itself
      String outside( String key, String defaultValue ) {
         // The property name is the app name, a dot and the key; the variable name comes from
         // environmentName.
         String value = properties.get( app + "." + key );
         if ( value == null ) {
            value = environment.get( environmentName( app, key ) );
         }
         // Unlike get, an empty value here counts as unset and yields the default.
         return value == null || value.isEmpty() ? defaultValue : value;
      }

      String get( String key, String defaultValue ) {
         String property = app + "." + key;
         String variable = environmentName( app, key );
         // containsKey lets an explicitly empty property win with the empty string instead of
         // falling through to the file.
         if ( properties.containsKey( property ) ) {
            origins.put( key, Location.of( "system property " + property ) );
            return properties.get( property );
         }
         if ( environment.containsKey( variable ) ) {
            origins.put( key, Location.of( "environment variable " + variable ) );
            return environment.get( variable );
         }
         if ( file.containsKey( key ) ) {
            // The origin becomes the key's position in the file, as recorded by flatten.
            origins.put( key, fileLocations.get( key ) );
            return file.get( key );
         }
         return defaultValue;
      }

      // Unknown text is reported, not silently taken as false
      boolean bool( String key, boolean defaultValue ) {
         // Case and surrounding spaces are ignored, so " Yes " reads as true.
         String value = get( key, Boolean.toString( defaultValue ) )
            .strip().toLowerCase( Locale.ROOT );
         return switch ( value ) {
            case "true", "yes", "on" -> true;
            case "false", "no", "off" -> false;
            default -> {
               problem( key, "is not true or false: " + value );
               // The default is returned after reporting so the caller can go on checking further
               // settings.
               yield defaultValue;
            }
         };
      }

      int port( String key, int defaultValue ) {
         String value = get( key, Integer.toString( defaultValue ) );
         try {
            int port = Integer.parseInt( value.strip() );
            // 0 is accepted; values such as -1 or 70000 are reported.
            if ( port >= 0 && port <= 65535 ) {
               return port;
            }
         }
         catch ( NumberFormatException ignored ) {
            // reported below
         }
         problem( key, "is not a port number: " + value );
         return defaultValue;
      }

      Secret secret( String key, Path base ) {
         try {
            // An unset key is parsed from the empty string; an IllegalArgumentException from
            // parsing becomes a problem with its message, and Secret.NONE is returned so loading
            // continues.
            return Secret.parse( get( key, "" ), base );
         }
         catch ( IllegalArgumentException ex ) {
            problem( key, ex.getMessage() );
            return Secret.NONE;
         }
      }

      void readFile( Path file ) {
         fileName = file.toString();
         String content;
         try {
            content = Files.readString( file, StandardCharsets.UTF_8 );
         }
         catch ( IOException ex ) {
            // Unlike content problems, a read failure aborts loading at once instead of being
            // collected.
            throw new UncheckedIOException( "Cannot read " + file, ex );
         }
         // An empty document yields no root node, leaving the file map empty.
         new YamlReader().readOrEmpty( fileName, content )
            .ifPresent( root -> flatten( "", root ) );
      }

      private void flatten( String prefix, JsonNode node ) {
         if ( !node.isObject() ) {
            // A scalar or list where keys are expected, at the top or nested, is recorded and
            // skipped.
            problems.add( new Problem( YamlReader.location( fileName, node ), "Expected keys and values" ) );
            return;
         }
         for ( var entry : node.properties() ) {
            // Nested mappings join with dots, so key inside tls inside http becomes http.tls.key,
            // the form FILE_KEYS uses.
            String key = prefix + entry.getKey();
            JsonNode value = entry.getValue();
            Location location = YamlReader.location( fileName, value );
            if ( value.isObject() ) {
               flatten( key + ".", value );
            }
            else if ( !FILE_KEYS.contains( key ) ) {
               // An unknown key is reported together with all known keys and its value is ignored.
               problems.add( new Problem( location, "Unknown key " + key
                  + "; known: " + String.join( ", ", FILE_KEYS ) ) );
            }
            else if ( !value.isValueNode() ) {
               // A list under a known key is reported rather than taken.
               problems.add( new Problem( location, key + " needs a single value" ) );
            }
            else {
               // A YAML null, such as a key with nothing after the colon, is stored as empty text,
               // so it still shadows the default.
               file.put( key, value.isNull() ? "" : value.asText() );
               fileLocations.put( key, location );
            }
         }
      }

      void problem( String key, String message ) {
         // Without an origin the setting came from its default
         Location location = origins.getOrDefault( key, Location.of( "default" ) );
         problems.add( new Problem( location, key + " " + message ) );
      }

      void failOnProblems() {
         if ( !problems.isEmpty() ) {
            // Problems appear in the order found: file problems first, then those from the lookups
            // in load order.
            throw new SourceException( "bootstrap configuration", problems );
         }
      }

   }

}
