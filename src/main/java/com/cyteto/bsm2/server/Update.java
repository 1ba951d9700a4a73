/*
 * Installs a new app release from a .tgz tarball and rolls back to an earlier one. Releases sit
 * side by side under root/releases, and root/app is switched by replacing a symlink. update()
 * refuses to run while the app answers on its HTTP port, unpacks with the external tar into a
 * hidden temporary directory, and checks app/VERSION and the app name. It then runs the optional
 * backup, moves a real app/ directory into releases once, moves the new app under a free name,
 * repoints the link, copies .sample configs and README.txt, and prunes. releases/HISTORY is the
 * shared state: each switch appends one line, and rollback() and prune() read it back as paths.
 */
package com.cyteto.bsm2.server;

import com.cyteto.bsm2.config.Bootstrap;
import com.cyteto.bsm2.runtime.AppVersion;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * App-Update und -Rollback am Ort. app/ ist ein Symlink auf ein
 * Freigabeverzeichnis unter releases/&lt;app&gt;-&lt;version&gt;/; ein neues
 * Freigabeverzeichnis liegt neben dem alten, und die Umschaltung ist ein
 * ATOMIC_MOVE des Symlinks. Jede Umschaltung bekommt eine Zeile in
 * releases/HISTORY; {@code app/bin/&lt;app&gt; rollback} schaltet auf das
 * vorige Freigabeverzeichnis zurueck.
 */
public final class Update {

    /** So viele Freigabeverzeichnisse aus HISTORY, von hinten, bleiben beim Abschneiden. */
    static final int KEEP = 3;

    /**
     * Names of the releases directory under the root and of the history file inside it.
     */
    static final String RELEASES = "releases";

    static final String HISTORY = "HISTORY";

    private Update() {
    }

