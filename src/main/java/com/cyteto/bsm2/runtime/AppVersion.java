/*
 * Describes which app build is installed and which bsm2 build runs it. of picks the VERSION file
 * in the app location and parses it, or falls back to a dev record with installed false. format
 * writes every field as a properties line and parse reads them back with defaults and installed
 * true, so the two round-trip. running locates the code source of this class and, for a jar, reads
 * its manifest through bsm2; any failure there yields UNKNOWN.
 */
package com.cyteto.bsm2.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.jar.JarFile;

/**
 * The version of an installed app: what it is (app, version,
 * distribution) and the exact build (commit, built, bsm2). {@code ant dist}
 * writes this record into the VERSION file, read at runtime from the app
 * root. bsm2 is read from the manifest of the jar the app runs on,
 * "unknown" otherwise.
 */
public record AppVersion(String app, String version, String distribution, String commit, boolean dirty,
        Optional<Instant> built, Bsm2 bsm2, boolean installed) {

    /** The file {@code ant dist} writes into the app root. */
    public static final String FILE = "VERSION";

    /** What the running code is: bsm2. */
    public record Bsm2(String version, String commit, boolean dirty) {

        /**
         * Fallback when no manifest data can be read; its "unknown" commit makes release false.
         */
        public static final Bsm2 UNKNOWN = new Bsm2("unknown", "unknown", false);

        @Override
        public String toString() {
            // For example version 1.2, commit abc and dirty true give "1.2 (abc+dirty)".
            return version + " (" + commit + (dirty ? "+dirty" : "") + ")";
        }
    }

    /**
     * Every reference component except the booleans must be non-null; an absent build time is
     * Optional.empty, never null.
     */
    public AppVersion {
        Objects.requireNonNull(app, "app");
        Objects.requireNonNull(version, "version");
        Objects.requireNonNull(distribution, "distribution");
        Objects.requireNonNull(commit, "commit");
        Objects.requireNonNull(built, "built");
        Objects.requireNonNull(bsm2, "bsm2");
    }

    /** The same version data with the given installed flag. */
    public AppVersion withInstalled(boolean value) {
        return new AppVersion(app, version, distribution, commit, dirty, built, bsm2, value);
    }

    /** An exact version: no dirty source, no unknown commit. */
    public boolean release() {
        // False if either dirty flag is set or either commit is "unknown"; the dev record's commit
        // "working copy" passes the commit check, so there the running bsm2 data decides.
        return !dirty && !bsm2.dirty()
                && !commit.equals("unknown") && !bsm2.commit().equals("unknown");
    }

    public String describe() {
        // For example app shop, version 1.0, distribution default, commit abc, no build time and
        // an unknown bsm2 give "shop 1.0 (default, abc) on bsm2 unknown (unknown)".
        return app + " " + version + " (" + distribution + ", " + commit + (dirty ? "+dirty" : "")
                + built.map(instant -> ", built " + instant).orElse("")
                + ") on bsm2 " + bsm2;
    }

    /**
     * The version the location provides: the VERSION file ant dist
     * wrote, or - for runs of the working copy - the given dev version
     * with "dev" as the last resort.
     */
    public static AppVersion of(String app, Path appLocation, String distribution, Optional<String> devVersion) {
        var file = appLocation.resolve(FILE);
        // A missing file or a directory of that name leads to the dev fallback; an existing file
        // that cannot be read fails instead.
        if (Files.isRegularFile(file)) {
            try {
                return parse(Files.readString(file, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read " + file, e);
            }
        }
        // Dev record: not dirty, no build time, bsm2 taken from the running code and installed
        // false.
        return new AppVersion(app, devVersion.orElse("dev"), distribution, "working copy", false,
                Optional.empty(), running(), false);
    }

    /** The properties format of the VERSION file. */
    public static AppVersion parse(String content) {
        var properties = new Properties();
        try {
            properties.load(new StringReader(content));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // An empty or missing built key means no build time; other text goes to Instant.parse,
        // which throws on a malformed value.
        var built = properties.getProperty("built", "");
        // Each missing key gets a default ("unknown", "default" or false); installed is true
        // because the data came from a file.
        return new AppVersion(properties.getProperty("app", "unknown"), properties.getProperty("version", "unknown"),
                properties.getProperty("distribution", "default"), properties.getProperty("commit", "unknown"),
                Boolean.parseBoolean(properties.getProperty("dirty", "false")),
                built.isEmpty() ? Optional.empty() : Optional.of(Instant.parse(built)),
                new Bsm2(properties.getProperty("bsm2.version", "unknown"),
                        properties.getProperty("bsm2.commit", "unknown"),
                        Boolean.parseBoolean(properties.getProperty("bsm2.dirty", "false"))),
                true);
    }

    /** The VERSION file content written by {@code ant dist}. */
    public String format() {
        // An absent build time is written as an empty built= line, which parse reads back as
        // empty; booleans are written as true or false.
        return "# What this distribution is (bsm2 ADR-0077); written by ant dist, read by the app.\n"
                + "app=" + app + "\n"
                + "version=" + version + "\n"
                + "distribution=" + distribution + "\n"
                + "commit=" + commit + "\n"
                + "dirty=" + dirty + "\n"
                + "built=" + built.map(Instant::toString).orElse("") + "\n"
                + "bsm2.version=" + bsm2.version() + "\n"
                + "bsm2.commit=" + bsm2.commit() + "\n"
                + "bsm2.dirty=" + bsm2.dirty() + "\n";
    }

    /** bsm2 as seen from the classloader running this code. */
    public static Bsm2 running() {
        try {
            var source = AppVersion.class.getProtectionDomain().getCodeSource();
            // No code source means no location to read a manifest from.
            if (source == null) {
                return Bsm2.UNKNOWN;
            }
            var location = Path.of(source.getLocation().toURI());
            // Only a regular file, a jar, is opened; running from a classes directory gives
            // UNKNOWN.
            return Files.isRegularFile(location) ? bsm2(location) : Bsm2.UNKNOWN;
        } catch (URISyntaxException | RuntimeException e) {
            return Bsm2.UNKNOWN;
        }
    }

    /** bsm2 as recorded in a jar's manifest. */
    public static Bsm2 bsm2(Path jar) {
        try (var file = new JarFile(jar.toFile())) {
            var manifest = file.getManifest();
            if (manifest == null) {
                return Bsm2.UNKNOWN;
            }
            var attributes = manifest.getMainAttributes();
            // Missing version or commit attributes become "unknown"; a missing dirty attribute
            // parses as false.
            return new Bsm2(Optional.ofNullable(attributes.getValue("Implementation-Version")).orElse("unknown"),
                    Optional.ofNullable(attributes.getValue("Bsm2-Git-Commit")).orElse("unknown"),
                    Boolean.parseBoolean(attributes.getValue("Bsm2-Git-Dirty")));
        } catch (IOException e) {
            // An unreadable or invalid jar is treated like a missing manifest.
            return Bsm2.UNKNOWN;
        }
    }

    /** Reads build information properties. */
    public static Map<String, String> buildInfo(InputStream in) throws IOException {
        var properties = new Properties();
        properties.load(in);
        // Values stay strings with defaults; Map.of makes the result unmodifiable, and the stream
        // is left for the caller to close.
        return Map.of(
                "distribution", properties.getProperty("distribution", "default"),
                "commit", properties.getProperty("commit", "unknown"),
                "dirty", properties.getProperty("dirty", "false"),
                "release", properties.getProperty("release", "false"));
    }
}
