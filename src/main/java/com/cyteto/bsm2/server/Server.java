/*
 * Builds and runs the embedded Tomcat that serves a started AppRuntime. start creates the work
 * folders and a main connector, which uses HTTPS when the bootstrap has TLS settings. It adds an
 * optional plain redirect connector and an optional loopback developer connector. One context then
 * holds the API, health, optional OIDC and UI servlets. After Tomcat starts, the connectors are
 * kept in a Server instance, which reports the ports actually bound, lets a launcher block in
 * await, and stops and destroys Tomcat in close.
 */
package com.cyteto.bsm2.server;

import com.cyteto.bsm2.config.Bootstrap;
import com.cyteto.bsm2.runtime.AppRuntime;
import com.cyteto.bsm2.runtime.Health;
import com.cyteto.bsm2.web.ApiServlet;
import com.cyteto.bsm2.web.HealthServlet;
import com.cyteto.bsm2.web.OidcServlet;
import com.cyteto.bsm2.web.UiServlet;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.Optional;
import java.util.function.IntSupplier;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.ContextConfig;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.valves.RemoteIpValve;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * The web tier of a running application, served by embedded Tomcat.
 */
public final class Server implements AutoCloseable {

  private static final System.Logger LOG = System.getLogger(Server.class.getName());

  /** The name of an optional deployment descriptor in the configuration folder. */
  public static final String WEB_XML = "web.xml";

  private final Tomcat tomcat;
  private final Connector connector;
  /**
   * Both are empty when not configured; their ports are read through developerPort() and
   * redirectPort().
   */
  private final Optional<Connector> developerConnector;
  private final Optional<Connector> redirectConnector;

  private Server(Tomcat tomcat, Connector connector,
      Optional<Connector> developerConnector,
      Optional<Connector> redirectConnector) {
    this.tomcat = tomcat;
    this.connector = connector;
    this.developerConnector = developerConnector;
    this.redirectConnector = redirectConnector;
  }

  /** A local listener on {@code port} that logs a developer in as {@code login}. */
  public record DeveloperListener(int port, String login) {}

