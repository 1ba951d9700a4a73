/*
 * Turns the API's domain objects into Jackson JSON trees, built in code rather than by data
 * binding, so that key names, omitted keys and string forms are fixed here. Every builder makes
 * its nodes from the one shared mapper, and larger answers are put together from smaller ones:
 * template() extends templateSummary() and appends one action() node per visible action, and
 * document() delegates to values() and value(). The edit, save and action-outcome answers reuse
 * document(), violations() and conflicts(). The field named ClearedFields is skipped in template
 * descriptions, value maps and effective configurations, so clients never receive it.
 */
package com.cyteto.bsm2.web;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cyteto.bsm2.action.ActionOutcome;
import com.cyteto.bsm2.auth.LoginSession;
import com.cyteto.bsm2.auth.SystemScope;
import com.cyteto.bsm2.config.Config;
import com.cyteto.bsm2.config.ConfigDocuments;
import com.cyteto.bsm2.document.Document;
import com.cyteto.bsm2.document.FieldConflict;
import com.cyteto.bsm2.document.Violation;
import com.cyteto.bsm2.edit.EditState;
import com.cyteto.bsm2.edit.SaveOutcome;
import com.cyteto.bsm2.i18n.Translator;
import com.cyteto.bsm2.runtime.AppVersion;
import com.cyteto.bsm2.store.DocumentConflict;
import com.cyteto.bsm2.store.DocumentViolation;
import com.cyteto.bsm2.template.ActionDef;
import com.cyteto.bsm2.template.BarDef;
import com.cyteto.bsm2.template.ChildrenDef;
import com.cyteto.bsm2.template.Choice;
import com.cyteto.bsm2.template.FieldDef;
import com.cyteto.bsm2.template.FieldFilter;
import com.cyteto.bsm2.template.LayoutDef;
import com.cyteto.bsm2.template.SeriesDef;
import com.cyteto.bsm2.template.Template;
import com.cyteto.bsm2.value.ListValue;
import com.cyteto.bsm2.value.ScalarValue;
import com.cyteto.bsm2.value.Value;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/// JSON renderings of the API's objects — templates (descriptions, for the UI to render the
/// dialogs from), documents, and the outcomes the endpoints return.
final class ApiJson {

  /**
   * The mapper is used only as a node factory; building every node from it lets the trees be
   * attached to one another with set and add.
   */
  static final ObjectMapper JSON = new ObjectMapper();

  private ApiJson() { }

  /**
   * A new empty object that each renderer starts from and fills in.
   */
  static ObjectNode object() {
    return JSON.createObjectNode();
  }

  /// The login response: the session information the UI needs.
  static ObjectNode session(LoginSession session) {
    // loggedIn is always true here and always false in anonymous(), so the client can tell the two
    // session answers apart by one key.
    ObjectNode node = object();
    node.put("loggedIn", true);
    node.put("login", session.login());
    node.put("name", session.name());
    node.put("language", session.language());
    node.put("admin", session.admin());
    node.put("systemAdmin", session.systemAdmin());
    node.put("userTenant", session.userTenant());
    node.put("mustChangePassword", session.mustChangePassword());
    node.put("tenant", session.tenant());
    ArrayNode tenants = node.putArray("tenants");
    // Tenants are appended in the order the session returns them.
    session.tenants().forEach(tenants::add);
    return node;
  }

  /// Version information.
  static ObjectNode version(AppVersion version) {
    ObjectNode node = object();
    node.put("app", version.app());
    node.put("version", version.version());
    node.put("distribution", version.distribution());
    // A dirty working tree is marked with a suffix; for example commit "abc" with dirty set
    // becomes "abc+dirty".
    node.put("commit", version.commit() + (version.dirty() ? "+dirty" : ""));
    // The built key is left out when no build time is present, rather than being written as null.
    version.built().ifPresent(b -> node.put("built", b.toString()));
    node.put("release", version.release());
    node.put("bsm2", version.bsm2().version());
    // The bsm2 library's version information is flattened into two top-level keys and gets the
    // same dirty suffix as the app commit.
    node.put("bsm2Commit", version.bsm2().commit()
        + (version.bsm2().dirty() ? "+dirty" : ""));
    return node;
  }

