/*
 * Keeps password credentials and login sessions in two JDBC tables, named `credential` and
 * `login_session`, with quoting and column types supplied by the `Dialect`. `syncSchema` creates
 * the tables or adds later columns, so it has to run before the read and write methods can find
 * their columns. Every other method borrows its own connection from the `DataSource`, runs one
 * statement (`setHash` runs two), and wraps any `SQLException` in a `StoreException`. The only
 * state is the data source and the dialect, and neither changes after construction.
 */
package com.cyteto.bsm2.auth;

import com.cyteto.bsm2.store.StoreException;
import com.cyteto.bsm2.store.jdbc.Dialect;
import com.cyteto.bsm2.value.BaseType;
import com.cyteto.bsm2.value.DateTimeValue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.sql.DataSource;

final class AuthTables {

  /**
   * One `credential` row; `lockedUntil` is empty when `locked_until` is SQL NULL, and `mustChange`
   * is true for any nonzero `must_change`.
   */
  record Credential(
      String userId,
      String hash,
      Instant changedAt,
      int failures,
      Optional<Instant> lockedUntil,
      boolean mustChange) {}

  /**
   * One `login_session` row keyed by `tokenHash`; rows returned by `session` always carry a
   * non-null `userTenant`.
   */
  record SessionRow(
      String tokenHash,
      String userId,
      String userTenant,
      String tenant,
      Instant created,
      Instant seen,
      /// The raw id token of an OpenID Connect login, `empty` for
      /// password logins
      Optional<String> idToken) {}

  private final DataSource dataSource;
  private final Dialect dialect;

  AuthTables(DataSource dataSource, Dialect dialect) {
    this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
    this.dialect = Objects.requireNonNull(dialect, "dialect");
  }

  /**
   * Every table and column name in the generated SQL goes through this, so quoting follows the
   * dialect.
   */
  private String q(String identifier) {
    return dialect.quote(identifier);
  }

  /**
   * Returns the DDL statements it ran, in order, or an empty list when the schema is already
   * complete. Each table is created before its `addMissing` checks run. On a freshly created table
   * those checks find the column and add nothing, while on an older table they bring it up to
   * date. Example: an existing `credential` table without `must_change` yields a list holding one
   * ALTER statement.
   */
  List<String> syncSchema() {
    String id = dialect.idType();
    String time = dialect.columnType(BaseType.DATETIME);
    List<String> executed = new ArrayList<>();
    try (Connection connection = dataSource.getConnection()) {
      if (!exists(connection, "credential")) {
        executed.add(execute(connection, "CREATE TABLE " + q("credential") + " ("
            + q("user_id") + " " + id + " NOT NULL PRIMARY KEY, "
            + q("hash") + " " + dialect.textType() + " NOT NULL, "
            + q("changed_at") + " " + time + " NOT NULL, "
            + q("failures") + " " + dialect.integerType() + " NOT NULL, "
            + q("locked_until") + " " + time + ", "
            + q("must_change") + " " + dialect.integerType() + ")"
            + dialect.tableOptions()));
      }
      // `must_change` is nullable, so rows that existed before the column was added hold NULL;
      // JDBC `getInt` reads NULL as 0, which makes `mustChange` false.
      addMissing(connection, "credential", "must_change", dialect.integerType(), executed);
      if (!exists(connection, "login_session")) {
        executed.add(execute(connection, "CREATE TABLE " + q("login_session") + " ("
            + q("token_hash") + " " + id + " NOT NULL PRIMARY KEY, "
            + q("user_id") + " " + id + " NOT NULL, "
            + q("user_tenant") + " " + id + ", "
            + q("tenant") + " " + id + " NOT NULL, "
            + q("created_at") + " " + time + " NOT NULL, "
            + q("seen_at") + " " + time + " NOT NULL, "
            + q("id_token") + " " + dialect.textType() + ")"
            + dialect.tableOptions()));
        // The user index is only created together with a new table; an existing table gets no
        // index from this method.
        executed.add(execute(connection, "CREATE INDEX " + q("ix_login_session_user")
            + " ON " + q("login_session") + " (" + q("user_id") + ")"));
      }
      // Older sessions get a NULL `user_tenant` here, and `session` then treats them as absent.
      addMissing(connection, "login_session", "user_tenant", id, executed);
      addMissing(connection, "login_session", "id_token",
          dialect.textType(), executed);
      return executed;
    } catch (SQLException ex) {
      throw new StoreException("Cannot create the authentication tables", ex);
    }
  }

