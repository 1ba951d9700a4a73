/*
 * Writes one ZIP backup holding a database dump, the app's VERSION file, and the config, overrides
 * and data directories. run names the archive from the app name, a UTC timestamp and the app
 * version. It dumps the database into a temporary directory beside the archive, using VACUUM INTO
 * for SQLite and a streamed SQL script for MySQL, then copies files into the archive in sorted
 * order. For SQLite, the live database file and its -wal, -shm and -journal companions are left
 * out of the data tree, because the dump stands in for them. The temporary directory is deleted
 * whether or not the backup succeeds, and I/O failures surface as UncheckedIOException.
 */
package com.cyteto.bsm2.server;

import com.cyteto.bsm2.config.Bootstrap;
import com.cyteto.bsm2.runtime.AppVersion;
import com.cyteto.bsm2.store.jdbc.Database;
import com.cyteto.bsm2.store.jdbc.MysqlDialect;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Clock;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The backup: a consistent database dump, the install (config +
 * overrides), and the data (minus the live database files) into one timestamped
 * ZIP.
 */
public final class Backup {

    /**
     * Formats in UTC, so the stamp in the file name does not depend on the server's time zone.
     */
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC);

    /**
     * Rows per INSERT statement in the MySQL dump; 450 rows become statements of 200, 200 and 50.
     */
    private static final int ROWS = 200;

    private Backup() {
    }

    /**
     * @param version the version of the installed app — the file name tells at a glance what the backup is worth
     * @return the written backup
     */
    public static Path run(Bootstrap bootstrap, Database database, AppVersion version,
                           Path directory, Clock clock) {
        try {
            Files.createDirectories(directory);
            Path zip = directory.resolve(bootstrap.app() + "-"
                    + STAMP.format(clock.instant()) + "-" + version.version() + ".zip");
            // Created inside the target directory, and its name starts with a dot.
            Path temporary = Files.createTempDirectory(directory, ".backup-");
            try {
                Set<Path> skipped = Set.of();
                String url = bootstrap.database().url();
                Path dump;
                if (url.startsWith("jdbc:sqlite:")) {
                    dump = temporary.resolve("database.db");
                    sqlite(database, dump);
                    // Normalized the same way tree normalizes walked files, so the skip-set lookup
                    // matches the live database paths.
                    Path file = Path.of(url.substring("jdbc:sqlite:".length())).toAbsolutePath().normalize();
                    skipped = Set.of(file,
                            Path.of(file + "-wal"), Path.of(file + "-shm"), Path.of(file + "-journal"));
                } else if (database.dialect() instanceof MysqlDialect) {
                    dump = temporary.resolve("database.sql");
                    mysql(database, dump);
                } else {
                    // Any other engine fails here, before the archive file is created.
                    throw new IllegalStateException("No backup for " + url);
                }
                try (OutputStream out = Files.newOutputStream(zip);
                     ZipOutputStream entries = new ZipOutputStream(out)) {
                    // Permissions are narrowed right after the file is created and before any
                    // content is written.
                    restrict(zip);
                    add(entries, dump, dump.getFileName().toString());
                    Path versionFile = bootstrap.locations().app().resolve("VERSION");
                    if (Files.isRegularFile(versionFile)) {
                        add(entries, versionFile, "VERSION");
                    }
                    tree(entries, bootstrap.locations().config(), "config", Set.of());
                    tree(entries, bootstrap.locations().overrides(), "overrides", Set.of());
                    // Only the data tree gets the skip set; config and overrides are copied whole.
                    tree(entries, bootstrap.locations().data(), "data", skipped);
                } catch (IOException | RuntimeException ex) {
                    // A failed archive would pass for a backup by its name, so it goes.
                    Files.deleteIfExists(zip);
                    throw ex;
                }
                return zip;
            } finally {
                delete(temporary);
            }
        } catch (IOException ex) {
            throw new UncheckedIOException("Backup failed", ex);
        }
    }

    /** A consistent copy straight from the engine via {@code VACUUM INTO}. */
    static void sqlite(Database database, Path target) {
        try (Connection connection = database.dataSource().getConnection();
             Statement statement = connection.createStatement()) {
            // Single quotes in the path are doubled for the SQL string literal: a'b becomes
            // 'a''b'.
            statement.execute("VACUUM INTO '" + target.toString().replace("'", "''") + "'");
        } catch (SQLException ex) {
            throw new IllegalStateException("SQLite backup failed: " + ex.getMessage(), ex);
        }
    }

    /**
     * A consistent snapshot, streamed, not buffered. Consistent because the whole read is
     * one REPEATABLE READ transaction: every table shows the moment it began.
     * The dump is restored with {@code mysql ... < database.sql}.
     */
    static void mysql(Database database, Path target) {
        try (Connection connection = database.dataSource().getConnection();
             Writer out = Files.newBufferedWriter(target, StandardCharsets.UTF_8)) {
            // Isolation and manual commit are set before the transaction starts, so the snapshot
            // below runs as one REPEATABLE READ transaction.
            connection.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
            connection.setAutoCommit(false);
            try (Statement statement = connection.createStatement()) {
                // The snapshot is taken at this statement, so each SELECT below sees the same
                // moment; READ ONLY blocks writes through this connection.
                statement.execute("START TRANSACTION WITH CONSISTENT SNAPSHOT, READ ONLY");
            }
            List<String> tables = new ArrayList<>();
            try (Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery(
                         "SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE()"
                                 + " AND TABLE_TYPE = 'BASE TABLE' ORDER BY TABLE_NAME")) {
                while (rs.next()) {
                    tables.add(rs.getString(1));
                }
            }
            out.write("-- bsm2 backup (ADR-0079): restore with  mysql -u <user> -p <database> < database.sql\n");
            // Foreign-key checks are off during restore so tables can load in name order whatever
            // they reference.
            out.write("SET NAMES utf8mb4;\nSET FOREIGN_KEY_CHECKS = 0;\n\n");
            for (String table : tables) {
                // Backticks inside a name are doubled: a`b becomes `a``b`.
                String quoted = "`" + table.replace("`", "``") + "`";
                out.write("DROP TABLE IF EXISTS " + quoted + ";\n");
                try (Statement statement = connection.createStatement();
                     ResultSet rs = statement.executeQuery("SHOW CREATE TABLE " + quoted)) {
                    // The second column of SHOW CREATE TABLE holds the CREATE statement.
                    rs.next();
                    out.write(rs.getString(2) + ";\n");
                }
                rows(connection, quoted, out);
                out.write("\n");
            }
            out.write("SET FOREIGN_KEY_CHECKS = 1;\n");
            // Rollback ends the read-only transaction, and auto-commit is restored before the
            // connection closes.
            connection.rollback();
            connection.setAutoCommit(true);
        } catch (SQLException ex) {
            throw new IllegalStateException("MySQL backup failed: " + ex.getMessage(), ex);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private static void rows(Connection connection, String table, Writer out)
            throws SQLException, IOException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM " + table)) {
            // A fetch-size hint so rows arrive in chunks rather than all at once.
            statement.setFetchSize(500);
            try (ResultSet rs = statement.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                StringBuilder columns = new StringBuilder();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    columns.append(i == 1 ? "" : ", ").append('`')
                            .append(meta.getColumnName(i).replace("`", "``")).append('`');
                }
                int inBatch = 0;
                while (rs.next()) {
                    // The first row of a batch opens an INSERT with the column list; later rows
                    // extend its VALUES list.
                    out.write(inBatch == 0
                            ? "INSERT INTO " + table + " (" + columns + ") VALUES\n  ("
                            : ",\n  (");
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        out.write((i == 1 ? "" : ", ") + literal(rs.getObject(i)));
                    }
                    out.write(")");
                    // Closes the statement once it holds ROWS rows, so the next row opens a fresh
                    // INSERT.
                    if (++inBatch == ROWS) {
                        out.write(";\n");
                        inBatch = 0;
                    }
                }
                // Closes a partial last batch; an empty table writes no INSERT at all.
                if (inBatch > 0) {
                    out.write(";\n");
                }
            }
        }
    }

    /** Numbers and booleans as numbers, everything else hex — no escaping, no charset surprises. */
    static String literal(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Number number) {
            return number.toString();
        }
        // The driver reads a BOOLEAN (TINYINT(1)) or BIT(1) column as a Boolean, which restores as
        // 1 or 0.
        if (value instanceof Boolean flag) {
            return flag ? "1" : "0";
        }
        // Non-numbers become UTF-8 bytes written as hex: "ab" becomes _utf8mb4 X'6162', marked as
        // text so that JSON and non-UTF-8 columns convert it; binary values stay plain X'...'. Zero
        // bytes become '' instead.
        byte[] bytes = value instanceof byte[] raw ? raw : value.toString().getBytes(StandardCharsets.UTF_8);
        return bytes.length == 0 ? "''"
                : (value instanceof byte[] ? "" : "_utf8mb4 ") + "X'" + HexFormat.of().formatHex(bytes) + "'";
    }

    private static void tree(ZipOutputStream zip, Path directory, String prefix, Set<Path> skipped)
            throws IOException {
        if (!Files.isDirectory(directory)) {
            return;
        }
        List<Path> files;
        try (Stream<Path> walk = Files.walk(directory)) {
            // Compared as absolute normalized paths, the form in which run builds the skip set.
            files = walk.filter(Files::isRegularFile)
                    .filter(p -> !skipped.contains(p.toAbsolutePath().normalize()))
                    .sorted().toList();
        }
        for (Path file : files) {
            // Entry names are relative to the directory with forward slashes, e.g. data/sub/file.
            add(zip, file, prefix + "/" + directory.relativize(file).toString().replace('\\', '/'));
        }
    }

    private static void add(ZipOutputStream zip, Path file, String name) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        Files.copy(file, zip);
        zip.closeEntry();
    }

    /** Owner-only access where the file store supports POSIX permissions. */
    private static void restrict(Path file) throws IOException {
        // File stores without a POSIX view keep their default permissions.
        if (Files.getFileStore(file.getParent()).supportsFileAttributeView("posix")) {
            Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
        }
    }

    static void delete(Path directory) throws IOException {
        if (!Files.exists(directory)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(directory)) {
            // Reverse order puts children before their parents, so every directory is empty when
            // it is deleted.
            for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(path);
            }
        }
    }
}