  /// The "not logged in" answer of the session check.
  static ObjectNode anonymous() {
    ObjectNode node = object();
    node.put("loggedIn", false);
    return node;
  }

  /// A template summary — what the UI needs for navigation and list display.
  static ObjectNode templateSummary (Template template, Translator tr ) {
    ObjectNode node = object();
    node.put( "name", template.name() );
    node.put( "module", template.module() );
    node.put( "caption", tr.template(template) );
    node.put( "config", template.config() );
    // An explicit icon wins; otherwise config templates get "gear" and all other templates get
    // "list".
    node.put( "icon", template.icon() != null
        ? template.icon() : (template.config() ? "gear" : "list") );
    // The enum name is lowercased with Locale.ROOT so the result does not depend on the server's
    // default locale.
    node.put( "scope", SystemScope.of(template).name().toLowerCase(Locale.ROOT) );
    node.put( "adminOnly", SystemScope.adminOnly(template) );
    node.put( "form", template.form() );
    node.put( "deletable", template.deletable() );
    node.put( "history", template.history() );
    node.put( "source", template.isSource() );
    node.put( "search", template.search() );
    // Group and groupCaption are written together, and only when the template has a group.
    if ( template.group() != null ) {
      node.put("group", template.group());
      node.put("groupCaption", tr.group(template.group()));
    }
    if ( template.dashboard() != null ) {
      ObjectNode dashboard = node.putObject("dashboard");
      dashboard.put("caption", tr.dashboard(template));
      dashboard.put("rows", template.dashboard().rows());
      if ( template.dashboard().sort() != null ) {
        // put returns the same node, so the chained descending flag also goes into the sort
        // object.
        dashboard.putObject("sort").put("field", template.dashboard().sort())
            .put("descending", template.dashboard().sortDescending());
      }
      // The where object is always present for a dashboard, even when it is empty. Each filter
      // becomes an array keyed by its field name, and a null filter value is sent as "" rather
      // than JSON null. Because putArray replaces an existing key, a later filter on the same
      // field overwrites an earlier one.
      ObjectNode where = dashboard.putObject("where");
      for ( FieldFilter filter : template.dashboard().where() ) {
        ArrayNode values = where.putArray(filter.field());
        filter.values().forEach(v -> values.add(v.isNull() ? "" : v.canonical()));
      }
    }
    // The parent keys are written only for child templates, and parentHint only when a translation
    // for it exists.
    if ( template.isChild() ) {
      node.put( "parent", template.parent() );
      node.put( "parentCaption", tr.parent(template) );
      tr.parentHint(template).ifPresent(hint -> node.put("parentHint", hint));
      node.put( "parentChildren", template.parentChildren() );
      node.put( "navigation", template.navigation() );
    }
    return node;
  }

  /// One of a field's bar bounds — the name of the field holding it, or else a fixed value.
  private static void bound (ObjectNode bar, String name, BarDef.Bound bound) {
    // A null bound leaves its key out, so the client sees no min, max, warn or error at all.
    if ( bound == null ) {
      return;
    }
    // A field reference takes precedence over a fixed value, so one key carries either a field
    // name or a constant.
    if ( bound.field() != null ) {
      bar.put(name, bound.field());
    }
    else {
      bar.put(name, bound.value());
    }
  }