  /**
   * Looks the column up in the driver metadata and issues an ALTER only if no match is found.
   * Names are compared ignoring case because databases may fold unquoted identifiers. `TABLE_NAME`
   * is checked as well because JDBC treats `_` in the table pattern as a wildcard, so the result
   * can list columns of other tables.
   */
  private void addMissing(Connection connection, String table, String column, String type,
      List<String> executed) throws SQLException {
    try (ResultSet rs =
        connection.getMetaData().getColumns(connection.getCatalog(), null, table, null)) {
      while (rs.next()) {
        if (column.equalsIgnoreCase(rs.getString("COLUMN_NAME"))
            && table.equalsIgnoreCase(rs.getString("TABLE_NAME"))) {
          return;
        }
      }
    }
    // The added column has no NOT NULL, so the existing rows can take it with a NULL value.
    executed.add(execute(connection, "ALTER TABLE " + q(table) + " ADD COLUMN " + q(column)
        + " " + type));
  }

  /**
   * True if the metadata lists at least one table matching the name in any schema of the current
   * catalog.
   */
  private static boolean exists(Connection connection, String table) throws SQLException {
    try (ResultSet rs =
        connection.getMetaData().getTables(connection.getCatalog(), null, table, null)) {
      return rs.next();
    }
  }

  /**
   * Returns the SQL so callers can record what was executed.
   */
  private static String execute(Connection connection, String sql) throws SQLException {
    try (var statement = connection.createStatement()) {
      statement.execute(sql);
    }
    return sql;
  }

  /**
   * Empty when no row has this user id.
   */
  Optional<Credential> credential(String userId) {
    String sql = "SELECT * FROM " + q("credential") + " WHERE " + q("user_id") + " = ?";
    try (Connection connection = dataSource.getConnection();
        PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setString(1, userId);
      try (ResultSet rs = statement.executeQuery()) {
        if (!rs.next()) {
          return Optional.empty();
        }
        // `locked_until` may be NULL, so it is read through the dialect and tested with `isNull`
        // rather than through `instant`.
        DateTimeValue locked = (DateTimeValue) dialect.read(rs, "locked_until", BaseType.DATETIME);
        return Optional.of(new Credential(
            userId,
            rs.getString("hash"),
            instant(rs, "changed_at"),
            rs.getInt("failures"),
            locked.isNull() ? Optional.empty() : Optional.of(locked.value()),
            rs.getInt("must_change") != 0));
      }
    } catch (SQLException ex) {
      throw new StoreException("Cannot read credentials", ex);
    }
  }

  /**
   * Replaces any stored credential by deleting the old row and inserting a new one. The new row
   * has its failure count reset to 0 and has no lock, because `locked_until` is left out of the
   * insert and so is NULL. `mustChange` is written into the SQL as the literal 1 or 0.
   */
  void setHash(String userId, String hash, Instant now, boolean mustChange) {
    update("DELETE FROM " + q("credential") + " WHERE " + q("user_id") + " = ?", userId);
    String sql = "INSERT INTO " + q("credential") + " ("
        + q("user_id") + ", " + q("hash") + ", " + q("changed_at") + ", "
        + q("failures") + ", " + q("must_change") + ") VALUES (?, ?, ?, 0, "
        + (mustChange ? 1 : 0) + ")";
    try (Connection connection = dataSource.getConnection();
        PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setString(1, userId);
      statement.setString(2, hash);
      dialect.bind(statement, 3, DateTimeValue.of(now));
      statement.executeUpdate();
    } catch (SQLException ex) {
      throw new StoreException("Cannot store a credential", ex);
    }
  }

  /**
   * Writes the caller's new failure count and lock time as given; an empty lock stores NULL. If
   * there is no row for the user, nothing is updated and no error is raised.
   */
  void recordFailure(String userId, int failures, Optional<Instant> lockedUntil) {
    String sql = "UPDATE " + q("credential") + " SET " + q("failures") + " = ?, "
        + q("locked_until") + " = ? WHERE " + q("user_id") + " = ?";
    try (Connection connection = dataSource.getConnection();
        PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setInt(1, failures);
      dialect.bind(statement, 2,
          lockedUntil.map(DateTimeValue::of).orElse(DateTimeValue.NULL));
      statement.setString(3, userId);
      statement.executeUpdate();
    } catch (SQLException ex) {
      throw new StoreException("Cannot store a failed login", ex);
    }
  }

  /**
   * Writes all seven columns; an empty `idToken` is stored as NULL.
   */
  void insertSession(SessionRow row) {
    String sql = "INSERT INTO " + q("login_session") + " ("
        + q("token_hash") + ", " + q("user_id") + ", " + q("user_tenant") + ", "
        + q("tenant") + ", "
        + q("created_at") + ", " + q("seen_at") + ", " + q("id_token")
        + ") VALUES (?, ?, ?, ?, ?, ?, ?)";
    try (Connection connection = dataSource.getConnection();
        PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setString(1, row.tokenHash());
      statement.setString(2, row.userId());
      statement.setString(3, row.userTenant());
      statement.setString(4, row.tenant());
      dialect.bind(statement, 5, DateTimeValue.of(row.created()));
      dialect.bind(statement, 6, DateTimeValue.of(row.seen()));
      statement.setString(7, row.idToken().orElse(null));
      statement.executeUpdate();
    } catch (SQLException ex) {
      throw new StoreException("Cannot store a login session", ex);
    }
  }

