/*
 * Starts an application from a given distribution folder for development, or runs one of the
 * shared commands against it. main parses its options and copies the system properties into a map.
 * It adds a development root and an optional port override to that map and loads the Bootstrap
 * from it. With --command it hands the remaining words to Commands.run and exits with their code.
 * Otherwise it starts the runtime and the web server, adds the developer listener and debug port
 * when requested and allowed, and blocks until the server stops. A shutdown hook then closes
 * everything.
 */
package com.cyteto.bsm2.server;

import com.cyteto.bsm2.app.Distribution;
import com.cyteto.bsm2.auth.AuthSettings;
import com.cyteto.bsm2.config.Bootstrap;
import com.cyteto.bsm2.debug.DebugPort;
import com.cyteto.bsm2.runtime.AppRuntime;
import com.cyteto.bsm2.source.SourceException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Clock;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Starts an application from a distribution folder for development. Its runtime folders lie below
 * {@code target/dev}, or below {@code bsm2.dev.root} if that property is set, unless a root is
 * given as property or environment variable. The bootstrap file is written as a commented
 * template on the first start.
 */
public final class DevLauncher {

  private DevLauncher() {}

  /**
   * The root the runtime folders are resolved from, or empty if a root is given explicitly and the
   * launcher must not override it.
   */
  static Optional<String> devRoot(String app, Map<String, String> properties,
      Map<String, String> environment) {
    // Either the "<app>.root" property or the environment variable built by
    // Bootstrap.environmentName counts as an explicit root.
    String variable = Bootstrap.environmentName(app, "root");
    if (properties.containsKey(app + ".root") || environment.containsKey(variable)) {
      return Optional.empty();
    }
    // With neither given, bsm2.dev.root wins. Otherwise target/dev is resolved against the working
    // directory, so a start from /work/proj gives /work/proj/target/dev.
    return Optional.of(properties.getOrDefault("bsm2.dev.root",
        Path.of("target", "dev").toAbsolutePath().toString()));
  }