  /// A full template description — fields (with their multiplicity and choices), layout,
  /// series, children and actions, the source of the UI's dialogs.
  static ObjectNode template (Template template, Translator tr ) {
    // Starting from the summary makes the full description a superset of what navigation receives.
    ObjectNode node = templateSummary(template, tr);
    ArrayNode fields = node.putArray( "fields" );
    for ( FieldDef field : template.fields() ) {
      // Internal bookkeeping field; it is also skipped in values() and effective().
      if ( field.name().equals( "ClearedFields" ) ) {
        continue;
      }
      ObjectNode f = fields.addObject();
      f.put( "name", field.name() );
      f.put( "caption", tr.field(template, field) );
      tr.hint(template, field).ifPresent(h -> f.put("hint", h));
      f.put( "type", field.baseType().templateName() );
      if ( field.kind() != null ) {
        f.put( "kind", field.kind().name().toLowerCase(Locale.ROOT) );
      }
      f.put( "many", field.many() );
      f.put( "required", field.required() );
      // Computed fields and every field of a source template are reported as read-only, even when
      // the field itself is not marked read-only.
      f.put( "readOnly", field.readOnly() || field.isComputed() || template.isSource() );
      f.put( "computed", field.isComputed() );
      f.put( "unique", field.unique() );
      if ( field.maxLength() != null ) {
        f.put( "maxLength", field.maxLength() );
      }
      if ( field.bar() != null ) {
        ObjectNode bar = f.putObject( "bar" );
        bar.put( "mode", field.bar().mode().name().toLowerCase(Locale.ROOT) );
        bound(bar, "min", field.bar().min());
        bound(bar, "max", field.bar().max());
        bound(bar, "warn", field.bar().warn());
        bound(bar, "error", field.bar().error());
        if ( field.bar().color() != null ) {
          bar.put( "color", field.bar().color() );
          ObjectNode colors = bar.putObject( "colors" );
          // The bar's color names another field. That field's colored choices become a
          // value-to-color map, and if no such field exists the colors object stays empty.
          template.field(field.bar().color()).ifPresent(c -> c.choices()
              .forEach(choice -> {
                if ( choice.color() != null ) {
                  colors.put(choice.value(), choice.color());
                }
              }));
        }
      }
      // The default is sent in canonical string form, and only when it is not null.
      if ( !field.defaultValue().isNull() ) {
        f.put( "default", field.defaultValue().canonical() );
      }
      if ( !field.targets().isEmpty() ) {
        ArrayNode targets = f.putArray( "targets" );
        field.targets().forEach(targets::add);
      }
      if ( !field.choices().isEmpty() ) {
        ArrayNode choices = f.putArray( "choices" );
        for ( Choice choice : field.choices() ) {
          ObjectNode c = choices.addObject();
          c.put( "value", choice.value() );
          c.put( "caption", tr.choice(template, field, choice) );
          if ( choice.color() != null ) {
            c.put( "color", choice.color() );
          }
        }
      }
    }
    // list, choices and targets are left out when empty, whereas series, children and actions are
    // always written, possibly as empty arrays.
    if ( !template.list().isEmpty() ) {
      ArrayNode list = node.putArray( "list" );
      template.list().forEach(list::add);
    }
    if ( template.busy() != null ) {
      node.putObject( "busy" ).put( "refresh", template.busy().refresh() );
    }
    if ( template.sort() != null ) {
      ObjectNode sort = node.putObject( "sort" );
      sort.put( "field", template.sort() );
      sort.put( "descending", template.sortDescending() );
    }
    if ( template.layout() != null ) {
      // Each tab always gets sets, children, references and series arrays. putArray creates the
      // key before forEach adds to it, so empty lists give empty arrays.
      ArrayNode tabs = node.putObject("layout").putArray("tabs");
      for (LayoutDef.Tab tab : template.layout().tabs()) {
        ObjectNode t = tabs.addObject();
        t.put("name", tab.name());
        t.put("caption", tr.tab(template, tab.name()));
        ArrayNode sets = t.putArray("sets");
        for (LayoutDef.FieldSet set : tab.sets()) {
          ObjectNode s = sets.addObject();
          s.put("name", set.name());
          s.put("caption", tr.set(template, set.name()));
          s.put("columns", set.columns());
          s.put("collapsed", set.collapsed());
          set.fields().forEach(s.putArray("fields")::add);
        }
        tab.children().forEach(t.putArray("children")::add);
        tab.references().forEach(t.putArray("references")::add);
        tab.series().forEach(t.putArray("series")::add);
      }
    }
    // series
    ArrayNode seriesNode = node.putArray("series");
    // Key, value types and kinds are sent as their template names, the same spelling the template
    // source uses.
    for ( SeriesDef series : template.series() ) {
      ObjectNode sn = seriesNode.addObject();
      sn.put("name", series.name());
      sn.put("caption", tr.series(template, series.name()));
      sn.put("key", series.key().templateName());
      ArrayNode values = sn.putArray("values");
      for ( SeriesDef.Value value : series.values() ) {
        ObjectNode v = values.addObject();
        v.put("name", value.name());
        v.put("caption", tr.seriesValue(template, value.name()));
        v.put("type", value.type().templateName());
        if ( value.kind() != null ) {
          v.put("kind", value.kind().templateName());
        }
      }
      series.chart().forEach(sn.putArray("chart")::add);
    }
    // children
    ArrayNode children = node.putArray( "children" );
    for ( ChildrenDef child : template.children() ) {
      ObjectNode c = children.addObject();
      c.put( "name", child.name() );
      c.put( "template", child.template() );
      c.put( "caption", tr.children(template, child) );
      if ( !child.list().isEmpty() ) {
        child.list().forEach(c.putArray("list")::add);
      }
    }
    ArrayNode actions = node.putArray("actions");
    // Hidden actions are filtered out, so the UI cannot offer them.
    template.actions().stream()
        .filter(a -> !a.hidden())
        .forEach(a -> actions.add(action(template, a, tr)));
    return node;
  }

