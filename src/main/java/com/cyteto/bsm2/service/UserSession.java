/*
 * Binds one tenant, user and language to the shared services and forwards each user action with
 * them. Reads fetch the tenant's snapshot from the snapshot service and query its store with the
 * template that `require` resolves. Edits delegate to the edit service, keyed by tenant, user and
 * session id. Actions go to the action runner as requests. The raw-form overloads of `set`, and
 * the `run` methods that take inputs, turn strings into typed values through `parse`, which first
 * looks up the field definition. Delete checks the expected version against the stored document
 * before it commits a delete change set under the user's name.
 */
package com.cyteto.bsm2.service;

import com.cyteto.bsm2.action.ActionOutcome;
import com.cyteto.bsm2.action.ActionRequest;
import com.cyteto.bsm2.document.ChangeSet;
import com.cyteto.bsm2.document.Document;
import com.cyteto.bsm2.document.SeriesPoint;
import com.cyteto.bsm2.edit.EditState;
import com.cyteto.bsm2.edit.SaveOutcome;
import com.cyteto.bsm2.store.CommitResult;
import com.cyteto.bsm2.store.DocumentConflict;
import com.cyteto.bsm2.store.HistoryEntry;
import com.cyteto.bsm2.store.Page;
import com.cyteto.bsm2.store.PageRequest;
import com.cyteto.bsm2.store.SeriesQuery;
import com.cyteto.bsm2.template.ActionDef;
import com.cyteto.bsm2.template.FieldDef;
import com.cyteto.bsm2.template.Templates;
import com.cyteto.bsm2.value.Conversions;
import com.cyteto.bsm2.value.ListValue;
import com.cyteto.bsm2.value.ScalarValue;
import com.cyteto.bsm2.value.Value;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/** The user-scoped entry to all user actions: reads, deletes, edit sessions and actions. The user name is passed to the services. Obtained via {@link AppServices#as}. */
public final class UserSession {

   /**
    * Set from `AppServices.as`, which passes itself, so every session created there shares one
    * instance.
    */
   private final AppServices services;
   private final String tenant;
   private final String user;
   /**
    * Used only by the action methods; reads and edits do not pass it on.
    */
   private final String language;

   /**
    * Package-private, so sessions come from `AppServices.as`. Tenant, user and language must be
    * non-null, but services is not checked here.
    */
   UserSession(AppServices services, String tenant, String user, String language) {
      this.services = services;
      this.tenant = Objects.requireNonNull(tenant, "tenant");
      this.user = Objects.requireNonNull(user, "user");
      this.language = Objects.requireNonNull(language, "language");
   }

   public String tenant() { return tenant; }

   public String user() { return user; }

   /** The tenant's templates. */
   public Templates templates() {
      // Looked up afresh on each call, so it follows whatever snapshot the snapshot service
      // returns for the tenant at that moment.
      return services.snapshots().get(tenant).templates();
   }

   // ─── reads ─────────────────────────────────────────────────────────────────

   /** All documents of the template. */
   public List<Document> list(String template) {
      // Store and templates come from the same snapshot, so the template definition matches the
      // store it is used with.
      var snapshot = services.snapshots().get(tenant);
      return snapshot.store().list(tenant, snapshot.templates().require(template));
   }

   /** One page of documents of the template. */
   public Page page(String template, PageRequest request) {
      var snapshot = services.snapshots().get(tenant);
      return snapshot.store().page(tenant, snapshot.templates().require(template), request);
   }

   /**
    * Deletes: if present at the expected <code>version</code>, the document is removed, otherwise — gone already, or changed meanwhile — a conflict result with the current state.
    *
    * @throws IllegalArgumentException for templates that are not deletable
    */
   public CommitResult delete(String template, String id, long version) {
      var snapshot = services.snapshots().get(tenant);
      var def = snapshot.templates().require(template);
      // The deletable check runs before any load, so a non-deletable template fails even for an id
      // that does not exist.
      if (!def.deletable()) {
         throw new IllegalArgumentException(template + " documents cannot be deleted");
      }
      var current = snapshot.store().load(tenant, def, id);
      // Optimistic check: if version 3 is expected but version 4 is stored, or no document is
      // stored, nothing is deleted. The conflict then carries the current Optional, which is empty
      // when the document is gone.
      if (current.isEmpty() || current.get().version() != version) {
         return new CommitResult.Conflicted(List.of(new DocumentConflict(template, id, current, List.of())));
      }
      // The change set holds the loaded document rather than just the id, and is committed through
      // the snapshot service under this user's name.
      return services.snapshots().commit(ChangeSet.builder().delete(current.get()).build(), user);
   }