  /**
   * @param args the app name, the distribution folder, optionally {@code --port N} to override the
   *     bootstrap port, {@code --debug-port} to open the debug port, {@code --local-ui} to open the
   *     developer listener on the next port, and {@code --command} followed by a command to run
   */
  public static void main(String[] args) {
    // The app name and the distribution folder are both required; fewer words exit with code 2
    // before anything loads.
    if (args.length < 2) {
      System.err.println("usage: DevLauncher <app> <distribution dir>"
          + " [--port N] [--debug-port] [--local-ui]");
      System.exit(2);
    }
    String app = args[0];
    Path distribution = Path.of(args[1]);
    Integer port = null;
    boolean debugPort = false;
    boolean localUi = false;
    List<String> command = List.of();
    for (int i = 2; i < args.length; i++) {
      switch (args[i]) {
        // The pre-increment consumes the following word as the port, so the loop does not read it
        // as an option.
        case "--port" -> port = Integer.valueOf(args[++i]);
        case "--debug-port" -> debugPort = true;
        case "--local-ui" -> localUi = true;
        case "--command" -> {
          // Everything after --command is the command, so "--command users acme" passes [users,
          // acme]. Setting i to args.length stops option parsing, so later words are never read as
          // options.
          command = List.of(args).subList(i + 1, args.length);
          i = args.length;
        }
        default -> {
          System.err.println("Unknown option " + args[i]);
          System.exit(2);
        }
      }
    }
    Map<String, String> properties = new HashMap<>();
    // Copying the properties into a map lets the root and port be added without changing the JVM's
    // own system properties.
    System.getProperties().forEach((k, v) -> properties.put(k.toString(), v.toString()));
    devRoot(app, properties, System.getenv()).ifPresent(root -> properties.put(app + ".root", root));
    // --port 9090 becomes the property "<app>.http.port" with the value 9090, which overrides the
    // bootstrap port.
    if (port != null) properties.put(app + ".http.port", port.toString());
    try {
      Bootstrap bootstrap = Bootstrap.load(app, System.getenv(), properties);
      System.out.println("Data folder: " + bootstrap.locations().data().getParent()
          + " (database " + bootstrap.database().url() + ")");
      Path bootstrapFile = bootstrap.locations().config().resolve("bootstrap.yaml");
      // The template is written after Bootstrap.load, so a freshly written file only takes effect
      // from the next start.
      System.out.println("Bootstrap file: " + bootstrapFile
          + (bootstrapTemplate(bootstrap.locations().config())
              ? " (written: every key commented out, change what you need)" : ""));
      if (!command.isEmpty()) {
        // System.exit means the runtime and server below never start when a command is given.
        System.exit(Commands.run(bootstrap, Distribution.load(distribution),
            DevLauncher.class.getClassLoader(), command));
      }
      AppRuntime runtime = AppRuntime.start(bootstrap, Distribution.load(distribution),
          DevLauncher.class.getClassLoader(), System.getenv(),
          AuthSettings.DEFAULT.withPasswordLogin(bootstrap.auth().password()),
          Clock.systemUTC());
      // The optional helpers open only in a development environment, they close with the server.
      boolean developer = DebugPort.allowed();
      // Asking for a helper is not enough: without DebugPort.allowed() only a warning is logged,
      // and the start continues without the helpers.
      if ((debugPort || localUi) && !developer) {
        System.getLogger(DevLauncher.class.getName()).log(System.Logger.Level.WARNING,
            "--debug-port and --local-ui need the developer file ~/.bsm2/develop; not opened");
      }
      Optional<Server.DeveloperListener> listener = localUi && developer
          ? Optional.of(new Server.DeveloperListener(bootstrap.http().port() + 1, "admin"))
          : Optional.empty();
      Server server = Server.start(runtime, listener);
      if (debugPort && developer) {
        DebugPort.open(app, runtime.services(), DebugPort.DEFAULT_LIFETIME, "DevLauncher");
      }
      // Shows where the initial administrator password is, if that file exists.
      Path password = bootstrap.locations().data().resolve("initial-admin-password");
      if (Files.exists(password)) {
        System.out.println("Initial admin password: " + password);
      }
      // The hook closes in the reverse order of opening: debug port, then server, then runtime.
      Runtime.getRuntime().addShutdownHook(new Thread(() -> {
        DebugPort.close(app);
        server.close();
        runtime.close();
      }, "bsm2-shutdown"));
      // Blocks the main thread until the server stops.
      server.await();
    } catch (SourceException ex) {
      // Only a SourceException from loading or starting becomes a message with exit code 1. Other
      // exceptions propagate.
      System.err.println(ex.getMessage());
      System.exit(1);
    }
  }

  /**
   * Writes the commented bootstrap template into the run configuration folder. Nothing is written
   * when the file exists already.
   *
   * @return {@code true} if the template was written
   */
  static boolean bootstrapTemplate(Path config) {
    Path file = config.resolve("bootstrap.yaml");
    if (Files.exists(file)) {
      return false;
    }
    // A missing classpath resource returns false before the config folder is created.
    try (InputStream sample = DevLauncher.class.getResourceAsStream(
        "/com/cyteto/bsm2/config/bootstrap.sample.yaml")) {
      if (sample == null) {
        return false;
      }
      Files.createDirectories(config);
      // CREATE_NEW fails if the file appeared after the exists check. That IOException is logged
      // as a warning and reported as false.
      Files.write(file, sample.readAllBytes(), StandardOpenOption.CREATE_NEW);
      return true;
    } catch (IOException ex) {
      System.getLogger(DevLauncher.class.getName()).log(System.Logger.Level.WARNING,
          "Cannot write the template " + file + ": " + ex.getMessage());
      return false;
    }
  }
}