  /**
   * Optional keys are left out rather than set to defaults: inputs when null, live when zero or
   * less, icon when null, and toolbar unless it is true. headless is always present.
   */
  static ObjectNode action (Template template, ActionDef action, Translator tr ) {
    ObjectNode node = object();
    node.put("name", action.name());
    node.put("caption", tr.action(template, action));
    tr.actionDescription(template, action).ifPresent(d -> node.put("description", d));
    node.put("target", action.target().templateName());
    if ( action.inputs() != null ) {
      node.put("inputs", action.inputs());
    }
    node.put("headless", action.headless());
    if ( action.live() > 0 ) {
      node.put("live", action.live());
    }
    if ( action.icon() != null ) {
      node.put("icon", action.icon());
    }
    if ( action.toolbar() ) {
      node.put("toolbar", true);
    }
    return node;
  }

  /// An app-level action, with the module it belongs to.
  static ObjectNode appAction (String module, ActionDef action, Translator tr ) {
    // Unlike template actions, the target is fixed to "app" and no headless or toolbar keys are
    // written. The module's caption is included for grouping.
    ObjectNode node = object();
    node.put("name", action.name());
    node.put("module", module);
    node.put("moduleCaption", tr.module(module));
    node.put("caption", tr.appAction(action));
    tr.appActionDescription(action).ifPresent(d -> node.put("description", d));
    node.put("target", "app");
    if ( action.inputs() != null ) {
      node.put("inputs", action.inputs());
    }
    if ( action.live() > 0 ) {
      node.put("live", action.live());
    }
    if ( action.icon() != null ) {
      node.put("icon", action.icon());
    }
    return node;
  }

  /// A document with its parent reference, change metadata and values.
  static ObjectNode document( Document document ) {
    // The parent and meta objects are written only when present, and changedAt is rendered with
    // its toString form.
    ObjectNode node = object();
    node.put( "template", document.template().name() );
    node.put( "id", document.id() );
    node.put( "version", document.version() );
    if ( document.parent() != null ) {
      ObjectNode parent = node.putObject( "parent" );
      parent.put( "template", document.parent().template() );
      parent.put( "id", document.parent().id() );
      parent.put( "children", document.parent().children() );
    }
    if ( document.meta() != null ) {
      ObjectNode meta = node.putObject( "meta" );
      meta.put( "changedBy", document.meta().changedBy() );
      meta.put( "changedAt", document.meta().changedAt().toString() );
    }
    node.set( "values", values( document.values() ) );
    return node;
  }