   /** Loads a document (current version). */
   public Optional<Document> load(String template, String id) {
      var snapshot = services.snapshots().get(tenant);
      return snapshot.store().load(tenant, snapshot.templates().require(template), id);
   }

   /** Finds documents of the template by field value. */
   public List<Document> find(String template, String field, ScalarValue value, int limit) {
      var snapshot = services.snapshots().get(tenant);
      // `limit` is passed unchanged, and the fifth argument is fixed to true here, so callers
      // cannot choose it.
      return snapshot.store().find(tenant, snapshot.templates().require(template), field, value, true, limit);
   }

   /** What happened to this document. */
   public List<HistoryEntry> history(String template, String id, int limit) {
      var snapshot = services.snapshots().get(tenant);
      return snapshot.store().history(tenant, snapshot.templates().require(template), id, limit);
   }

   /** The points of a series of the owner document; the owner must be a document of this session's tenant. */
   public List<SeriesPoint> series(Document owner, String series, SeriesQuery query) {
      // Template and id are taken from the owner document itself rather than resolved by name, so
      // only the tenant needs checking.
      if (!owner.tenant().equals(tenant)) {
         throw new IllegalArgumentException(owner + " is not a document of tenant " + tenant);
      }
      return services.snapshots().get(tenant).store().series(tenant, owner.template(), owner.id(), series, query);
   }

   /** The children of the parent under the given children name. */
   public List<Document> children(Document parent, String childrenName) {
      // The parent document is passed to the store as given, together with the children name.
      return services.snapshots().get(tenant).store().children(parent, childrenName);
   }

   // ─── edit sessions ─────────────────────────────────────────────────────────

   public EditState edit(String template, String id) {
      // Like every edit method here, this passes tenant and user to the edit service along with
      // the session's own arguments.
      return services.edits().begin(tenant, user, template, id);
   }

   public EditState create(String template) {
      return services.edits().beginNew(tenant, user, template);
   }

   /** An edit session pre-filled from an existing document. */
   public EditState copy(String template, String id) {
      return services.edits().beginCopy(tenant, user, template, id);
   }

   /** Places the document of the edit session under a parent. */
   public EditState moveTo(String sessionId, String parentId) {
      return services.edits().moveTo(tenant, user, sessionId, parentId);
   }

   /** A new child document in the children of a parent. */
   public EditState createChild(String parentTemplate, String parentId, String childrenName) {
      return services.edits().beginNewChild(tenant, user, parentTemplate, parentId, childrenName);
   }

   /** An edit session for the template's configuration. */
   public EditState editConfig(String template) {
      return services.edits().beginConfig(tenant, user, template);
   }

   /**
    * Overload that takes a session id: it fetches the current state of an existing session rather
    * than beginning one.
    */
   public EditState edit(String sessionId) {
      return services.edits().get(tenant, user, sessionId);
   }

   /** Sets a type-correct value in the draft. */
   public EditState set(String sessionId, String field, Value value) {
      return services.edits().change(tenant, user, sessionId, field, value);
   }

   /** Sets a value from its raw form. For `many` fields an empty raw string gives the empty list, any other a one-element list. @throws IllegalArgumentException for unparseable input */
   public EditState set(String sessionId, String field, String text) {
      // The field definition comes from the session's current draft template, fetched through
      // `edit(sessionId)` on every call.
      var def = field(sessionId, field);
      // The text is not split. `""` gives an empty list, and `"a,b"` gives the one-element list
      // `["a,b"]`. The list goes through the List<String> overload, which parses each element.
      if (def.many()) {
         return set(sessionId, field, text.isEmpty() ? List.of() : List.of(text));
      }
      // For a single-valued field the text, even an empty one, is parsed as a whole.
      return set(sessionId, field, parse(def, text));
   }

   /** Sets a `many` field from raw values in the given order; values that parse to null are skipped. @throws IllegalArgumentException for non-many fields or unparseable inputs */
   public EditState set(String sessionId, String field, List<String> texts) {
      var def = field(sessionId, field);
      if (!def.many()) {
         throw new IllegalArgumentException(field + " is not many: true");
      }
      // Elements keep their input order. For example, `["1", "", "3"]` keeps 1 and 3 whenever the
      // empty text parses to a null value.
      var elements = new ArrayList<ScalarValue>();
      for (var text : texts) {
         var value = parse(def, text);
         if (!value.isNull()) {
            elements.add(value);
         }
      }
      // Wrapped in a ListValue typed by the field's base type and set through the Value overload,
      // so the edit service receives one list value.
      return set(sessionId, field, new ListValue(def.baseType(), elements));
   }

   /** Clears the field in the draft. */
   public EditState clear(String sessionId, String field) {
      return services.edits().clear(tenant, user, sessionId, field);
   }

