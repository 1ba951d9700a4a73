/*
 * Maps template-defined documents onto relational tables: each template has a main table with the
 * columns tenant, id, version, change metadata and, for child templates, parent_id and pos. Fields
 * that Layout keeps out of the main table are stored as ordered lists in their own value tables,
 * keyed by owner_id and pos. Reads select main rows, attach the value-table lists and restore
 * documents from them. A commit runs on one connection with auto-commit off, through the inner
 * Commit object, which applies creates, updates, deletes and series writes in order and collects
 * saved records, deleted ids, conflicts and unique violations; any conflict or violation rolls the
 * whole transaction back. History and series rows are handled by JdbcHistory and JdbcSeries, which
 * share this store's dialect.
 */
package com.cyteto.bsm2.store.jdbc;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.cyteto.bsm2.document.ChangeSet;
import com.cyteto.bsm2.document.Document;
import com.cyteto.bsm2.document.FieldChange;
import com.cyteto.bsm2.document.Meta;
import com.cyteto.bsm2.document.ParentRef;
import com.cyteto.bsm2.document.RebaseResult;
import com.cyteto.bsm2.document.SeriesPoint;
import com.cyteto.bsm2.document.SeriesWrite;
import com.cyteto.bsm2.document.Violation;
import com.cyteto.bsm2.store.CommitResult;
import com.cyteto.bsm2.store.DocumentConflict;
import com.cyteto.bsm2.store.DocumentStore;
import com.cyteto.bsm2.store.DocumentViolation;
import com.cyteto.bsm2.store.HistoryEntry;
import com.cyteto.bsm2.store.Page;
import com.cyteto.bsm2.store.PageRequest;
import com.cyteto.bsm2.store.SeriesQuery;
import com.cyteto.bsm2.store.StoreException;
import com.cyteto.bsm2.template.ChildrenDef;
import com.cyteto.bsm2.template.FieldDef;
import com.cyteto.bsm2.template.FieldFilter;
import com.cyteto.bsm2.template.SeriesDef;
import com.cyteto.bsm2.template.Template;
import com.cyteto.bsm2.template.Templates;
import com.cyteto.bsm2.value.BaseType;
import com.cyteto.bsm2.value.Conversions;
import com.cyteto.bsm2.value.DateTimeValue;
import com.cyteto.bsm2.value.LinkValue;
import com.cyteto.bsm2.value.ListValue;
import com.cyteto.bsm2.value.ScalarValue;
import com.cyteto.bsm2.value.StringValue;
import com.cyteto.bsm2.value.Value;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.sql.DataSource;

/**
 * A {@link DocumentStore} on a JDBC {@link DataSource}.
 *
 * <p>A change set commits in one transaction; any {@link SQLException} rolls
 * everything back. A record stores its fields in its own table; fields that do
 * not live in the main table get their own value tables. Every write guards the
 * optimistic lock in the {@code version}; an update that lost the race is rebased
 * onto the stored state and written again.
 */
public final class JdbcDocumentStore implements DocumentStore {

  /**
   * Each public method takes its own connection from this source and closes it before returning.
   */
  private final DataSource dataSource;
  /**
   * Quotes identifiers and binds and reads typed values, so the SQL built here does not depend on
   * one engine's quoting or type mapping.
   */
  private final Dialect dialect;
  private final Templates templates;
  /**
   * Stamps each commit's meta and gives one instant to each history expiry run.
   */
  private final Clock clock;
  /**
   * Converts the many-valued fields that live in the main table to and from JSON array text.
   */
  private final ObjectMapper json = new ObjectMapper();
  private final JdbcHistory history;
  private final JdbcSeries series;

  /**
   * Upper bound on the ids placed in one IN list. For example, 1,200 owner ids are sent as batches
   * of 500, 500 and 200.
   */
  private static final int BATCH = 500;

  /**
   * Whether inserts and updates first read which unique values are already
   * taken, before the write itself can fail on the constraint.
   */
  boolean checkUniqueFirst = true;

  /**
   * Rejects null arguments at once, so no later call can fail on a missing collaborator. The
   * history and series helpers are built on the same dialect as the store.
   */
  public JdbcDocumentStore(
      final DataSource dataSource, final Dialect dialect,
      final Templates templates, final Clock clock) {
    this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
    this.dialect = Objects.requireNonNull(dialect, "dialect");
    this.templates = Objects.requireNonNull(templates, "templates");
    this.clock = Objects.requireNonNull(clock, "clock");
    this.history = new JdbcHistory(dialect);
    this.series = new JdbcSeries(dialect);
  }

  @Override
  public List<String> syncSchema() {
    try (Connection connection = dataSource.getConnection()) {
      // The statements run in one transaction, so a failure part way through leaves no partial
      // schema change behind.
      connection.setAutoCommit(false);
      try {
        final List<String> executed = SchemaSync.sync(connection, dialect, templates);
        connection.commit();
        return executed;
      } catch (SQLException | RuntimeException ex) {
        // Rolls back on SQL and runtime errors alike before rethrowing them. An SQLException,
        // including one thrown by the rollback, is then wrapped by the outer catch.
        connection.rollback();
        throw ex;
      }
    } catch (SQLException ex) {
      throw new StoreException("Schema sync failed", ex);
    }
  }

  @Override
  public List<SeriesPoint> series(
      final String tenant, final Template template, final String ownerId,
      final String seriesName, final SeriesQuery query) {
    // An unknown series name fails with IllegalArgumentException before any connection is opened.
    final SeriesDef def = template.series(seriesName).orElseThrow(() ->
        new IllegalArgumentException(template.name() + " has no series " + seriesName));
    try (Connection connection = dataSource.getConnection()) {
      return series.read(connection, tenant, template, def, ownerId, query);
    } catch (SQLException ex) {
      throw new StoreException("Reading series " + template.name() + "." + seriesName
          + " of " + ownerId + " failed", ex);
    }
  }

  @Override
  public Optional<SeriesPoint> seriesPoint(
      final String tenant, final Template template, final String ownerId,
      final String seriesName, final Optional<ScalarValue> onOrBefore) {
    // Same check as in series: an undeclared series name is a caller error and does not reach the
    // database.
    final SeriesDef def = template.series(seriesName).orElseThrow(() ->
        new IllegalArgumentException(template.name() + " has no series " + seriesName));
    try (Connection connection = dataSource.getConnection()) {
      return series.last(connection, tenant, template, def, ownerId, onOrBefore);
    } catch (SQLException ex) {
      throw new StoreException("Reading series " + template.name() + "." + seriesName
          + " of " + ownerId + " failed", ex);
    }
  }