  /**
   * Keys appear in the map's iteration order, so the output order follows whatever Map
   * implementation the caller passes in.
   */
  static ObjectNode values( Map<String, Value> values ) {
    ObjectNode node = object();
    for ( Map.Entry<String, Value> entry : values.entrySet() ) {
      if ( entry.getKey().equals( "ClearedFields" ) ) {
        continue;
      }
      node.set( entry.getKey(), value( entry.getValue() ) );
    }
    return node;
  }

  /// Scalars are strings (the canonical form), lists are arrays.
  static JsonNode value( Value value ) {
    // Lists become arrays of canonical element strings. Any other Value is cast to ScalarValue and
    // sent as one string, so a new Value subtype would fail here with a ClassCastException.
    if ( value instanceof ListValue list ) {
      ArrayNode array = JSON.createArrayNode();
      list.elements().forEach(e -> array.add(e.canonical()));
      return array;
    }
    return JSON.getNodeFactory().textNode( ( (ScalarValue) value ).canonical() );
  }

  static ArrayNode documents (List<Document> documents ) {
    ArrayNode array = JSON.createArrayNode();
    documents.forEach(d -> array.add(document(d)));
    return array;
  }

  /// An edit session's state.
  static ObjectNode edit(EditState state, Translator tr) {
    // effective is added only when the edit session has an effective configuration, that is, when
    // a config document is being edited.
    ObjectNode node = object();
    node.put("sessionId", state.sessionId());
    node.put("isNew", state.isNew());
    node.set("document", document(state.document()));
    ArrayNode changed = node.putArray("changed");
    state.changed().forEach(changed::add);
    node.set("violations", violations(state.violations(), tr));
    state.effective().ifPresent(config -> node.set(
        "effective", effective(config, state.document())));
    return node;
  }

  /// The effective configuration values, with the source each one comes from and whether the
  /// open document clears it.
  private static ObjectNode effective (Config config, Document layer ) {
    // Iterates the template's fields rather than the document's values, so every field gets an
    // entry. value is left out when null, source when unknown, and cleared is always written.
    ObjectNode node = object();
    for ( FieldDef field : config.template().fields() ) {
      if ( field.name().equals( "ClearedFields" ) ) {
        continue;
      }
      ObjectNode f = node.putObject( field.name() );
      Value value = config.get( field.name() );
      if ( !value.isNull() ) {
        f.set( "value", value( value ) );
      }
      config.source( field.name() ).ifPresent(s -> f.put(
          "source", s.name().toLowerCase(Locale.ROOT)));
      // cleared reflects the open document layer, so the client can see a clear that has not been
      // saved yet.
      f.put( "cleared", ConfigDocuments.isCleared( layer, field.name() ) );
    }
    return node;
  }

  /// The save outcome.
  static ObjectNode save (SaveOutcome outcome, Translator tr) {
    ObjectNode node = object();
    // The pattern switch has no default and must cover every SaveOutcome to compile, so a new
    // outcome type needs a case here. Invalid carries violations of the open document, while
    // Rejected carries violations that also name the failing document.
    switch ( outcome ) {
      case SaveOutcome.Saved s -> {
        node.put("outcome", "saved");
        node.set("document", document(s.document()));
      }
      case SaveOutcome.Invalid inv -> {
        node.put("outcome", "invalid");
        node.set("violations", violations(inv.violations(), tr));
      }
      case SaveOutcome.Conflicted c -> {
        node.put("outcome", "conflicted");
        node.set("conflicts", conflicts(c.conflicts()));
      }
      case SaveOutcome.Rejected rj -> {
        node.put("outcome", "rejected");
        node.set("violations", documentViolations(rj.violations(), tr));
      }
    }
    return node;
  }

