/*
 * Keeps edit sessions in one SQL table reached through a DataSource, with every identifier quoted
 * and every column type chosen by the Dialect. syncSchema creates the table and its two indexes
 * only when the table is missing, so it has to run before the other methods can work. Each call
 * opens and closes its own connection. The base and working documents are stored as DocumentJson
 * text, and timestamps go through the dialect's DATETIME binding. update guards each write with
 * row_version, so a session read before someone else's change is refused instead of overwriting
 * it.
 */
package com.cyteto.bsm2.edit;

import com.cyteto.bsm2.file.DocumentJson;
import com.cyteto.bsm2.store.StoreException;
import com.cyteto.bsm2.store.jdbc.Dialect;
import com.cyteto.bsm2.template.Templates;
import com.cyteto.bsm2.value.BaseType;
import com.cyteto.bsm2.value.DateTimeValue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.sql.DataSource;

/**
 * {@link EditSessionStore} persisted in one table.
 */
public final class JdbcEditSessionStore implements EditSessionStore {

    /**
     * Unquoted table name: it is quoted for SQL text but handed as-is to the metadata lookup in
     * syncSchema.
     */
    static final String TABLE = "edit_session";

    private final DataSource dataSource;
    private final Dialect dialect;

    public JdbcEditSessionStore(DataSource dataSource, Dialect dialect) {
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
        this.dialect = Objects.requireNonNull(dialect, "dialect");
    }

    /**
     * Every table, column and index name in this class goes through here, so the dialect alone
     * decides the quoting style.
     */
    private String q(String identifier) {
        return dialect.quote(identifier);
    }

    @Override
    public List<String> syncSchema() {
        // A statement is added only after it has run, so the result names exactly the DDL this
        // call applied; an existing table gives an empty list.
        List<String> executed = new ArrayList<>();
        try (Connection connection = dataSource.getConnection()) {
            boolean exists;
            // Existence is judged by table name in the connection's current catalog. When the
            // table is found, nothing else is checked or created, not even the indexes.
            try (ResultSet rs = connection.getMetaData()
                    .getTables(connection.getCatalog(), null, TABLE, null)) {
                exists = rs.next();
            }
            if (exists) {
                return List.of();
            }
            String id = dialect.idType();
            String text = dialect.textType();
            String time = dialect.columnType(BaseType.DATETIME);
            // The user index covers the tenant, user_name and document_id lookup in find; the
            // touched index serves the range delete in deleteUntouchedSince.
            for (String sql : List.of(
                    "CREATE TABLE " + q(TABLE)
                            + " (" + q("id") + " " + id + " NOT NULL PRIMARY KEY"
                            + ", " + q("tenant") + " " + id + " NOT NULL"
                            + ", " + q("user_name") + " " + id + " NOT NULL"
                            + ", " + q("template") + " " + id + " NOT NULL"
                            + ", " + q("document_id") + " " + id + " NOT NULL"
                            + ", " + q("row_version") + " " + dialect.integerType() + " NOT NULL"
                            + ", " + q("created_at") + " " + time + " NOT NULL"
                            + ", " + q("touched_at") + " " + time + " NOT NULL"
                            + ", " + q("base") + " " + text + " NOT NULL"
                            + ", " + q("working") + " " + text + " NOT NULL)"
                            + dialect.tableOptions(),
                    "CREATE INDEX " + q("ix_edit_session_user")
                            + " ON " + q(TABLE) + " (" + q("tenant") + ", "
                            + q("user_name") + ", " + q("document_id") + ")",
                    "CREATE INDEX " + q("ix_edit_session_touched")
                            + " ON " + q(TABLE) + " (" + q("touched_at") + ")")) {
                try (Statement statement = connection.createStatement()) {
                    statement.execute(sql);
                }
                executed.add(sql);
            }
            return executed;
        } catch (SQLException ex) {
            throw new StoreException("Cannot create " + TABLE, ex);
        }
    }

