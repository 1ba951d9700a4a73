/*
 * Parses a command line, without the app name, and runs one of the operations both launchers
 * share. It returns an exit code and leaves exiting to the caller. The systemd-unit, backup,
 * update, rollback and version commands work from the bootstrap alone. Only the account commands
 * start an AppRuntime, and they use its Auth to list tenants and users, reset a password or create
 * an administrator. Exit codes follow one scheme: 0 for success, 1 for a failure reported by its
 * message, and 2 for a line that matches no command.
 */
package com.cyteto.bsm2.server;

import com.cyteto.bsm2.app.Distribution;
import com.cyteto.bsm2.auth.Auth;
import com.cyteto.bsm2.auth.AuthSettings;
import com.cyteto.bsm2.config.Bootstrap;
import com.cyteto.bsm2.runtime.AppRuntime;
import com.cyteto.bsm2.runtime.AppVersion;
import com.cyteto.bsm2.store.jdbc.Database;

import java.nio.file.Path;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * The command line commands the launcher and the development launcher have in common.
 */
public final class Commands {

  /** The usage sentence, shown when a command line matches no command. */
  public static final String USAGE =
      "commands: users [<tenant>] | reset-password <tenant> <login>"
          + " | create-admin <tenant> <login> [--system-admin] | version"
          + " | systemd-unit [<user>] | backup [<directory>]"
          + " | update <tarball> [--no-backup] | rollback";

  private Commands() {}

  /** The version facts of the running application. */
  private static AppVersion version(Bootstrap bootstrap, Distribution distribution) {
    // The version text comes from the system property named after the app plus ".version", so an
    // app named shop reads shop.version. A missing property gives an empty Optional.
    return AppVersion.of(
        bootstrap.app(), bootstrap.locations().app(), distribution.name(),
        Optional.ofNullable(System.getProperty(bootstrap.app() + ".version")));
  }

  /** Writes a backup of the application, without starting its runtime. */
  private static Path backup(Bootstrap bootstrap, AppVersion version, Path directory) {
    // The password is resolved against the process environment before the connection opens. The
    // backup then works on this database directly instead of through a started runtime.
    Database database = Database.open(bootstrap.database().url(), bootstrap.database().user(),
        bootstrap.database().password().resolve(System.getenv()));
    return Backup.run(bootstrap, database, version, directory, Clock.systemUTC());
  }

  /**
   * Runs a command line, or prints an error and returns 2 if nothing matches. Errors a command can
   * state clearly end the command with their message and the exit code 1. The caller exits with
   * the return code.
   */
  public static int run(Bootstrap bootstrap, Distribution distribution, ClassLoader loader,
      List<String> args) {
    // This command is checked before the try block, so an IllegalStateException here is not turned
    // into exit code 1. One argument builds the unit without a user, two pass the second as the
    // user, and three or more fall through to the usage error.
    if (!args.isEmpty() && args.get(0).equals("systemd-unit") && args.size() <= 2) {
      System.out.print(SystemdUnit.of(bootstrap,
          args.size() == 2 ? Optional.of(args.get(1)) : Optional.empty()));
      return 0;
    }

    try {
      if (!args.isEmpty() && args.get(0).equals("backup") && args.size() <= 2) {
        AppVersion version = version(bootstrap, distribution);
        // "backup /srv/b" writes into /srv/b, while a bare "backup" writes into the backups folder
        // below the update root.
        Path directory = args.size() == 2
            ? Path.of(args.get(1)) : Update.root(bootstrap).resolve("backups");
        System.out.println("Backup: " + backup(bootstrap, version, directory));
        return 0;
      }
      // Since && binds tighter than ||, only "update <tarball>" and "update <tarball> --no-backup"
      // match. Any other third argument falls through to the usage error.
      if (!args.isEmpty() && args.get(0).equals("update")
          && (args.size() == 2 || args.size() == 3 && args.get(2).equals("--no-backup"))) {
        boolean withBackup = args.size() == 2;
        // With a backup wanted, Update receives a function that takes the current version and
        // writes a backup into the backups folder. With --no-backup it receives null in that
        // place.
        System.out.println(Update.update(bootstrap, Path.of(args.get(1)),
            withBackup ? current -> backup(bootstrap, current, Update.root(bootstrap).resolve("backups")) : null,
            Clock.systemUTC()));
        return 0;
      }
      // Matches only "rollback" with no further arguments.
      if (args.equals(List.of("rollback"))) {
        System.out.println(Update.rollback(bootstrap, Clock.systemUTC()));
        return 0;
      }
    } catch (IllegalStateException ex) {
      // Only the backup, update and rollback commands above are covered here. Their
      // IllegalStateException becomes its message on stderr and exit code 1.
      System.err.println(ex.getMessage());
      return 1;
    }

    // The version command starts no runtime.
    if (args.equals(List.of("version"))) {
      // Prints the describe() text of the same facts the version helper builds.
      System.out.println(AppVersion.of(
          bootstrap.app(), bootstrap.locations().app(), distribution.name(),
          Optional.ofNullable(System.getProperty(bootstrap.app() + ".version"))).describe());
      return 0;
    }

    // A line that no earlier branch and no account command matched ends here with exit code 2.
    if (!userCommand(args)) {
      System.err.println(USAGE);
      return 2;
    }
    // Password login is enabled as the bootstrap configures it. Try-with-resources closes the
    // runtime after the command, including when the command fails. Only an
    // IllegalArgumentException maps to exit code 1; other exceptions reach the caller.
    try (AppRuntime runtime = AppRuntime.start(bootstrap, distribution, loader, System.getenv(),
        AuthSettings.DEFAULT.withPasswordLogin(bootstrap.auth().password()), Clock.systemUTC())) {
      users(runtime.auth(), args);
      return 0;
    } catch (IllegalArgumentException ex) {
      System.err.println(ex.getMessage());
      return 1;
    }
  }