  @Override
  public List<HistoryEntry> history(
      final String tenant, final Template template, final String id, final int limit) {
    try (Connection connection = dataSource.getConnection()) {
      return history.read(connection, tenant, template, id, limit);
    } catch (SQLException ex) {
      throw new StoreException("Reading the history of " + template.name()
          + " " + id + " failed", ex);
    }
  }

  @Override
  public int expireHistory() {
    // One instant is taken before the loop, so every template is expired against the same cut-off.
    final Instant now = clock.instant();
    int deleted = 0;
    try (Connection connection = dataSource.getConnection()) {
      for (final Template template : templates.all()) {
        // Forms are never stored (commit rejects them), so there is no history of theirs to
        // expire.
        if (!template.form()) {
          deleted += history.expire(connection, template, now);
        }
      }
    } catch (SQLException ex) {
      throw new StoreException("Expiring the history failed", ex);
    }
    return deleted;
  }

  @Override
  public Optional<Document> load(final String tenant, final Template template, final String id) {
    try (Connection connection = dataSource.getConnection()) {
      return load(connection, tenant, template, id);
    } catch (SQLException ex) {
      throw new StoreException("Loading " + template.name() + ":" + id + " failed", ex);
    }
  }

  @Override
  public List<Document> list(final String tenant, final Template template) {
    try (Connection connection = dataSource.getConnection()) {
      // The empty condition and empty parameter list select every record of the tenant, ordered by
      // id.
      return select(connection, template, tenant, "", List.of(), quote("id"));
    } catch (SQLException ex) {
      throw new StoreException("Listing " + template.name() + " failed", ex);
    }
  }

  @Override
  public Page page(final String tenant, final Template template, final PageRequest request) {
    // Without a sort field, descending order applies to the id. With a sort field, this value is
    // replaced below.
    String orderBy = quote("id") + (request.descending() && request.sort().isEmpty()
        ? " DESC" : "");
    if (request.sort().isPresent()) {
      final FieldDef def = template.requireField(request.sort().get());
      // A field can be a sort key only if it is a single value in its own main-table column and
      // not a link.
      if (def.many() || !Layout.inMainTable(def) || def.isLink()) {
        throw new IllegalArgumentException("Cannot sort " + template.name() + " by "
            + def.name() + ": only single fields that are no links");
      }
      final String direction = request.descending() ? " DESC" : "";
      // Ties broken by id, so the pages agree however the engine breaks ties.
      orderBy = (def.choices().isEmpty()
          ? dialect.sortKey(quote(Layout.column(def)), def.baseType())
          : choiceRank(def))
          + direction + ", " + quote("id") + direction;
    }
    String where = "";
    final List<Binder> parameters = new ArrayList<>();
    if (!request.filter().isEmpty()) {
      final List<String> conditions = new ArrayList<>();
      // The filter is lowercased and the LIKE wildcards and the escape character are escaped, so
      // they match only themselves. For example, "50%_x" becomes the pattern "%50\%\_x%".
      final String pattern =
          "%" + request.filter().toLowerCase(Locale.ROOT)
              .replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
      for (final FieldDef field : filterFields(template)) {
        // Each searchable column is compared lowercased, so the search ignores case on both sides.
        // Every condition gets its own bound copy of the pattern.
        conditions.add("LOWER(" + quote(Layout.column(field)) + ") LIKE ? "
            + dialect.likeEscape());
        // This adds one binder per condition, in the same order as the placeholders, because
        // bindAll numbers them by list position.
        parameters.add((statement, index) -> statement.setString(index, pattern));
      }
      where = conditions.isEmpty() ? " AND 1 = 0" : " AND (" + String.join(" OR ", conditions) + ")";
    }
    // Each structured filter is ANDed on and appends its own binders after those of the text
    // search, in the order its SQL uses them.
    for (final FieldFilter filter : request.where()) {
      where += " AND " + condition(template, filter, parameters);
    }
    // The count and the id query share this FROM and WHERE text and the same binders, so the total
    // agrees with the rows being paged.
    final String from = " FROM " + quote(Layout.table(template)) + " WHERE "
        + quote("tenant") + " = ?" + where;
    try (Connection connection = dataSource.getConnection()) {
      final int total;
      try (PreparedStatement statement =
              connection.prepareStatement("SELECT COUNT(*)" + from)) {
        bindAll(statement, tenant, parameters);
        try (ResultSet rs = statement.executeQuery()) {
          rs.next();
          // COUNT(*) always returns exactly one row, so the first row is read without a check. The
          // total counts every match, not only this page.
          total = rs.getInt(1);
        }
      }
      final List<String> ids = new ArrayList<>();
      try (PreparedStatement statement = connection.prepareStatement("SELECT "
          + quote("id") + from + " ORDER BY " + orderBy
          + " LIMIT " + request.limit() + " OFFSET " + request.offset())) {
        bindAll(statement, tenant, parameters);
        try (ResultSet rs = statement.executeQuery()) {
          while (rs.next()) {
            ids.add(rs.getString(1));
          }
        }
      }
      if (ids.isEmpty()) {
        return new Page(List.of(), total);
      }
      // Loaded by id, in the order the page had.
      final String in = " AND " + quote("id") + " IN ("
          + String.join(", ", Collections.nCopies(ids.size(), "?")) + ")";
      final Map<String, Document> byId = new HashMap<>();
      for (final Document d : select(connection, template, tenant, in, ids, quote("id"))) {
        byId.put(d.id(), d);
      }
      // The loaded records come back in id order, so they are put back into the page's order here.
      // An id whose record is gone by the second query is dropped, so a page may hold fewer
      // records than its ids.
      return new Page(ids.stream().map(byId::get)
          .filter(Objects::nonNull).toList(), total);
    } catch (SQLException ex) {
      throw new StoreException("Paging " + template.name() + " failed", ex);
    }
  }

  /** The stored values' positions in the declared choice order, unknown values as -1. */
  private String choiceRank(final FieldDef def) {
    // Builds a SQL CASE expression. For example, choices low and high give CASE <column> WHEN
    // 'low' THEN 0 WHEN 'high' THEN 1 ELSE -1 END, so stored values outside the choices sort first
    // in ascending order.
    final StringBuilder rank = new StringBuilder("CASE ").append(quote(Layout.column(def)));
    for (int i = 0; i < def.choices().size(); i++) {
      // Single quotes in a choice value are doubled, so the value stays one SQL string literal.
      rank.append(" WHEN '")
          .append(def.choices().get(i).value().replace("'", "''"))
          .append("' THEN ").append(i);
    }
    return rank.append(" ELSE -1 END").toString();
  }