  /**
   * @param developer a listener that opens the application unauthenticated, for a developer on the
   *     server itself, only the development launcher may pass one in
   */
  public static Server start(AppRuntime runtime, Optional<DeveloperListener> developer) {
    Bootstrap bootstrap = runtime.bootstrap();
    // Tomcat's base and document folders lie below the work location. docBase must exist before
    // addContext points at it. A failure to create it surfaces as UncheckedIOException.
    Path base = bootstrap.locations().work().resolve("tomcat");
    Path docBase = base.resolve("webapp");
    try {
      Files.createDirectories(docBase);
    } catch (IOException ex) {
      throw new UncheckedIOException("Cannot create " + docBase, ex);
    }

    Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir(base.toString());
    Connector connector = new Connector();
    connector.setPort(bootstrap.http().port());
    // The "server" property sets the Server response header to the app name instead of Tomcat's
    // own value.
    connector.setProperty("address", bootstrap.http().host());
    connector.setProperty("server", bootstrap.app());
    connector.setURIEncoding("UTF-8");
    // TLS is applied before the connector is registered, so it binds as HTTPS from the start.
    bootstrap.http().tls().ifPresent(tls -> https(connector, tls));
    tomcat.setConnector(connector);
    // The redirect listens next to the HTTPS connector and answers every request with
    // 301 Moved Permanently to the HTTPS address, before the context.
    Optional<Connector> redirectConnector =
        bootstrap.http().redirectPort() <= 0 ? Optional.empty()
            : Optional.of(plain(bootstrap.http().host(),
                bootstrap.http().redirectPort(), bootstrap.app()));
    redirectConnector.ifPresent(c -> tomcat.getService().addConnector(c));
    // The developer listener stays on loopback, a remote client never reaches the unauthenticated
    // development login.
    Optional<Connector> developerConnector =
        developer.map(d -> {
          Connector local = new Connector();
          local.setPort(d.port());
          local.setProperty("address", "127.0.0.1");
          local.setURIEncoding("UTF-8");
          tomcat.getService().addConnector(local);
          return local;
        });

    // A context path of "/" becomes the empty string, which is Tomcat's name for the root context.
    // Any other path, such as "/app", is used as given.
    String path = bootstrap.http().contextPath().equals("/") ? "" : bootstrap.http().contextPath();
    Context context = tomcat.addContext(path, docBase.toString());
    Path webXml = bootstrap.locations().config().resolve(WEB_XML);
    if (Files.isRegularFile(webXml)) {
      // The given descriptor is read without Tomcat's global default descriptor and without
      // scanning the class path or jar manifests.
      ContextConfig config = new ContextConfig();
      config.setDefaultWebXml("org/apache/catalina/startup/NO_DEFAULT_XML");
      context.addLifecycleListener(config);
      // setAltDDName makes Tomcat read the descriptor from the config folder instead of the
      // webapp's WEB-INF.
      context.setAltDDName(webXml.toString());
      StandardJarScanner scanner = new StandardJarScanner();
      scanner.setScanClassPath(false);
      scanner.setScanManifest(false);
      context.setJarScanner(scanner);
      LOG.log(System.Logger.Level.INFO, "Using {0}", webXml);
    }
    // Client address and protocol follow the headers of a proxy in front.
    context.getPipeline().addValve(new RemoteIpValve());
    // Tomcat's clearing of RMI targets and thread locals stays off.
    if (context instanceof StandardContext standard) {
      standard.setClearReferencesRmiTargets(false);
      standard.setClearReferencesThreadLocals(false);
    }
    // Tomcat sessions expire after one minute.
    context.setSessionTimeout(1);
    // The redirect is a filter mapped before all others, so requests on the redirect port never
    // reach a servlet.
    redirectConnector.ifPresent(redirect -> {
      FilterDef def = new FilterDef();
      def.setFilterName("https-redirect");
      // The filter gets suppliers instead of numbers because a port configured as 0 is known only
      // after tomcat.start binds it.
      def.setFilter(new HttpsRedirect(redirect::getLocalPort, connector::getLocalPort));
      context.addFilterDef(def);
      FilterMap map = new FilterMap();
      map.setFilterName("https-redirect");
      map.addURLPattern("/*");
      // addFilterMapBefore puts this mapping ahead of any filter mapping a web.xml declares.
      context.addFilterMapBefore(map);
    });

    // The developer port is read lazily, once the connector listens.
    Optional<ApiServlet.DeveloperLogin> developerLogin = developer
        .map(d -> new ApiServlet.DeveloperLogin(() -> developerConnector.orElseThrow().getLocalPort(),
            d.login()));
    // OIDC settings count only if the runtime also has an OIDC client. Otherwise the login methods
    // offer no SSO and no icon.
    Optional<Bootstrap.Oidc> oidcConfig =
        bootstrap.auth().oidc().filter(o -> runtime.oidc().isPresent());
    Optional<Path> ssoIcon = oidcConfig.flatMap(Bootstrap.Oidc::icon);
    Tomcat.addServlet(context, "api", new ApiServlet(bootstrap.app(), runtime.services(),
        runtime.auth(), developerLogin,
        new ApiServlet.LoginMethods(bootstrap.auth().password(), oidcConfig.isPresent(),
            oidcConfig.map(Bootstrap.Oidc::label).orElse(""), ssoIcon.isPresent()),
        runtime.oidc(), runtime.version()));
    context.addServletMappingDecoded("/api/*", "api");
    Tomcat.addServlet(context, "health",
        new HealthServlet(() -> Health.check(runtime.dataSource(), Clock.systemUTC())));
    context.addServletMappingDecoded("/api/health", "health");
    // The protocol endpoints of the login at the identity provider, only with a configured
    // provider.
    runtime.oidc().ifPresent(oidc -> {
      Tomcat.addServlet(context, "oidc", new OidcServlet(bootstrap.app(), oidc));
      context.addServletMappingDecoded("/auth/oidc/*", "oidc");
    });
    Tomcat.addServlet(context, "ui", new UiServlet(
        runtime.services().snapshots().definition().distribution().icon(), ssoIcon));
    // "/" is the default mapping, so the UI receives every request that no other mapping takes.
    context.addServletMappingDecoded("/", "ui");

    try {
      // Starting binds every connector; a failure becomes IllegalStateException.
      tomcat.start();
    } catch (LifecycleException ex) {
      throw new IllegalStateException("Tomcat did not start", ex);
    }
    Server server = new Server(tomcat, connector, developerConnector, redirectConnector);
    // server.port() is used so that a configured 0 is logged as the port actually bound.
    LOG.log(System.Logger.Level.INFO, "{0} listens on {1}://{2}:{3}{4}",
        bootstrap.app(), bootstrap.http().tls().isPresent() ? "https" : "http",
        bootstrap.http().host(), String.valueOf(server.port()), bootstrap.http().contextPath());
    server.redirectPort().ifPresent(p -> LOG.log(System.Logger.Level.INFO,
        "{0} sends http://{1}:{2} to HTTPS", bootstrap.app(), bootstrap.http().host(),
        String.valueOf(p)));
    server.developerPort().ifPresent(p -> LOG.log(System.Logger.Level.WARNING,
        "Local developer listener on http://127.0.0.1:{0}{1}:"
            + " logged in as {2} without password",
        String.valueOf(p), bootstrap.http().contextPath(), developer.get().login()));
    return server;
  }