  /** {@code true} for the accounts commands. */
  private static boolean userCommand(List<String> args) {
    if (args.isEmpty()) return false;
    return switch (args.get(0)) {
      // "users" takes an optional tenant, so one or two words match.
      case "users" -> args.size() <= 2;
      case "reset-password" -> args.size() == 3;
      // A fourth word is accepted only if it is exactly --system-admin.
      case "create-admin" -> args.size() == 3
          || args.size() == 4 && args.get(3).equals("--system-admin");
      default -> false;
    };
  }

  /** Executes an accounts command on the account store. */
  private static void users(Auth auth, List<String> args) {
    // Relies on userCommand having accepted args, so the positions read below exist. Any other
    // name reaches the default branch and throws.
    switch (args.get(0)) {
      case "users" -> print(auth.users(args.size() == 2
          ? Optional.of(args.get(1)) : Optional.empty()));
      case "reset-password" -> {
        // The first argument is the tenant and the second the login. The returned characters are
        // overwritten with NUL after printing.
        char[] password = auth.resetPassword(args.get(1), args.get(2));
        System.out.println("One-time password of " + args.get(2)
            + " in tenant " + args.get(1) + ": " + new String(password));
        System.out.println("It must be changed at the next login.");
        Arrays.fill(password, '\0');
      }
      case "create-admin" -> {
        // A size of 4 means --system-admin was given, because userCommand admits no other fourth
        // word.
        boolean systemAdmin = args.size() == 4;
        char[] password = auth.createAdmin(args.get(1), args.get(2), systemAdmin, "operator");
        System.out.println("Created the " + (systemAdmin ? "system " : "") + "administrator "
            + args.get(2) + " in tenant " + args.get(1)
            + ", one-time password: " + new String(password));
        System.out.println("It must be changed at the first login.");
        Arrays.fill(password, '\0');
      }
      default -> throw new IllegalStateException(args.get(0));
    }
  }

  private static void print(List<Auth.TenantSummary> tenants) {
    if (tenants.isEmpty()) System.out.println("No tenants.");
    for (Auth.TenantSummary tenant : tenants) {
      System.out.println("tenant " + tenant.code()
          + (tenant.active() ? "" : " (inactive)"));
      if (tenant.users().isEmpty()) System.out.println("  no users");
      // width is the longest login in the tenant and pads the flags into a column. With logins
      // "al" and "bertha" it is 6, so "al" gets four extra spaces. orElse(0) covers a tenant with
      // no users.
      int width = tenant.users().stream().mapToInt(u -> u.login().length()).max().orElse(0);
      for (Auth.UserSummary user : tenant.users()) {
        List<String> flags = new ArrayList<>();
        // Flags come in a fixed order: activity, admin level (system admin replaces admin),
        // password state, OIDC, lock expiry. This gives lines such as "al      active, admin,
        // one-time password".
        flags.add(user.active() ? "active" : "inactive");
        if (user.systemAdmin()) flags.add("system admin");
        else if (user.admin()) flags.add("admin");
        flags.add(user.password()
            ? (user.mustChange() ? "one-time password" : "password") : "no password");
        if (user.oidc()) flags.add("OIDC");
        user.lockedUntil().ifPresent(until -> flags.add("locked until " + until));
        System.out.println("  " + user.login() + " ".repeat(width - user.login().length())
            + "  " + String.join(", ", flags)
            + (user.name().isEmpty() ? "" : "  (" + user.name() + ")"));
      }
    }
  }
}