  /** The fields free-text search matches: the listed (or all) single string fields of the main table. */
  private static List<FieldDef> filterFields(final Template template) {
    // If the template names list fields, only those are candidates. Otherwise all fields are, and
    // the filter below keeps the single string fields stored in the main table.
    final List<FieldDef> fields = template.list().isEmpty()
        ? template.fields()
        : template.list().stream().map(template::requireField).toList();
    return fields.stream()
        .filter(f -> f.baseType() == BaseType.STRING
            && !f.many() && Layout.inMainTable(f))
        .toList();
  }

  /**
   * The filter as SQL over the typed column: the disjunction of its accepted
   * values. An accepted null reads {@code IS NULL}; for a string also {@code ''}.
   */
  private String condition(
      final Template template, final FieldFilter filter, final List<Binder> parameters) {
    // An unknown field name fails in requireField. Many-valued fields and fields outside the main
    // table have no single column to compare and are rejected.
    final FieldDef def = template.requireField(filter.field());
    if (def.many() || !Layout.inMainTable(def)) {
      throw new IllegalArgumentException("Cannot filter " + template.name() + " by "
          + def.name() + ": only single fields");
    }
    final String column = quote(Layout.column(def));
    final List<String> parts = new ArrayList<>();
    final List<ScalarValue> values = filter.setValues();
    // For links, only the id is compared. A polymorphic link must also match the target template
    // in its companion column, so each value adds one or two binders.
    if (def.isLink()) {
      for (final ScalarValue value : values) {
        final LinkValue link =
            (LinkValue) value;
        parameters.add((statement, index) -> statement.setString(index, link.id()));
        if (def.isPolymorphicLink()) {
          parts.add("(" + column + " = ? AND "
              + quote(Layout.templateColumn(Layout.column(def))) + " = ?)");
          parameters.add((statement, index) -> statement.setString(index, link.template()));
        } else {
          parts.add(column + " = ?");
        }
      }
    } else if (!values.isEmpty()) {
      // Non-link values become one IN list bound through the dialect. For example, two values with
      // acceptsNull on a string field give (col IN (?, ?) OR col IS NULL OR col = '').
      parts.add(column + " IN ("
          + String.join(", ", Collections.nCopies(values.size(), "?")) + ")");
      for (final ScalarValue value : values) {
        parameters.add((statement, index) -> dialect.bind(statement, index, value));
      }
    }
    if (filter.acceptsNull()) {
      parts.add(column + " IS NULL");
      // For strings, the empty text also counts as null, matching readLink, which reads an empty
      // id as a null link.
      if (def.baseType() == BaseType.STRING) {
        parts.add(column + " = ''");
      }
    }
    return "(" + String.join(" OR ", parts) + ")";
  }

  /** The tenant, then the filter's parameters, in the order the WHERE clause binds. */
  private static void bindAll(
      final PreparedStatement statement, final String tenant, final List<Binder> parameters)
      throws SQLException {
    // The tenant is always parameter 1, because every WHERE clause built here starts with the
    // tenant. Filter binders follow from index 2, so three binders take indexes 2, 3 and 4.
    statement.setString(1, tenant);
    for (int i = 0; i < parameters.size(); i++) {
      parameters.get(i).bind(statement, i + 2);
    }
  }

  @Override
  public List<Document> find(
      final String tenant, final Template template, final String field,
      final ScalarValue value, final boolean newestFirst, final int limit) {
    final FieldDef def = template.requireField(field);
    // find compares one column with one value, so it accepts only single fields stored in the main
    // table.
    if (def.many() || !Layout.inMainTable(def)) {
      throw new IllegalArgumentException(template.name() + "." + field
          + " is many: true; find needs a single value");
    }
    // A null value or a value of another base type is a caller error and is rejected before any
    // SQL is built.
    if (value.baseType() != def.baseType() || value.isNull()) {
      throw new IllegalArgumentException("find " + template.name() + "." + field
          + " needs a value of its type, not " + value);
    }
    // The placeholder is bound differently by branch: links as the id string, or with an extra
    // template parameter for polymorphic links, and all other types through the dialect in
    // selectBound.
    String where = " AND " + quote(Layout.column(def)) + " = ?";
    final List<String> parameters = new ArrayList<>();
    if (def.isLink()) {
      final LinkValue link =
          (LinkValue) value;
      parameters.add(link.id());
      if (def.isPolymorphicLink()) {
        where += " AND " + quote(Layout.templateColumn(Layout.column(def))) + " = ?";
        parameters.add(link.template());
      }
    }
    try (Connection connection = dataSource.getConnection()) {
      if (def.isLink()) {
        // Matches are ordered by id, descending when newestFirst is set. limit cuts the list only
        // after every match has been loaded.
        return limit(select(connection, template, tenant, where, parameters,
            quote("id") + (newestFirst ? " DESC" : "")), limit);
      }
      // Other values bind through the dialect, so the database decides the match.
      return limit(selectBound(connection, template, tenant, where, value, newestFirst), limit);
    } catch (SQLException ex) {
      throw new StoreException("Finding " + template.name() + " by " + field + " failed", ex);
    }
  }

  /** The first {@code limit} documents. */
  private static List<Document> limit(final List<Document> documents, final int limit) {
    // Returns the same list when it is short enough. Otherwise it returns an immutable copy of the
    // first limit entries, for example 3 of 10 documents.
    return documents.size() <= limit ? documents : List.copyOf(documents.subList(0, limit));
  }