  /// The action outcome.
  static ObjectNode action (ActionOutcome outcome, Translator tr) {
    ObjectNode node = object();
    // Same exhaustiveness rule as save(): every ActionOutcome subtype needs a case. outcome always
    // names the case, and the other keys depend on it.
    switch ( outcome ) {
      case ActionOutcome.Done d -> {
        node.put("outcome", "done");
        d.message().ifPresent(m -> node.put("message", m));
        // saved lists the committed documents only when the action committed anything.
        d.committed().ifPresent(c -> node.set("saved", documents(c.saved())));
        // download and page are written only when the action produced them; each becomes a nested
        // object.
        d.download().ifPresent(file -> {
          ObjectNode download = node.putObject("download");
          download.put("name", file.name());
          download.put("contentType", file.contentType());
          download.put("content", file.content());
        });
        d.page().ifPresent(page -> {
          ObjectNode p = node.putObject("page");
          p.put("title", page.title());
          p.put("text", page.text());
        });
      }
      case ActionOutcome.NotAvailable na -> {
        node.put("outcome", "notAvailable");
        node.put("message", na.reason());
      }
      case ActionOutcome.Invalid inv -> {
        node.put("outcome", "invalid");
        node.set("violations", violations(inv.violations(), tr));
      }
      case ActionOutcome.Failed f -> {
        node.put("outcome", "failed");
        node.put("message", f.error());
      }
      case ActionOutcome.Conflicted c -> {
        node.put("outcome", "conflicted");
        node.set("conflicts", conflicts(c.conflicts()));
      }
      case ActionOutcome.Rejected rj -> {
        node.put("outcome", "rejected");
        node.set("violations", documentViolations(rj.violations(), tr));
      }
    }
    return node;
  }

  static ArrayNode violations (List<Violation> violations, Translator tr ) {
    ArrayNode array = JSON.createArrayNode();
    for ( Violation violation : violations ) {
      ObjectNode v = array.addObject();
      v.put( "field", violation.field() );
      // The code is sent as the lowercased enum name, so it can be used as a key alongside the
      // translated message.
      v.put( "code", violation.code().name().toLowerCase( Locale.ROOT ) );
      ArrayNode arguments = v.putArray( "arguments" );
      // String.valueOf sends each argument as its toString text, and a null argument becomes the
      // text "null".
      violation.arguments().forEach(a -> arguments.add(String.valueOf(a)));
      v.put( "message", tr.violation( violation ) );
    }
    return array;
  }

  /// Violations of other documents — field, code, arguments and message as for the open
  /// document's violations, plus the failing document.
  private static ArrayNode documentViolations(List<DocumentViolation> violations, Translator tr) {
    ArrayNode array = JSON.createArrayNode();
    for (DocumentViolation violation : violations) {
      // Rendering one violation through violations() and taking its only element keeps the shape
      // identical to that of the open document's violations. Template and id are then added to the
      // same node.
      ObjectNode v = (ObjectNode) violations(List.of(violation.violation()), tr).get(0);
      v.put("template", violation.template());
      v.put("id", violation.id());
      array.add(v);
    }
    return array;
  }

  private static ArrayNode conflicts( List<DocumentConflict> conflicts ) {
    ArrayNode array = JSON.createArrayNode();
    for ( DocumentConflict conflict : conflicts ) {
      ObjectNode c = array.addObject();
      c.put( "template", conflict.template() );
      c.put( "id", conflict.id() );
      // deleted is true when the conflict has no current document, meaning the other side removed
      // it.
      c.put( "deleted", conflict.current().isEmpty() );
      ArrayNode fields = c.putArray( "fields" );
      for ( FieldConflict field : conflict.fields() ) {
        ObjectNode f = fields.addObject();
        f.put( "field", field.field() );
        // base, mine and theirs go through value(), so scalars arrive as strings and lists as
        // arrays, exactly as in document values.
        f.set( "base", value( field.base() ) );
        f.set( "mine", value( field.mine() ) );
        f.set( "theirs", value( field.theirs() ) );
      }
    }
    return array;
  }

}