  /** The actually bound port, {@code 0} in the bootstrap file resolves here. */
  public int port() {
    return connector.getLocalPort();
  }

  /** The actually bound redirect port, {@code 0} in the bootstrap file resolves here. */
  public Optional<Integer> redirectPort() {
    return redirectConnector.map(Connector::getLocalPort);
  }

  private static void https(Connector connector,
      Bootstrap.Tls tls) {
    connector.setScheme("https");
    connector.setSecure(true);
    connector.setProperty("SSLEnabled", "true");
    SSLHostConfig ssl = new SSLHostConfig();
    // Restricts the connector to TLS 1.2 and 1.3.
    ssl.setProtocols("TLSv1.2+TLSv1.3");
    SSLHostConfigCertificate certificate =
        new SSLHostConfigCertificate(ssl,
            SSLHostConfigCertificate.Type.UNDEFINED);
    // The certificate and key are read from the file paths given in the bootstrap TLS settings.
    certificate.setCertificateFile(tls.certificate().toString());
    certificate.setCertificateKeyFile(tls.key().toString());
    ssl.addCertificate(certificate);
    connector.addSslHostConfig(ssl);
  }

  private static Connector plain(String host, int port, String app) {
    Connector plain = new Connector();
    plain.setPort(port);
    plain.setProperty("address", host);
    plain.setProperty("server", app);
    plain.setURIEncoding("UTF-8");
    return plain;
  }

  /**
   * Answers requests on the redirect port with 301 Moved Permanently to the HTTPS address and
   * keeps them off the context.
   */
  static final class HttpsRedirect implements Filter {

    private final IntSupplier redirectPort;
    private final IntSupplier httpsPort;

    HttpsRedirect(IntSupplier redirectPort, IntSupplier httpsPort) {
      this.redirectPort = redirectPort;
      this.httpsPort = httpsPort;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
        FilterChain chain) throws IOException, ServletException {
      // The filter is mapped for every connector of the context, so the local port is compared on
      // each request. Requests on other ports, and non-HTTP requests, pass on unchanged.
      if (request.getLocalPort() != redirectPort.getAsInt()
          || !(request instanceof HttpServletRequest http)) {
        chain.doFilter(request, response);
        return;
      }
      int port = httpsPort.getAsInt();
      String query = http.getQueryString();
      String target = "https://" + http.getServerName()
          + (port == 443 ? "" : ":" + port) + http.getRequestURI()
          + (query == null ? "" : "?" + query);
      HttpServletResponse out = (HttpServletResponse) response;
      // The chain is not called, so no servlet runs and the response carries no body.
      out.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
      out.setHeader("Location", target);
    }
  }

  /** The actually bound local developer port. */
  public Optional<Integer> developerPort() {
    return developerConnector.map(Connector::getLocalPort);
  }

  /** Blocks until the Tomcat server stops waiting for a shutdown. */
  public void await() {
    // Runs on the launcher's main thread; the shutdown hooks call close from another thread.
    tomcat.getServer().await();
  }

  @Override
  public void close() {
    try {
      // A LifecycleException is only logged, so the launcher's shutdown hook still goes on to
      // close the runtime.
      tomcat.stop();
      tomcat.destroy();
    } catch (LifecycleException ex) {
      LOG.log(System.Logger.Level.WARNING, "Tomcat did not stop cleanly", ex);
    }
  }
}