   /** Saves the edit session. */
   public SaveOutcome save(String sessionId) {
      return services.edits().save(tenant, user, sessionId);
   }

   /** Reloads an edit session. */
   public EditState refresh(String sessionId) {
      return services.edits().refresh(tenant, user, sessionId);
   }

   public void cancel(String sessionId) {
      services.edits().cancel(tenant, user, sessionId);
   }

   // ─── actions ───────────────────────────────────────────────────────────────

   /** The actions available to the user on the document. */
   public List<ActionDef> actions(Document document) {
      return services.actions().available(document, user, language);
   }

   /** Whether the document is busy for the user. */
   public boolean busy(Document document) {
      return services.actions().busy(document, user, language);
   }

   /** Runs a document-bound action without inputs. */
   public ActionOutcome run(String template, String action, String id) {
      // `Optional.of` throws NullPointerException for a null id. No input form is sent, and no
      // input check happens here.
      return services.actions().run(new ActionRequest(
          tenant, user, language, template, action, Optional.of(id), Optional.empty()));
   }

   /** Runs an action of the template: <code>id</code> is the document id, if any; an action with an <code>inputs</code> template gets the raw input values (<code>inputs</code>, field → raw form). @throws IllegalArgumentException when the action is unknown or inputs are given to an action without inputs */
   public ActionOutcome run(String template, String action, Optional<String> id, Map<String, String> inputs) {
      // The action is resolved first, so an unknown action fails before any input is parsed.
      // `templates()` re-fetches the tenant snapshot on each use.
      var def = templates().require(template).action(action)
          .orElseThrow(() -> new IllegalArgumentException(template + " has no action " + action));
      Optional<Document> form = Optional.empty();
      // With an inputs template, a new document of that template is filled field by field. Fields
      // missing from the map stay as `Document.create` leaves them.
      if (def.inputs() != null) {
         var filled = Document.create(templates().require(def.inputs()), tenant);
         for (var input : inputs.entrySet()) {
            // The result of `with` is reassigned, so each entry builds on the previous one. The
            // field definition comes from the inputs template, so link completion in `parse` uses
            // that template's targets.
            filled = filled.with(input.getKey(),
                parse(filled.template().requireField(input.getKey()), input.getValue()));
         }
         form = Optional.of(filled);
      } else if (!inputs.isEmpty()) {
         throw new IllegalArgumentException(template + "." + action + " has no inputs");
      }
      return services.actions().run(new ActionRequest(
          tenant, user, language, template, action, id, form));
   }

   /** The tenant's application actions. */
   public List<ActionDef> appActions() {
      return services.snapshots().get(tenant).definition().appActions();
   }

   /** Runs an application action with the raw input values (<code>inputs</code>, field → raw form). @throws IllegalArgumentException for unknown actions or inputs given to an action without inputs */
   public ActionOutcome runApp(String action, Map<String, String> inputs) {
      // The action is looked up in the app definition instead of a template. The input handling
      // matches `run`, and the request is built by `onApp`, with no template or id.
      var def = services.snapshots().get(tenant).definition().appAction(action)
          .orElseThrow(() -> new IllegalArgumentException("The app has no action " + action));
      Optional<Document> form = Optional.empty();
      if (def.inputs() != null) {
         var filled = Document.create(templates().require(def.inputs()), tenant);
         for (var input : inputs.entrySet()) {
            filled = filled.with(input.getKey(),
                parse(filled.template().requireField(input.getKey()), input.getValue()));
         }
         form = Optional.of(filled);
      } else if (!inputs.isEmpty()) {
         throw new IllegalArgumentException("app." + action + " has no inputs");
      }
      return services.actions().run(ActionRequest.onApp(tenant, user, language, action, form));
   }

   // ─── raw form ──────────────────────────────────────────────────────────────

   private FieldDef field(String sessionId, String field) {
      // Reads the session state from the edit service just to find the field definition.
      return edit(sessionId).document().template().requireField(field);
   }

   /** Parses one raw value for the field; a link without a template prefix is completed with the field's first target. */
   static ScalarValue parse(FieldDef field, String text) {
      // A link field whose first target is `customer` turns `"42"` into `"customer:42"`. Input
      // such as `"order:7"`, empty text and polymorphic links are left as given. Only the first
      // target is used, even when several are listed.
      if (field.isLink() && !text.isEmpty() && text.indexOf(':') < 0 && !field.isPolymorphicLink()) {
         text = field.targets().get(0) + ":" + text;
      }
      // The type conversion happens in `Conversions.parse`, and its exceptions reach the callers
      // unchanged.
      return Conversions.parse(field.baseType(), text);
   }

   @Override
   public String toString() {
      // A session for user u1 in tenant t1 prints as `u1@t1`.
      return user + "@" + tenant;
   }

}