  private List<Document> selectBound(
      final Connection connection, final Template template, final String tenant,
      final String where, final ScalarValue bound, final boolean newestFirst)
      throws SQLException {
    // The ids first, then each record loaded by id, in the query's order.
    final List<String> ids = new ArrayList<>();
    // The where text holds exactly one placeholder, which is bound at index 2 with the typed
    // value.
    final String sql = "SELECT " + quote("id") + " FROM " + quote(Layout.table(template))
        + " WHERE " + quote("tenant") + " = ?" + where
        + " ORDER BY " + quote("id") + (newestFirst ? " DESC" : "");
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setString(1, tenant);
      dialect.bind(statement, 2, bound);
      try (ResultSet rs = statement.executeQuery()) {
        while (rs.next()) {
          ids.add(rs.getString(1));
        }
      }
    }
    final List<Document> documents = new ArrayList<>();
    // Each id is loaded separately through load, so every record costs its own main-table query
    // plus one query for each value-table field. A record deleted in between is skipped.
    for (final String id : ids) {
      load(connection, tenant, template, id).ifPresent(documents::add);
    }
    return documents;
  }

  @Override
  public List<Document> children(final Document parent, final String childrenName) {
    // An undeclared children name fails before any connection is opened. The child template is
    // looked up from the children definition.
    final ChildrenDef children = parent.template().childrenDef(childrenName).orElseThrow(
        () -> new IllegalArgumentException(parent.template().name()
            + " has no children " + childrenName));
    final Template template = templates.require(children.template());
    try (Connection connection = dataSource.getConnection()) {
      // Children are read by parent id in the parent's tenant, ordered by pos with id as the
      // tie-break, which keeps their order stable when positions have gaps or duplicates.
      return select(connection, template, parent.tenant(),
          " AND " + quote("parent_id") + " = ?", List.of(parent.id()),
          quote("pos") + ", " + quote("id"));
    } catch (SQLException ex) {
      throw new StoreException("Loading " + childrenName + " of " + parent.id()
          + " failed", ex);
    }
  }

  private Optional<Document> load(
      final Connection connection, final String tenant, final Template template,
      final String id) throws SQLException {
    // Uses the full select path, so a single record also gets its value-table lists. At most one
    // row matches the tenant and id.
    final List<Document> found = select(connection, template, tenant,
        " AND " + quote("id") + " = ?", List.of(id), quote("id"));
    return found.stream().findFirst();
  }

  /** Loads all records matching the tenant and the further condition, in the given order. */
  private List<Document> select(
      final Connection connection, final Template template, final String tenant,
      final String where, final List<String> parameters, final String orderBy)
      throws SQLException {
    final List<Row> rows = new ArrayList<>();
    // Every column is fetched, because Meta, parent and field values are read from the row by
    // column name.
    final String sql = "SELECT * FROM " + quote(Layout.table(template))
        + " WHERE " + quote("tenant") + " = ?" + where
        + " ORDER BY " + orderBy;
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setString(1, tenant);
      // Every extra parameter is bound as a string, starting at index 2 after the tenant. Callers
      // therefore pass only ids or template names here, never typed values.
      for (int i = 0; i < parameters.size(); i++) {
        statement.setString(i + 2, parameters.get(i));
      }
      try (ResultSet rs = statement.executeQuery()) {
        while (rs.next()) {
          final Meta meta = new Meta(
              rs.getString("changed_by"),
              ((DateTimeValue) dialect.read(rs, "changed_at", BaseType.DATETIME)).value(),
              rs.getString("change_set"));
          // Only child templates carry a parent reference, built from the template's declared
          // parent and children name. Other templates get null.
          final ParentRef parent = template.isChild()
              ? new ParentRef(template.parent(), rs.getString("parent_id"),
                  template.parentChildren()) : null;
          // A mutable insertion-ordered map, so the value-table lists can be added later in the
          // field order.
          final Map<String, Value> values = new LinkedHashMap<>();
          for (final FieldDef field : template.fields()) {
            if (Layout.inMainTable(field)) {
              values.put(field.name(), readField(rs, field));
            }
          }
          rows.add(new Row(rs.getString("id"), rs.getLong("version"), meta, parent, values));
        }
      }
    }
    // Without rows there are no owner ids, and readValueTable would build an IN list with no
    // placeholders, so it is never called.
    if (rows.isEmpty()) {
      return List.of();
    }
    // The fields outside the main table live in their own value tables.
    for (final FieldDef field : template.fields()) {
      if (!Layout.inMainTable(field)) {
        // One value-table read per field covers all the loaded rows at once instead of one query
        // per row.
        final Map<String, List<ScalarValue>> lists = readValueTable(connection,
            template, field, tenant, rows.stream().map(Row::id).toList());
        for (final Row row : rows) {
          // A row without entries in the value table gets an empty list, never null.
          row.values.put(field.name(), new ListValue(field.baseType(),
              lists.getOrDefault(row.id, List.of())));
        }
      }
    }
    final List<Document> documents = new ArrayList<>(rows.size());
    for (final Row row : rows) {
      documents.add(Document.restore(template, row.id, tenant, row.version, row.meta,
          row.parent, row.values));
    }
    // Returns an immutable copy, so callers cannot change the result list.
    return List.copyOf(documents);
  }

  private Value readField(final ResultSet rs, final FieldDef field)
      throws SQLException {
    final String column = Layout.column(field);
    if (field.many()) {
      // Many-valued main-table fields hold a JSON array of canonical texts, written by toJson. A
      // null or empty column reads as an empty list of the field's type.
      final String text = rs.getString(column);
      if (text == null || text.isEmpty()) {
        return ListValue.empty(field.baseType());
      }
      final List<ScalarValue> elements = new ArrayList<>();
      try {
        for (final JsonNode element : json.readTree(text)) {
          // Each element's text is parsed back into the field's base type. For example, ["1","2"]
          // in an integer-typed field gives two integer values.
          elements.add(Conversions.parse(field.baseType(), element.asText()));
        }
      } catch (JsonProcessingException ex) {
        throw new StoreException("Column " + column + " holds no JSON array: " + text, ex);
      }
      return new ListValue(field.baseType(), elements);
    }
    if (field.isLink()) {
      return readLink(rs, field, column);
    }
    return dialect.read(rs, column, field.baseType());
  }

  private static LinkValue readLink(
      final ResultSet rs, final FieldDef field, final String column) throws SQLException {
    // A null or empty id reads as the null link, so an empty column and SQL NULL mean the same
    // thing.
    final String id = rs.getString(column);
    if (id == null || id.isEmpty()) {
      return LinkValue.NULL;
    }
    // Polymorphic links take their target template from the companion column. Other links take it
    // from the field's first declared target.
    final String target = field.isPolymorphicLink()
        ? rs.getString(Layout.templateColumn(column))
        : field.targets().get(0);
    return LinkValue.of(target, id);
  }

  private Map<String, List<ScalarValue>> readValueTable(
      final Connection connection, final Template template, final FieldDef field,
      final String tenant, final List<String> ownerIds) throws SQLException {
    final Map<String, List<ScalarValue>> lists = new HashMap<>();
    // Batched, to bound the number of placeholders in one statement.
    for (int from = 0; from < ownerIds.size(); from += BATCH) {
      final List<String> batch =
          ownerIds.subList(from, Math.min(from + BATCH, ownerIds.size()));
      // Rows are ordered by owner and then by pos, so each owner's list is built in stored order.
      // For example, a batch of 3 ids gives IN (?, ?, ?).
      final String sql = "SELECT * FROM " + quote(Layout.valueTable(template, field))
          + " WHERE " + quote("tenant") + " = ? AND " + quote("owner_id") + " IN ("
          + "?, ".repeat(batch.size() - 1) + "?) ORDER BY "
          + quote("owner_id") + ", " + quote("pos");
      try (PreparedStatement statement = connection.prepareStatement(sql)) {
        statement.setString(1, tenant);
        for (int i = 0; i < batch.size(); i++) {
          statement.setString(i + 2, batch.get(i));
        }
        try (ResultSet rs = statement.executeQuery()) {
          while (rs.next()) {
            // Value-table rows keep their element in the "value" column, read as a link or as a
            // typed value just like a main-table field.
            final ScalarValue element = field.isLink()
                ? readLink(rs, field, "value")
                : dialect.read(rs, "value", field.baseType());
            lists.computeIfAbsent(rs.getString("owner_id"), key -> new ArrayList<>())
                .add(element);
          }
        }
      }
    }
    return lists;
  }

  @Override
  public CommitResult commit(final ChangeSet changeSet, final String user) {
    // One meta (user, time, change-set id) stamps every record written by this commit.
    final Meta meta = new Meta(user, clock.instant(), changeSet.id());
    if (changeSet.isEmpty()) {
      // An empty change set commits trivially without opening a connection.
      return new CommitResult.Committed(meta, List.of(), List.of());
    }
    for (final ChangeSet.Operation operation : changeSet.operations()) {
      // Forms are checked for the whole change set before any database work, so a form anywhere
      // rejects the change set without touching the database.
      if (operation.document().template().form()) {
        throw new IllegalArgumentException(operation.document().template().name()
            + " is a form; it is never stored");
      }
    }
    try (Connection connection = dataSource.getConnection()) {
      // Auto-commit is turned off, so all operations and series writes below share one
      // transaction.
      connection.setAutoCommit(false);
      try {
        final Commit commit = new Commit(connection, meta);
        for (final ChangeSet.Operation operation : changeSet.operations()) {
          // Operations run in their change-set order, so a later operation sees the database as
          // earlier ones left it in this transaction.
          switch (operation) {
            case ChangeSet.Create create -> commit.create(create.document());
            case ChangeSet.Update update -> commit.update(update);
            case ChangeSet.Delete delete -> commit.delete(delete.document());
          }
        }
        // Series writes run after all record operations, so a series can belong to an owner
        // created in the same change set.
        for (final SeriesWrite write : changeSet.series()) {
          commit.series(write);
        }
        // Conflicts are reported before violations. Either one rolls the transaction back, so
        // nothing is stored, even the operations that succeeded.
        if (!commit.conflicts.isEmpty()) {
          connection.rollback();
          return new CommitResult.Conflicted(commit.conflicts);
        }
        if (!commit.violations.isEmpty()) {
          connection.rollback();
          return new CommitResult.Rejected(commit.violations);
        }
        connection.commit();
        return new CommitResult.Committed(meta, commit.saved, commit.deleted);
      } catch (SQLException | RuntimeException ex) {
        // Any other failure, including a StoreException from a repeated lost race, also rolls back
        // before it is rethrown.
        connection.rollback();
        throw ex;
      }
    } catch (SQLException ex) {
      throw new StoreException("Commit of change set " + changeSet.id() + " failed", ex);
    }
  }

  /** The work of one commit: saves, checks against the database, collects the outcome. */
  private final class Commit {

    /**
     * All statements of one commit run on this connection, inside its single transaction.
     */
    private final Connection connection;
    private final Meta meta;
    /**
     * Records as stored after this commit, with their new versions. The list is returned only if
     * the commit succeeds.
     */
    private final List<Document> saved = new ArrayList<>();
    private final List<String> deleted = new ArrayList<>();
    /**
     * Conflicts and violations are collected rather than thrown, so one commit can report every
     * problem at once.
     */
    private final List<DocumentConflict> conflicts = new ArrayList<>();
    private final List<DocumentViolation> violations = new ArrayList<>();

    Commit(final Connection connection, final Meta meta) {
      this.connection = connection;
      this.meta = meta;
    }

    /**
     * Inserts a new record at version 1, with its value tables, a history entry and a saved copy,
     * unless an id clash, a missing parent or a taken unique value turns it into a conflict or
     * violation.
     */
    void create(final Document document) throws SQLException {
      final Template template = document.template();
      // The id is checked in every tenant, since existsAnywhere has no tenant condition. The
      // conflict carries the record as loaded in the document's own tenant, which is empty when
      // the clash is in another tenant.
      if (existsAnywhere(template, document.id())) {
        conflicts.add(new DocumentConflict(template.name(), document.id(),
            load(connection, document.tenant(), template, document.id()), List.of()));
        return;
      }
      // The column names and binders grow in step, so the n-th column gets the n-th binder. Fixed
      // columns come first, then parent and position, then the fields.
      final List<String> columns = new ArrayList<>(List.of(
          "id", "tenant", "version", "changed_by", "changed_at", "change_set"));
      final List<Binder> binders = new ArrayList<>();
      binders.add(text(document.id()));
      binders.add(text(document.tenant()));
      binders.add((statement, index) -> statement.setLong(index, 1L));
      binders.addAll(metaBinders());
      if (template.isChild()) {
        final Template parentTemplate = templates.require(template.parent());
        // A child whose parent does not exist in the same tenant is reported as a conflict on the
        // parent, and nothing is inserted.
        if (!exists(parentTemplate, document.tenant(), document.parent().id())) {
          conflicts.add(new DocumentConflict(parentTemplate.name(),
              document.parent().id(), Optional.empty(), List.of()));
          return;
        }
        // The new child goes to the end of its parent's list: max(pos) + 1, or 0 for the first
        // child.
        final long pos = nextPos(template, document.tenant(), document.parent().id());
        columns.add("parent_id");
        columns.add("pos");
        binders.add(text(document.parent().id()));
        binders.add((statement, index) -> statement.setLong(index, pos));
      }
      final List<FieldDef> unique = new ArrayList<>();
      for (final FieldDef field : template.fields()) {
        if (Layout.inMainTable(field)) {
          // addField may add two columns for one field (a polymorphic link and its template), so
          // column and field counts can differ.
          addField(columns, binders, field, document.get(field.name()));
        }
        if (field.unique()) {
          unique.add(field);
        }
      }
      // With the pre-check on, a taken unique value records a violation and skips the insert. With
      // it off, the insert runs and a constraint error is diagnosed afterwards.
      if (!checkUniqueFirst || checkUnique(document, unique)) {
        final String sql = "INSERT INTO " + quote(Layout.table(template)) + " ("
            + String.join(", ", columns.stream().map(JdbcDocumentStore.this::quote).toList())
            + ") VALUES (" + "?, ".repeat(columns.size() - 1) + "?)";
        if (executeUnique(sql, binders, document, unique)) {
          // Value tables are written only after the main row insert succeeded, so a failed insert
          // leaves no orphan list rows.
          for (final FieldDef field : template.fields()) {
            if (!Layout.inMainTable(field)) {
              writeValueTable(template, field, document.tenant(), document.id(),
                  (ListValue) document.get(field.name()));
            }
          }
          history.created(connection, meta, document);
          saved.add(document.asSaved(1L, meta));
        }
      }
    }

    /**
     * Tries the update on the base version first. If that fails because the version moved on, it
     * reads the current record and rebases the change onto it.
     */
    void update(final ChangeSet.Update update) throws SQLException {
      final Document base = update.base();
      if (write(update)) {
        // The new version is always base.version() + 1, matching the SET written by write. If
        // write only recorded a conflict or violation and returned true, this history row and
        // saved entry are still added, but commit rolls them back and returns the conflicts or
        // violations instead.
        history.updated(connection, meta, update.changed(),
            base.version() + 1, update.changes());
        saved.add(update.changed().asSaved(base.version() + 1, meta));
        return;
      }
      // Lost the race: read the current state and rebase on it.
      final Optional<Document> current = select(connection, base.template(), base.tenant(),
          " AND " + quote("id") + " = ?", List.of(base.id()),
          quote("id") + dialect.forUpdate()).stream().findFirst();
      // The record is gone, so it is deleted in the meantime and reported as a conflict without a
      // current state.
      if (current.isEmpty()) {
        conflicts.add(new DocumentConflict(base.template().name(), base.id(),
            Optional.empty(), List.of()));
        return;
      }
      switch (update.rebaseOnto(current.get())) {
        case RebaseResult.Rebased rebased -> {
          final ChangeSet.Update again = rebased.update();
          // The rebased update is written against the version just read. If that write fails too,
          // the StoreException aborts and rolls back the whole commit.
          if (write(again)) {
            history.updated(connection, meta, again.changed(),
                again.base().version() + 1, again.changes());
            saved.add(again.changed().asSaved(again.base().version() + 1, meta));
          } else {
            throw new StoreException(base.id() + " changed during the commit");
          }
        }
        // The changes are already in the stored record, so nothing is written and the stored
        // record counts as saved.
        case RebaseResult.AlreadyApplied applied -> saved.add(applied.current());
        // Field-level clashes are reported with the current record, so the caller can resolve them
        // and retry.
        case RebaseResult.Conflicted conflicted -> conflicts.add(new DocumentConflict(
            base.template().name(), base.id(), Optional.of(conflicted.current()),
            conflicted.conflicts()));
      }
    }

    /**
     * Writes an update if the database still stands on the base version.
     *
     * @return {@code false} if the stored version moved on by a concurrent write
     */
    private boolean write(final ChangeSet.Update update) throws SQLException {
      // Builds one UPDATE that raises the version by one, restamps the meta and sets only the
      // changed main-table columns. Changed value-table fields are rewritten afterwards.
      final Document base = update.base();
      final Template template = base.template();
      final List<String> columns = new ArrayList<>(
          List.of("version", "changed_by", "changed_at", "change_set"));
      final List<Binder> binders = new ArrayList<>();
      // For example, a base at version 3 is written as version 4 only WHERE version = 3. If a
      // concurrent write already made it 4, no row matches.
      binders.add((statement, index) -> statement.setLong(index, base.version() + 1));
      binders.addAll(metaBinders());
      final List<FieldDef> unique = new ArrayList<>();
      final List<FieldDef> valueTables = new ArrayList<>();
      for (final FieldChange change : update.changes()) {
        final FieldDef field = template.requireField(change.field());
        if (Layout.inMainTable(field)) {
          addField(columns, binders, field, change.newValue());
        } else {
          valueTables.add(field);
        }
        if (field.unique()) {
          unique.add(field);
        }
      }
      // A moved child is checked against its new parent first. If that parent is missing, a
      // conflict is recorded and true is returned, so update does not start a rebase.
      if (update.moved()) {
        final Template parentTemplate = templates.require(template.parent());
        final String parentId = update.changed().parent().id();
        if (!exists(parentTemplate, base.tenant(), parentId)) {
          conflicts.add(new DocumentConflict(parentTemplate.name(), parentId,
              Optional.empty(), List.of()));
          return true;
        }
        // The record lands at the end of its new parent. On its old one the
        // gap it leaves does not matter; children are read ordered by (pos, id).
        final long pos = nextPos(template, base.tenant(), parentId);
        columns.add("parent_id");
        columns.add("pos");
        binders.add(text(parentId));
        binders.add((statement, index) -> statement.setLong(index, pos));
      }
      final String sql = "UPDATE " + quote(Layout.table(template)) + " SET "
          + String.join(", ", columns.stream().map(c -> quote(c) + " = ?").toList())
          + " WHERE " + quote("id") + " = ? AND " + quote("tenant")
          + " = ? AND " + quote("version") + " = ?";
      // The WHERE binders are added after all SET binders, matching the placeholder order of the
      // SQL above.
      binders.add(text(base.id()));
      binders.add(text(base.tenant()));
      binders.add((statement, index) -> statement.setLong(index, base.version()));
      // Taken unique values are looked up before the write, if so configured.
      if (checkUniqueFirst && !checkUnique(update.changed(), unique)) {
        return true;
      }
      final int written;
      try {
        written = execute(sql, binders);
      } catch (SQLException ex) {
        // A duplicate-key error on a declared unique field becomes a violation. Any other SQL
        // error is rethrown.
        if (duplicate(ex, update.changed(), unique)) {
          return true;
        }
        throw ex;
      }
      // No row matched the id, tenant and base version, so the caller rebases.
      if (written == 0) {
        return false;
      }
      // Value tables are touched only after the main row was written, so a lost race leaves them
      // as they were.
      for (final FieldDef field : valueTables) {
        // Rewritten wholly.
        deleteValueTable(template, field, base.tenant(), List.of(base.id()));
        writeValueTable(template, field, base.tenant(), base.id(),
            (ListValue) update.changed().get(field.name()));
      }
      return true;
    }

    void delete(final Document document) throws SQLException {
      final Template template = document.template();
      // Deletes only the version the caller holds, so a record changed in between is not deleted
      // silently.
      final String sql = "DELETE FROM " + quote(Layout.table(template))
          + " WHERE " + quote("id") + " = ? AND " + quote("tenant")
          + " = ? AND " + quote("version") + " = ?";
      final int count = execute(sql, List.of(text(document.id()), text(document.tenant()),
          (statement, index) -> statement.setLong(index, document.version())));
      if (count == 0) {
        // No row was deleted. If the record still exists, its version moved on and it is a
        // conflict. If it is gone, the delete counts as done: nothing is recorded and its id is
        // not added to deleted.
        final Optional<Document> current = load(connection, document.tenant(), template,
            document.id());
        if (current.isPresent()) {
          conflicts.add(new DocumentConflict(template.name(), document.id(), current,
              List.of()));
        }
        return;
      }
      // Dependents are removed only after the record's own row was deleted, in the same
      // transaction.
      deleteDependents(template, document.tenant(), List.of(document.id()));
      history.deleted(connection, meta, document);
      deleted.add(document.id());
    }

    void series(final SeriesWrite write) throws SQLException {
      final Document owner = write.owner();
      // Forms and source templates have no stored series. Writing one is a caller error, which
      // commit answers with a rollback.
      if (owner.template().form() || owner.template().isSource()) {
        throw new IllegalArgumentException(owner.template().name()
            + " has no stored series");
      }
      // An owner that is no longer stored is a conflict.
      if (!exists(owner.template(), owner.tenant(), owner.id())) {
        conflicts.add(new DocumentConflict(owner.template().name(), owner.id(),
            Optional.empty(), List.of()));
        return;
      }
      // The owner's existence is checked on this transaction's connection, so an owner created
      // earlier in the same change set counts.
      JdbcDocumentStore.this.series.write(connection, write);
    }

    /**
     * Deletes what depends on the records — their series, their value tables'
     * entries and their child records — recursively.
     */
    private void deleteDependents(
        final Template template, final String tenant, final List<String> ids)
        throws SQLException {
      // Order per template: series rows, value-table entries, then child records, each child
      // template handled through its own recursion.
      for (final SeriesDef def : template.series()) {
        series.delete(connection, template, def, tenant, ids);
      }
      for (final FieldDef field : template.fields()) {
        if (!Layout.inMainTable(field)) {
          deleteValueTable(template, field, tenant, ids);
        }
      }
      for (final ChildrenDef children : template.children()) {
        final Template childTemplate = templates.require(children.template());
        // Child ids are looked up in batches of the parent ids, at most BATCH placeholders each.
        for (int from = 0; from < ids.size(); from += BATCH) {
          final List<String> batch = ids.subList(from, Math.min(from + BATCH, ids.size()));
          final String in = " IN (" + "?, ".repeat(batch.size() - 1) + "?)";
          final List<String> childIds = new ArrayList<>();
          final String select = "SELECT " + quote("id") + " FROM "
              + quote(Layout.table(childTemplate)) + " WHERE " + quote("tenant")
              + " = ? AND " + quote("parent_id") + in;
          try (PreparedStatement statement = connection.prepareStatement(select)) {
            bindTenantAnd(statement, tenant, batch);
            try (ResultSet rs = statement.executeQuery()) {
              while (rs.next()) {
                childIds.add(rs.getString(1));
              }
            }
          }
          if (childIds.isEmpty()) {
            continue;
          }
          // The children's own dependents, including their children, are deleted before the child
          // rows themselves.
          deleteDependents(childTemplate, tenant, childIds);
          // Removes all children of the batch's parents in one statement, matched by parent_id, so
          // no per-child delete is needed.
          final String delete = "DELETE FROM " + quote(Layout.table(childTemplate))
              + " WHERE " + quote("tenant") + " = ? AND " + quote("parent_id") + in;
          try (PreparedStatement statement = connection.prepareStatement(delete)) {
            bindTenantAnd(statement, tenant, batch);
            statement.executeUpdate();
          }
        }
      }
    }

    private void writeValueTable(
        final Template template, final FieldDef field, final String tenant,
        final String ownerId, final ListValue list) throws SQLException {
      // A null list writes no rows, so after the update's delete step its value table holds
      // nothing for this owner.
      if (list.isNull()) {
        return;
      }
      // Polymorphic link lists store each element's target template in an extra column next to
      // "value".
      final boolean polymorphic = field.isPolymorphicLink();
      final String sql = "INSERT INTO " + quote(Layout.valueTable(template, field)) + " ("
          + quote("tenant") + ", " + quote("owner_id") + ", " + quote("pos") + ", "
          + quote("value") + (polymorphic ? ", " + quote(Layout.templateColumn("value")) : "")
          + ") VALUES (?, ?, ?, ?" + (polymorphic ? ", ?" : "") + ")";
      try (PreparedStatement statement = connection.prepareStatement(sql)) {
        // Positions start at 0 and follow the list order. readValueTable sorts on them, so the
        // order survives a round trip.
        int pos = 0;
        for (final ScalarValue element : list.elements()) {
          statement.setString(1, tenant);
          statement.setString(2, ownerId);
          statement.setLong(3, pos++);
          dialect.bind(statement, 4, element);
          if (polymorphic) {
            statement.setString(5, ((LinkValue) element).template());
          }
          statement.addBatch();
        }
        // All elements go to the database in one batch. An empty list adds no entries to the
        // batch.
        statement.executeBatch();
      }
    }

    private void deleteValueTable(
        final Template template, final FieldDef field, final String tenant,
        final List<String> ownerIds) throws SQLException {
      // Batched over the owner ids, to bound the placeholders in one statement.
      for (int from = 0; from < ownerIds.size(); from += BATCH) {
        final List<String> batch = ownerIds.subList(from, Math.min(from + BATCH, ownerIds.size()));
        final String sql = "DELETE FROM " + quote(Layout.valueTable(template, field))
            + " WHERE " + quote("tenant") + " = ? AND " + quote("owner_id") + " IN ("
            + "?, ".repeat(batch.size() - 1) + "?)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
          bindTenantAnd(statement, tenant, batch);
          statement.executeUpdate();
        }
      }
    }

    /**
     * Executes an INSERT. A unique violation is translated into diagnoses and
     * reported as {@code false}.
     */
    private boolean executeUnique(
        final String sql, final List<Binder> binders, final Document document,
        final List<FieldDef> unique) throws SQLException {
      // Returns true when the insert ran. Any SQL error that duplicate does not accept as a unique
      // violation is rethrown.
      try {
        execute(sql, binders);
        return true;
      } catch (SQLException ex) {
        if (duplicate(ex, document, unique)) {
          return false;
        }
        throw ex;
      }
    }

    /** Turns a unique violation into diagnoses; {@code true} if it was one. */
    private boolean duplicate(
        final SQLException ex, final Document document, final List<FieldDef> unique)
        throws SQLException {
      // The error counts as handled only if the dialect calls it a duplicate key and a new check
      // finds one of the declared unique fields taken. Otherwise, for example a clash on a
      // constraint outside those fields, false is returned and the caller rethrows.
      if (!unique.isEmpty() && dialect.isDuplicateKey(ex)) {
        final int before = violations.size();
        // The number of violations before the check is compared afterwards, because checkUnique
        // adds any taken values to the shared list.
        checkUnique(document, unique);
        if (violations.size() > before) {
          return true;
        }
      }
      return false;
    }

    /**
     * Reads per uniquely declared field whether its value is already taken.
     *
     * @return {@code true} if no value is taken
     */
    private boolean checkUnique(final Document document, final List<FieldDef> fields)
        throws SQLException {
      // Every field is checked even after the first hit, so all taken values are reported
      // together.
      boolean ok = true;
      for (final FieldDef field : fields) {
        final ScalarValue value = (ScalarValue) document.get(field.name());
        // Null values are never compared, so several records can leave a unique field empty.
        if (value.isNull()) {
          continue;
        }
        final String sql = "SELECT 1 FROM " + quote(Layout.table(document.template()))
            + " WHERE " + quote("tenant") + " = ? AND " + quote(Layout.column(field))
            + " = ? AND " + quote("id") + " <> ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
          statement.setString(1, document.tenant());
          dialect.bind(statement, 2, value);
          statement.setString(3, document.id());
          // Only one matching row is needed to know that the value is taken.
          statement.setMaxRows(1);
          try (ResultSet rs = statement.executeQuery()) {
            if (rs.next()) {
              violations.add(new DocumentViolation(document.template().name(),
                  document.id(),
                  new Violation(field.name(), Violation.Code.UNIQUE, List.of(value.canonical()))));
              ok = false;
            }
          }
        }
      }
      return ok;
    }

    private boolean existsAnywhere(final Template template, final String id)
        throws SQLException {
      // No tenant condition here, unlike exists: an id clashes with a record in any tenant of the
      // same table.
      final String sql = "SELECT 1 FROM " + quote(Layout.table(template))
          + " WHERE " + quote("id") + " = ?";
      try (PreparedStatement statement = connection.prepareStatement(sql)) {
        statement.setString(1, id);
        try (ResultSet rs = statement.executeQuery()) {
          return rs.next();
        }
      }
    }

    private boolean exists(final Template template, final String tenant, final String id)
        throws SQLException {
      // Used for parents and series owners, which must exist in the same tenant.
      final String sql = "SELECT 1 FROM " + quote(Layout.table(template))
          + " WHERE " + quote("tenant") + " = ? AND " + quote("id") + " = ?";
      try (PreparedStatement statement = connection.prepareStatement(sql)) {
        statement.setString(1, tenant);
        statement.setString(2, id);
        try (ResultSet rs = statement.executeQuery()) {
          return rs.next();
        }
      }
    }

    /** The next free position below a parent: 0 on an empty parent. */
    private long nextPos(final Template template, final String tenant, final String parentId)
        throws SQLException {
      final String sql = "SELECT MAX(" + quote("pos") + ") FROM "
          + quote(Layout.table(template))
          + " WHERE " + quote("tenant") + " = ? AND " + quote("parent_id") + " = ?";
      try (PreparedStatement statement = connection.prepareStatement(sql)) {
        statement.setString(1, tenant);
        statement.setString(2, parentId);
        try (ResultSet rs = statement.executeQuery()) {
          if (!rs.next()) {
            return 0;
          }
          final long max = rs.getLong(1);
          // MAX over no rows is SQL NULL, read as 0 with wasNull, so the first child gets 0. With
          // positions 0, 1 and 4 the next one is 5.
          return rs.wasNull() ? 0 : max + 1;
        }
      }
    }

    private List<Binder> metaBinders() {
      // The three binders follow the column order changed_by, changed_at, change_set that create
      // and write list after version.
      return List.of(
          text(meta.changedBy()),
          (statement, index) ->
              dialect.bind(statement, index, DateTimeValue.of(meta.changedAt())),
          text(meta.changeSet()));
    }

    private int execute(final String sql, final List<Binder> binders) throws SQLException {
      try (PreparedStatement statement = connection.prepareStatement(sql)) {
        // The n-th binder of the list binds placeholder n, starting at 1, so callers keep the
        // binder and placeholder orders equal.
        for (int i = 0; i < binders.size(); i++) {
          binders.get(i).bind(statement, i + 1);
        }
        return statement.executeUpdate();
      }
    }
  }

  /** Binds the next parameter of a statement under construction. */
  @FunctionalInterface
  private interface Binder {

    /**
     * Binders are built before the SQL and receive their index only when the statement runs, so
     * their order in a list fixes their placeholder.
     */
    void bind(PreparedStatement statement, int index) throws SQLException;
  }

  /** Adds a field's column and value to a statement under construction. */
  private void addField(
      final List<String> columns, final List<Binder> binders,
      final FieldDef field, final Value value) {
    final String column = Layout.column(field);
    columns.add(column);
    if (field.many()) {
      // Many-valued fields in the main table are stored as JSON text. A null list is stored as SQL
      // NULL through the text binder.
      final String text = value.isNull() ? null : toJson((ListValue) value);
      binders.add(text(text));
      return;
    }
    final ScalarValue scalar = (ScalarValue) value;
    // The scalar is bound through the dialect, so its database type follows the value's base type.
    binders.add((statement, index) -> dialect.bind(statement, index, scalar));
    // The template column goes directly after the link column, and its binder directly after the
    // link's binder, which keeps columns and binders aligned.
    if (field.isPolymorphicLink()) {
      columns.add(Layout.templateColumn(column));
      binders.add(text(scalar.isNull() ? null : ((LinkValue) scalar).template()));
    }
  }

  /** A list as a JSON array of its elements' canonical texts. */
  private String toJson(final ListValue list) {
    final ArrayNode array = json.createArrayNode();
    for (final ScalarValue element : list.elements()) {
      // Canonical texts are stored, so readField can parse them back with Conversions. For
      // example, strings a and b give ["a","b"].
      array.add(element.canonical());
    }
    return array.toString();
  }

  /** Binds a text, or {@link StringValue#NULL} for {@code null}. */
  private Binder text(final String text) {
    // Texts go through the dialect too, so a null text binds as the null string value, not through
    // setString.
    return (statement, index) ->
        dialect.bind(statement, index, text == null ? StringValue.NULL : StringValue.of(text));
  }

  /** Binds the tenant at position 1 and the ids after it. */
  private static void bindTenantAnd(
      final PreparedStatement statement, final String tenant, final List<String> ids)
      throws SQLException {
    // Used for IN lists: the tenant takes index 1 and the ids take 2 onward. For example, 500 ids
    // fill indexes 2 to 501.
    statement.setString(1, tenant);
    for (int i = 0; i < ids.size(); i++) {
      statement.setString(i + 2, ids.get(i));
    }
  }

  private String quote(final String identifier) {
    // Every table and column name in the generated SQL passes through here.
    return dialect.quote(identifier);
  }

  /**
   * A record as read from the database, before the value tables are attached.
   */
  private record Row(String id, long version, Meta meta, ParentRef parent,
                     Map<String, Value> values) {
  }
}