    /**
     * Tarball einspielen: entpacken nach releases/&lt;app&gt;-&lt;neue-version&gt;/,
     * die laufende Version ueber {@code backup} sichern, app/ umlinken,
     * releases/HISTORY eine Zeile anfuegen, .sample-Konfigurationen und README.txt
     * uebernehmen, alte Freigabeverzeichnisse abschneiden.
     *
     * @param bootstrap die gelesene Konfiguration
     * @param tarball   die Distribution (.tgz)
     * @param backup    sichert die laufende Version und liefert den Pfad der
     *                  Sicherung (oder null); null heisst: nicht sichern
     * @param clock     Zeitstempel im Verlaufsvermerk
     * @return ein Protokoll fuer die Konsole
     */
    public static String update(Bootstrap bootstrap, Path tarball,
            Function<AppVersion, Path> backup, Clock clock) {
        Path root = root(bootstrap);
        // The running check comes before any file is touched, so a running app leaves releases/
        // unchanged.
        refuseWhileRunning(bootstrap);
        if (!Files.isRegularFile(tarball)) {
            throw new IllegalStateException("No such file: " + tarball);
        }
        try {
            Path releases = Files.createDirectories(root.resolve(RELEASES));
            // The temporary directory lives inside releases/, and its name starts with ".", which
            // prune() skips.
            Path incoming = Files.createTempDirectory(releases, ".incoming-");
            try {
                // --strip-components=1 drops the tarball's top-level directory, so
                // <top>/app/VERSION lands at incoming/app/VERSION.
                untar(tarball.toAbsolutePath(), incoming);
                Path newApp = incoming.resolve("app");
                if (!Files.isRegularFile(newApp.resolve("VERSION"))) {
                    throw new IllegalStateException(tarball
                            + " is no bsm2 distribution (no app/VERSION)");
                }
                AppVersion next = AppVersion.parse(
                        Files.readString(newApp.resolve("VERSION"), StandardCharsets.UTF_8));
                if (!next.app().equals(bootstrap.app())) {
                    throw new IllegalStateException(tarball + " is " + next.app()
                            + ", not " + bootstrap.app());
                }
                Path app = root.resolve("app");
                // This follows the app/ link. On a first install there is no VERSION, so backup is
                // skipped and the summary shows "?" as the old version.
                Optional<AppVersion> current = Files.isRegularFile(app.resolve("VERSION"))
                        ? Optional.of(AppVersion.parse(
                                Files.readString(app.resolve("VERSION"), StandardCharsets.UTF_8)))
                        : Optional.empty();
                // backup is called only with a known current version and a non-null function; its
                // own result may be null, which omits the Backup line.
                Path saved = current.isPresent() && backup != null
                        ? backup.apply(current.get()) : null;
                // ein echtes app/-Verzeichnis (noch kein Symlink) wandert nach releases/
                if (Files.isDirectory(app, LinkOption.NOFOLLOW_LINKS)) {
                    // A directory with no VERSION is named <app>-before. Recording it in HISTORY
                    // lets rollback() return to it.
                    Path old = free(releases,
                            bootstrap.app() + "-" + current.map(AppVersion::version).orElse("before"));
                    Files.move(app, old);
                    history(releases, old, clock);
                }
                // neues Freigabeverzeichnis: nie ueber ein altes, nur unter neuem Namen
                Path release = free(releases, bootstrap.app() + "-" + next.version());
                Files.move(newApp, release);
                // point() runs before the HISTORY line, so a failed switch leaves no entry
                // claiming it happened.
                point(root, release);
                history(releases, release, clock);
                // nur die .sample-Dateien der Distribution kommen nach config/
                Path config = Files.createDirectories(bootstrap.locations().config());
                try (Stream<Path> samples = Files.isDirectory(incoming.resolve("config"))
                        ? Files.list(incoming.resolve("config")) : Stream.empty()) {
                    for (Path sample : samples.filter(p -> p.getFileName().toString()
                            .endsWith(".sample")).toList()) {
                        Files.copy(sample, config.resolve(sample.getFileName()),
                                StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                if (Files.isRegularFile(incoming.resolve("README.txt"))) {
                    Files.copy(incoming.resolve("README.txt"), root.resolve("README.txt"),
                            StandardCopyOption.REPLACE_EXISTING);
                }
                prune(releases, release);
                return "Updated " + bootstrap.app() + " " + current.map(AppVersion::version).orElse("?")
                        + " to " + next.version() + " (" + next.describe() + ")."
                        + (saved != null ? "\nBackup: " + saved : "")
                        + "\nStart it again (e.g. sudo systemctl start " + bootstrap.app()
                        + "); back to the previous release: app/bin/" + bootstrap.app() + " rollback";
            } finally {
                // This runs in a finally block whether or not the update succeeds. It removes what
                // is left in incoming, such as config/ and README.txt, after app/ has been moved
                // out.
                Backup.delete(incoming);
            }
        } catch (IOException ex) {
            throw new UncheckedIOException("Update failed", ex);
        }
    }

    /**
     * Zurueck auf das juengste Freigabeverzeichnis aus HISTORY, das noch existiert
     * und nicht das aktuelle ist; nur moeglich, wenn app/ ein Symlink ist.
     */
    public static String rollback(Bootstrap bootstrap, Clock clock) {
        Path root = root(bootstrap);
        refuseWhileRunning(bootstrap);
        Path releases = root.resolve(RELEASES);
        Path app = root.resolve("app");
        try {
            // A real app/ directory means no update ever ran, so HISTORY holds nothing to go back
            // to.
            if (!Files.isSymbolicLink(app)) {
                throw new IllegalStateException("No earlier release: " + app
                        + " was never updated");
            }
            // The link is resolved so candidates can be compared by real path.
            Path current = app.toRealPath();
            // rueckwaerts durch HISTORY
            List<Path> earlier = new ArrayList<>(history(releases));
            Collections.reverse(earlier);
            for (Path candidate : earlier) {
                // Directories deleted by prune() fail isDirectory and are passed over.
                if (Files.isDirectory(candidate) && !candidate.toRealPath().equals(current)) {
                    point(root, candidate);
                    history(releases, candidate, clock);
                    return "Back to " + candidate.getFileName() + " (was "
                            + current.getFileName() + "). Start it again.";
                }
            }
            throw new IllegalStateException("No earlier release in " + releases);
        } catch (IOException ex) {
            throw new UncheckedIOException("Rollback failed", ex);
        }
    }

    static Path root(Bootstrap bootstrap) {
        // Same derivation as the root of the systemd unit: the parent of the absolute app
        // location.
        return bootstrap.locations().app().toAbsolutePath().normalize().getParent();
    }

    /**
     * Bricht ab, wenn auf dem HTTP-Port der App etwas antwortet (0.0.0.0 wird
     * als 127.0.0.1 geprueft); ohne Port wird nichts geprueft.
     */
    static void refuseWhileRunning(Bootstrap bootstrap) {
        String host = bootstrap.http().host().equals("0.0.0.0") ? "127.0.0.1"
                : bootstrap.http().host();
        int port = bootstrap.http().port();
        if (port <= 0) {
            return;
        }
        // Any IOException, whether refused, timed out after 500 ms or an unknown host, counts as
        // not running; only a successful connect aborts.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 500);
        } catch (IOException ignored) {
            return;
        }
        throw new IllegalStateException(bootstrap.app() + " runs (" + host + ":" + port
                + " answers): stop it first, e.g. sudo systemctl stop " + bootstrap.app());
    }

    private static void point(Path root, Path release) throws IOException {
        Path link = root.resolve("app");
        // The new link is made under a unique hidden name and then renamed over app. app/
        // therefore always names either the old or the new release.
        Path fresh = root.resolve(".app-" + System.nanoTime());
        // The target is relative to root, for example releases/shop-1.3, so the link stays valid
        // if the whole root is moved.
        Files.createSymbolicLink(fresh, root.relativize(release));
        Files.move(fresh, link, StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
    }

    /** Der freie Name dieses Namens in releases/, ohne je etwas zu ersetzen. */
    private static Path free(Path releases, String name) {
        Path candidate = releases.resolve(name);
        int i = 2;
        while (Files.exists(candidate, LinkOption.NOFOLLOW_LINKS)) {
            candidate = releases.resolve(name + "-" + i++);
        }
        return candidate;
    }

    private static void untar(Path tarball, Path into) {
        try {
            // stderr is merged into stdout and read to the end before waitFor(), so tar cannot
            // block on a full pipe. A nonzero exit reports that output.
            Process tar = new ProcessBuilder("tar", "-xzf", tarball.toString(),
                    "-C", into.toString(), "--strip-components=1")
                    .redirectErrorStream(true).start();
            String output = new String(tar.getInputStream().readAllBytes(),
                    StandardCharsets.UTF_8);
            if (tar.waitFor() != 0) {
                throw new IllegalStateException("tar failed for " + tarball + ": "
                        + output.strip());
            }
        } catch (IOException ex) {
            // An IOException here comes from starting the process, typically because tar is not
            // installed.
            throw new IllegalStateException("tar is needed to unpack " + tarball
                    + ": " + ex.getMessage(), ex);
        } catch (InterruptedException ex) {
            // The interrupt flag is restored before the exception is thrown.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted", ex);
        }
    }

    private static void history(Path releases, Path release, Clock clock) throws IOException {
        // Appends one line, "<instant> <directory name>", for example "<instant> shop-1.3". CREATE
        // makes the file on the first switch.
        Files.writeString(releases.resolve(HISTORY),
                clock.instant() + " " + release.getFileName() + "\n",
                StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                StandardOpenOption.APPEND);
    }

    private static List<Path> history(Path releases) throws IOException {
        Path file = releases.resolve(HISTORY);
        if (!Files.isRegularFile(file)) {
            return List.of();
        }
        // Lines without a space are skipped. Everything after the first space, stripped, is
        // resolved under releases/. Entries are not checked for existence here.
        return Files.readAllLines(file, StandardCharsets.UTF_8).stream()
                .filter(l -> l.contains(" "))
                .map(l -> releases.resolve(l.substring(l.indexOf(' ') + 1).strip())).toList();
    }

    /** Aufgehoben wird das aktuelle Freigabeverzeichnis und, von hinten, noch welche. */
    private static void prune(Path releases, Path current) throws IOException {
        // HISTORY is walked from the end, collecting up to KEEP distinct paths. Example: a, b, c,
        // b, d keeps d, b, c.
        List<Path> order = history(releases);
        List<Path> keep = new ArrayList<>();
        for (int i = order.size() - 1; i >= 0 && keep.size() < KEEP; i--) {
            if (!keep.contains(order.get(i))) {
                keep.add(order.get(i));
            }
        }
        // The current release is added even if it is missing from HISTORY.
        keep.add(current);
        try (Stream<Path> dirs = Files.list(releases)) {
            // Only non-hidden directories are candidates, so the HISTORY file and .incoming-
            // directories are never deleted. Listed entries and HISTORY entries are both
            // releases.resolve(name), so contains() compares like with like.
            for (Path dir : dirs.filter(Files::isDirectory)
                    .filter(d -> !d.getFileName().toString().startsWith("."))
                    .sorted(Comparator.naturalOrder()).toList()) {
                if (!keep.contains(dir)) {
                    Backup.delete(dir);
                }
            }
        }
    }
}