  /**
   * Empty both for an unknown hash and for a row whose `user_tenant` is NULL.
   */
  Optional<SessionRow> session(String tokenHash) {
    String sql = "SELECT * FROM " + q("login_session") + " WHERE " + q("token_hash") + " = ?";
    try (Connection connection = dataSource.getConnection();
        PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setString(1, tokenHash);
      try (ResultSet rs = statement.executeQuery()) {
        if (!rs.next()) {
          return Optional.empty();
        }
        String userTenant = rs.getString("user_tenant");
        if (userTenant == null) {
          // a session without a user tenant is not valid
          return Optional.empty();
        }
        return Optional.of(new SessionRow(
            tokenHash,
            rs.getString("user_id"),
            userTenant,
            rs.getString("tenant"),
            instant(rs, "created_at"),
            instant(rs, "seen_at"),
            Optional.ofNullable(rs.getString("id_token"))));
      }
    } catch (SQLException ex) {
      throw new StoreException("Cannot read login sessions", ex);
    }
  }

  /**
   * Changes only `seen_at`; an unknown hash updates no row and raises no error.
   */
  void touchSession(String tokenHash, Instant seen) {
    String sql = "UPDATE " + q("login_session") + " SET " + q("seen_at") + " = ? WHERE "
        + q("token_hash") + " = ?";
    try (Connection connection = dataSource.getConnection();
        PreparedStatement statement = connection.prepareStatement(sql)) {
      dialect.bind(statement, 1, DateTimeValue.of(seen));
      statement.setString(2, tokenHash);
      statement.executeUpdate();
    } catch (SQLException ex) {
      throw new StoreException("Cannot update a login session", ex);
    }
  }

  /**
   * Stores the tenant as given, without checking it against the user's tenants.
   */
  void switchTenant(String tokenHash, String tenant) {
    update("UPDATE " + q("login_session") + " SET " + q("tenant") + " = ? WHERE "
        + q("token_hash") + " = ?", tenant, tokenHash);
  }

  void deleteSession(String tokenHash) {
    update("DELETE FROM " + q("login_session") + " WHERE " + q("token_hash") + " = ?", tokenHash);
  }

  /**
   * Returns the number of sessions removed, 0 if the user had none.
   */
  int deleteSessionsOf(String userId) {
    return update("DELETE FROM " + q("login_session") + " WHERE " + q("user_id") + " = ?", userId);
  }

  /**
   * Deletes a session when either limit is passed, and returns the count. Example: with
   * `createdBefore` set to now−12h and `seenBefore` set to now−30min, a session created 13h ago
   * but seen a minute ago is deleted, and so is one created 1h ago and last seen 40min ago. The
   * comparison is strict, so a time equal to a limit is kept.
   */
  int deleteExpired(Instant createdBefore, Instant seenBefore) {
    String sql = "DELETE FROM " + q("login_session") + " WHERE " + q("created_at") + " < ?"
        + " OR " + q("seen_at") + " < ?";
    try (Connection connection = dataSource.getConnection();
        PreparedStatement statement = connection.prepareStatement(sql)) {
      dialect.bind(statement, 1, DateTimeValue.of(createdBefore));
      dialect.bind(statement, 2, DateTimeValue.of(seenBefore));
      return statement.executeUpdate();
    } catch (SQLException ex) {
      throw new StoreException("Cannot expire login sessions", ex);
    }
  }

  /**
   * Binds the parameters as strings to placeholders 1 to n in order and returns the affected row
   * count. The number of parameters must match the placeholders in `sql`.
   */
  private int update(String sql, String... parameters) {
    try (Connection connection = dataSource.getConnection();
        PreparedStatement statement = connection.prepareStatement(sql)) {
      for (int i = 0; i < parameters.length; i++) {
        statement.setString(i + 1, parameters[i]);
      }
      return statement.executeUpdate();
    } catch (SQLException ex) {
      throw new StoreException("Cannot change the authentication tables", ex);
    }
  }

  /**
   * Used only for NOT NULL columns; the cast relies on the dialect returning a `DateTimeValue` for
   * `DATETIME`.
   */
  private Instant instant(ResultSet rs, String column) throws SQLException {
    return ((DateTimeValue) dialect.read(rs, column, BaseType.DATETIME)).value();
  }
}