    @Override
    public void insert(EditSession session) {
        String sql = "INSERT INTO " + q(TABLE) + " (" + q("id") + ", " + q("tenant")
                + ", " + q("user_name") + ", " + q("template") + ", " + q("document_id")
                + ", " + q("row_version") + ", " + q("created_at") + ", " + q("touched_at")
                + ", " + q("base") + ", " + q("working")
                + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, session.id());
            statement.setString(2, session.tenant());
            statement.setString(3, session.user());
            // template and document_id come from the base document, so a session is filed under
            // the document it started from. update never rewrites these columns, nor user_name or
            // created_at.
            statement.setString(4, session.base().template().name());
            statement.setString(5, session.base().id());
            statement.setLong(6, session.rowVersion());
            // Timestamps are bound as DATETIME values through the dialect, the same type instant()
            // reads back.
            dialect.bind(statement, 7, DateTimeValue.of(session.created()));
            dialect.bind(statement, 8, DateTimeValue.of(session.touched()));
            // Both documents are stored as full snapshots including version and meta; select
            // rebuilds them with the templates its caller passes in.
            statement.setString(9, DocumentJson.write(session.base()));
            statement.setString(10, DocumentJson.write(session.working()));
            statement.executeUpdate();
        } catch (SQLException ex) {
            throw new StoreException("Cannot store edit session " + session.id(), ex);
        }
    }

    @Override
    public Optional<EditSession> load(String tenant, String id, Templates templates) {
        // The id is matched only inside the given tenant, so an id belonging to another tenant
        // gives empty.
        return select("WHERE " + q("tenant") + " = ? AND " + q("id") + " = ?",
                templates, tenant, id);
    }

    @Override
    public Optional<EditSession> find(String tenant, String user, String documentId,
                                      Templates templates) {
        return select("WHERE " + q("tenant") + " = ? AND " + q("user_name")
                        + " = ? AND " + q("document_id") + " = ?",
                templates, tenant, user, documentId);
    }

    private Optional<EditSession> select(String where, Templates templates,
                                         String... parameters) {
        // where holds only quoted identifiers and ? markers; the parameters fill those markers in
        // order as strings, so their count must match.
        String sql = "SELECT * FROM " + q(TABLE) + " " + where;
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setString(i + 1, parameters[i]);
            }
            try (ResultSet rs = statement.executeQuery()) {
                // Only the first row is turned into a session; no row gives an empty Optional
                // rather than an exception.
                if (!rs.next()) {
                    return Optional.empty();
                }
                return Optional.of(new EditSession(
                        rs.getString("id"),
                        rs.getString("tenant"),
                        rs.getString("user_name"),
                        DocumentJson.read(rs.getString("base"), templates),
                        DocumentJson.read(rs.getString("working"), templates),
                        rs.getLong("row_version"),
                        instant(rs, "created_at"),
                        instant(rs, "touched_at")));
            }
        } catch (SQLException ex) {
            throw new StoreException("Cannot read edit sessions", ex);
        }
    }

    /**
     * The cast assumes the dialect answers a DATETIME read with a DateTimeValue.
     */
    private Instant instant(ResultSet rs, String column) throws SQLException {
        return ((DateTimeValue) dialect.read(rs, column, BaseType.DATETIME)).value();
    }

    @Override
    public Optional<EditSession> update(EditSession session) {
        // Optimistic write: the row changes only while its row_version still equals the caller's
        // copy, and the stored version goes up by one. For example, a session read at version 3
        // writes 4 where the row holds 3; a second caller still holding 3 then matches no row and
        // gets empty.
        String sql = "UPDATE " + q(TABLE) + " SET " + q("row_version") + " = ?"
                + ", " + q("touched_at") + " = ?, " + q("base") + " = ?, "
                + q("working") + " = ?"
                + " WHERE " + q("tenant") + " = ? AND " + q("id") + " = ?"
                + " AND " + q("row_version") + " = ?";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, session.rowVersion() + 1);
            dialect.bind(statement, 2, DateTimeValue.of(session.touched()));
            statement.setString(3, DocumentJson.write(session.base()));
            statement.setString(4, DocumentJson.write(session.working()));
            statement.setString(5, session.tenant());
            statement.setString(6, session.id());
            statement.setLong(7, session.rowVersion());
            // Zero rows means the session is gone, belongs to another tenant, or another update
            // already raised the version; all three give empty.
            if (statement.executeUpdate() == 0) {
                return Optional.empty();
            }
            // The returned copy carries the new version so the caller can update again with it;
            // every other field is the caller's own value.
            return Optional.of(new EditSession(session.id(), session.tenant(),
                    session.user(), session.base(), session.working(),
                    session.rowVersion() + 1, session.created(), session.touched()));
        } catch (SQLException ex) {
            throw new StoreException("Cannot update edit session " + session.id(), ex);
        }
    }

    @Override
    public void delete(String tenant, String id) {
        // A missing id, or one from another tenant, removes nothing and raises nothing.
        execute("DELETE FROM " + q(TABLE) + " WHERE " + q("tenant")
                + " = ? AND " + q("id") + " = ?", tenant, id);
    }

    @Override
    public int deleteUntouchedSince(Instant before) {
        // Strictly earlier: a session touched exactly at before is kept.
        String sql = "DELETE FROM " + q(TABLE) + " WHERE " + q("touched_at") + " < ?";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            dialect.bind(statement, 1, DateTimeValue.of(before));
            // The result is the row count the driver reports for the delete.
            return statement.executeUpdate();
        } catch (SQLException ex) {
            throw new StoreException("Cannot expire edit sessions", ex);
        }
    }

    /**
     * Used by delete: binds every parameter as a string in order and ignores the update count.
     */
    private void execute(String sql, String... parameters) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setString(i + 1, parameters[i]);
            }
            statement.executeUpdate();
        } catch (SQLException ex) {
            throw new StoreException("Cannot change edit sessions", ex);
        }
    }

}
