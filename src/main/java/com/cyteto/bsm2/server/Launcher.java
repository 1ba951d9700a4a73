/*
 * Starts an installed application by name, or runs one command on it. It loads the Bootstrap for
 * the name. With more arguments it passes them to Commands.run, using the distribution folder
 * below the app location, and exits with the returned code. Otherwise it logs the effective
 * bootstrap, starts the runtime and a server without a developer listener, and blocks until the
 * server stops.
 */
package com.cyteto.bsm2.server;

import com.cyteto.bsm2.app.Distribution;
import com.cyteto.bsm2.auth.AuthSettings;
import com.cyteto.bsm2.config.Bootstrap;
import com.cyteto.bsm2.runtime.AppRuntime;
import com.cyteto.bsm2.source.SourceException;

import java.nio.file.Path;
import java.time.Clock;
import java.util.List;
import java.util.Optional;

/**
 * The launcher of an installed application: starts it by its name, or runs a command on it.
 */
public final class Launcher {

  private Launcher() {}

  /**
   * @param args the app name, then a command, see {@link Commands#USAGE}
   */
  public static void main(String[] args) {
    // Without an app name it exits with code 2 before loading anything.
    if (args.length < 1) {
      System.err.println("usage: Launcher <app name> [command]; " + Commands.USAGE);
      System.exit(2);
    }
    try {
      Bootstrap bootstrap = Bootstrap.load(args[0]);
      if (args.length > 1) {
        // The command path exits here, so the server below starts only when the app name is the
        // only argument.
        System.exit(Commands.run(bootstrap,
            Distribution.load(bootstrap.locations().app().resolve("distribution")),
            Launcher.class.getClassLoader(), List.of(args).subList(1, args.length)));
      }
      // The effective bootstrap is logged.
      bootstrap.describe().forEach(line -> System.getLogger(Launcher.class.getName())
          .log(System.Logger.Level.INFO, "Bootstrap: " + line));
      Path distribution = bootstrap.locations().app().resolve("distribution");
      AppRuntime runtime = AppRuntime.start(bootstrap, Distribution.load(distribution),
          Launcher.class.getClassLoader(), System.getenv(),
          AuthSettings.DEFAULT.withPasswordLogin(bootstrap.auth().password()),
          Clock.systemUTC());
      Server server;
      try {
        server = Server.start(runtime, Optional.empty());
      } catch (RuntimeException ex) {
        // A server that cannot start, such as on a port in use, does not leave the runtime open.
        runtime.close();
        throw ex;
      }
      // A stop of the process closes the server and the runtime.
      Runtime.getRuntime().addShutdownHook(new Thread(() -> {
        server.close();
        runtime.close();
      }, "bsm2-shutdown"));
      server.await();
    } catch (SourceException ex) {
      // A SourceException prints its message and exits with code 1.
      System.err.println(ex.getMessage());
      System.exit(1);
    }
  }
}
