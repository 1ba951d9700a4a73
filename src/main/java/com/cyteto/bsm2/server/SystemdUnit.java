/*
 * Builds the text of a systemd service unit for the app from the bootstrap configuration and
 * returns it as a string; nothing is written to disk. of() works out the installation root as the
 * parent of the app location and chooses the service user. It also checks whether either HTTP port
 * lies below 1024 and whether the database URL is MySQL or MariaDB. It then appends a comment
 * header and the [Unit], [Service] and [Install] sections in that order. owner() reads a path's
 * file owner without throwing, and quote() wraps paths that contain spaces in double quotes.
 */
package com.cyteto.bsm2.server;

import com.cyteto.bsm2.config.Bootstrap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

/**
 * Eine systemd-Unit fuer die App - als Text, nicht als Datei; installieren
 * (unter /etc/systemd/system, mit sudo) bleibt Sache des Administrators. Die
 * Werte stammen aus der Bootstrap-Konfiguration: Name und Start, der Benutzer
 * (Eigentuemer des Datenverzeichnisses, sonst des Wurzelverzeichnisses), ein
 * Privileg fuer tiefe Ports (http.port/http.redirectPort, ohne root). Eine
 * Datenbank an jdbc:mysql:/mariadb: bedeutet After=mariadb.service mysql.service.
 */
public final class SystemdUnit {

    private SystemdUnit() {
    }

    /**
     * Die Unit-Datei der App.
     *
     * @param bootstrap die gelesene Konfiguration
     * @param runAs     der bewusst gewaehlte Benutzer, {@link Optional#empty()}
     *                  fuer den Eigentuemer des Datenverzeichnisses, sonst des
     *                  Wurzelverzeichnisses, sonst den App-Namen
     */
    public static String of(Bootstrap bootstrap, Optional<String> runAs) {
        String app = bootstrap.app();
        // The root is the parent of the normalized absolute app path: /opt/shop/app gives
        // /opt/shop. Normalizing does not resolve a symlink, so an app/ link still yields the
        // directory that holds it.
        Path root = bootstrap.locations().app().toAbsolutePath().normalize().getParent();
        // The user is taken from the first source that gives one: runAs, then the owner of the
        // data directory, then the owner of the root, then the app name. owner() yields empty for
        // a missing path or a failed lookup.
        String user = runAs.orElseGet(() -> owner(bootstrap.locations().data())
                .or(() -> owner(root)).orElse(app));
        Bootstrap.Http http = bootstrap.http();
        // A port of zero or less counts as unset. Either port alone is enough: port 8080 with
        // redirectPort 80 gives true.
        boolean privilegedPort = (http.port() > 0 && http.port() < 1024)
                || (http.redirectPort() > 0 && http.redirectPort() < 1024);
        String url = bootstrap.database().url();
        // This only adds ordering after the MariaDB and MySQL units. After= does not pull those
        // units in, so naming both is harmless when one is absent.
        boolean mysql = url.startsWith("jdbc:mysql:") || url.startsWith("jdbc:mariadb:");

        StringBuilder unit = new StringBuilder();
        unit.append("# ").append(app).append(" (a bsm2 app) as a systemd service, made by "
                + "\"app/bin/").append(app).append(" systemd-unit\" (bsm2 ADR-0078).\n");
        unit.append("# Install: save as /etc/systemd/system/").append(app).append(".service, then\n");
        unit.append("#   sudo systemctl daemon-reload && sudo systemctl enable --now ")
                .append(app).append("\n");
        unit.append("# Logs: journalctl -u ").append(app)
                .append("    Settings: ").append(root)
                .append("/config/bootstrap.yaml, secrets in ").append(root).append("/config/env\n");
        // The warning appears only when the chosen user is exactly "root", whether it was passed
        // in or found as an owner.
        if (user.equals("root")) {
            unit.append("# Warning: runs as root. Create an own user (e.g. sudo useradd --system "
                    + "--create-home ").append(app)
                    .append("), give it data/, overrides/, work/ and set User= and Group= below.\n");
        }
        unit.append("\n[Unit]\n");
        unit.append("Description=").append(app).append(" (bsm2 app)\n");
        unit.append("Wants=network-online.target\n");
        unit.append("After=network-online.target").append(mysql ? " mariadb.service mysql.service" : "").append("\n");
        unit.append("\n[Service]\n");
        unit.append("Type=simple\n");
        unit.append("User=").append(user).append("\n");
        // Group= repeats the user name.
        unit.append("Group=").append(user).append("\n");
        // das Wurzelverzeichnis ueber die Umgebungsvariable der App (Bootstrap.environmentName)
        unit.append("Environment=").append(Bootstrap.environmentName(app, "root")).append("=")
                .append(quote(root)).append("\n");
        // The leading "-" makes systemd ignore a missing env file instead of failing the start.
        // systemd takes these two paths as written, quotes included, so they are not quoted.
        unit.append("EnvironmentFile=-").append(bootstrap.locations().config().resolve("env")).append("\n");
        unit.append("WorkingDirectory=").append(root).append("\n");
        // The start command goes through root/app/bin/<app>, so it follows whatever app/ currently
        // points to.
        unit.append("ExecStart=").append(quote(root.resolve("app/bin").resolve(app))).append("\n");
        unit.append("# the JVM ends with 143 on SIGTERM: a normal stop\n");
        unit.append("SuccessExitStatus=143\n");
        unit.append("TimeoutStopSec=60\n");
        unit.append("Restart=on-failure\n");
        unit.append("RestartSec=5\n");
        unit.append("NoNewPrivileges=true\n");
        unit.append("PrivateTmp=true\n");
        // Capabilities are granted only for a low port. Example: port 443 with redirectPort 80
        // writes the comment "(http.port 443, http.redirectPort 80)", and the redirect part is
        // left out when redirectPort is zero or less.
        if (privilegedPort) {
            unit.append("# a port below 1024 (http.port ").append(http.port()).append(
                    http.redirectPort() > 0 ? ", http.redirectPort " + http.redirectPort() : "")
                    .append(") without root\n");
            unit.append("AmbientCapabilities=CAP_NET_BIND_SERVICE\n");
            unit.append("CapabilityBoundingSet=CAP_NET_BIND_SERVICE\n");
        }
        unit.append("\n[Install]\n");
        unit.append("WantedBy=multi-user.target\n");
        return unit.toString();
    }

    /**
     * Returns empty when the path does not exist, or when reading the owner fails with an
     * IOException or is unsupported by the file store.
     */
    private static Optional<String> owner(Path path) {
        try {
            return Files.exists(path) ? Optional.of(Files.getOwner(path).getName())
                    : Optional.empty();
        } catch (IOException | UnsupportedOperationException ex) {
            return Optional.empty();
        }
    }

    /**
     * Only a space triggers quoting; other characters in the path are written unchanged.
     */
    private static String quote(Path path) {
        String text = path.toString();
        return text.contains(" ") ? "\"" + text + "\"" : text;
    }
}
