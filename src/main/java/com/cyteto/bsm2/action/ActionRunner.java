/*
 * Executes an action request against the tenant's current app snapshot and turns each expected
 * ending into an ActionOutcome. The public run resolves the action on the app or on a template,
 * delegates to the private run, then wakes a job for template actions and logs the outcome. The
 * private run reloads the target, rechecks its condition, validates inputs, runs the script with a
 * saver for intermediate commits, checks the declared effects and commits the final change set.
 * available and busy answer display questions through the same script context and stored scripts.
 * Malformed requests, such as an unknown action, a wrong target or unexpected inputs, throw
 * IllegalArgumentException rather than returning an outcome.
 */
package com.cyteto.bsm2.action;

import com.cyteto.bsm2.app.AppSnapshot;
import com.cyteto.bsm2.app.AppSnapshots;
import com.cyteto.bsm2.document.ChangeSet;
import com.cyteto.bsm2.document.Document;
import com.cyteto.bsm2.document.Validator;
import com.cyteto.bsm2.script.Action;
import com.cyteto.bsm2.script.ActionContext;
import com.cyteto.bsm2.script.ActionResult;
import com.cyteto.bsm2.script.ConditionContext;
import com.cyteto.bsm2.script.ScriptContext;
import com.cyteto.bsm2.script.Services;
import com.cyteto.bsm2.store.CommitResult;
import com.cyteto.bsm2.template.ActionDef;
import com.cyteto.bsm2.template.ActionTarget;
import com.cyteto.bsm2.template.Effects;
import com.cyteto.bsm2.template.Template;
import com.cyteto.bsm2.value.ScalarValue;

import java.lang.System.Logger;
import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import static java.lang.System.Logger.Level.ERROR;
import static java.lang.System.Logger.Level.INFO;
import static java.lang.System.Logger.Level.WARNING;

/**
 * Runs actions on documents and on the app.
 *
 * <p><b>Flow.</b> resolve → availability (the stored condition, checked
 * again on the fresh document) → validate inputs when the action declares
 * a form → run the script → check the declared effects → commit. Commit
 * failures are returned as outcomes, not thrown.
 *
 * <p><b>Effects.</b> When the action declares {@link Effects}, every
 * change, intermediate or final, must lie within them; a breach fails the
 * action.
 */
public final class ActionRunner {

  private static final Logger LOG = System.getLogger(ActionRunner.class.getName());

  /**
   * Wakes the job an action sets in motion. Injected so the runner does
   * not depend on the scheduler; the wake is delivered after the commit.
   */
  @FunctionalInterface
  public interface Waker {

    /**
     * Called with the tenant and the job named by the action's wakes, only after a final commit
     * that saved something.
     */
    void wake(String tenant, String job);

    /** A waker that does nothing. */
    Waker NONE = (tenant, job) -> {};

  }

  /**
   * Supplies the per-tenant snapshot and also performs every commit, intermediate and final.
   */
  private final AppSnapshots snapshots;
  private final Services services;
  private final Clock clock;
  private final Waker waker;

  public ActionRunner(AppSnapshots snapshots, Services services, Clock clock) {

    // Without a waker, actions that declare wakes still commit; only the wake does nothing.
    this(snapshots, services, clock, Waker.NONE);
  }

  public ActionRunner(
      AppSnapshots snapshots, Services services, Clock clock, Waker waker) {

    this.snapshots = Objects.requireNonNull(snapshots, "snapshots");
    this.services = Objects.requireNonNull(services, "services");
    this.clock = Objects.requireNonNull(clock, "clock");
    this.waker = Objects.requireNonNull(waker, "waker");
  }

  /**
   * The document actions to offer on a document, in definition order —
   * those whose stored condition holds.
   */
  public List<ActionDef> available(
      Document document,
      String user,
      String language) {

    // The snapshot is chosen by the document's own tenant.
    var snapshot = snapshots.get(document.tenant());
    var context = ScriptContext.of(snapshot, user, language, clock, services);

    var result = new ArrayList<ActionDef>();
    // Keeps only document-targeted actions whose condition holds, in the template's own order;
    // actions with any other target are never offered here.
    for (var action : document.template().actions()) {
      if (action.target() == ActionTarget.DOCUMENT
          && offered(snapshot, document.template(), action, context, document)) {
        result.add(action);
      }
    }
    return List.copyOf(result);
  }

  /**
   * Whether the template's {@code busy} marker applies to this document
   * now: either a field holding one of the listed values, or a busy script.
   */
  public boolean busy(
      Document document,
      String user,
      String language) {

    // A template without a busy marker is never busy.
    var busy = document.template().busy();
    if (busy == null) {
      return false;
    }
    // A field marker takes precedence: the busy script is consulted only when no field is set.
    if (busy.field() != null) {
      var value = document.get(busy.field());
      // A null or non-scalar value counts as not busy; otherwise the value's canonical form must
      // be one of the listed values.
      return !value.isNull()
          && value instanceof ScalarValue scalar
          && busy.values().contains(scalar.canonical());
    }
    var snapshot = snapshots.get(document.tenant());
    // With no busy script for the template, the result is false.
    return snapshot.definition().scripts().busy(document.template())
        .map(script -> script.test(new ConditionContext(
            ScriptContext.of(snapshot, user, language, clock, services),
            document)))
        .orElse(false);
  }

  /** Runs the request: resolve, check, compute, commit. */
  public ActionOutcome run(ActionRequest request) {

    // One snapshot is read per request and used for the whole run, including the reload of the
    // target.
    var snapshot = snapshots.get(request.tenant());

    // App-level actions: effect on the app, no document. In messages and
    // logs they are named app.<action>, like <template>.<action>.
    if (request.template().equals(ActionRequest.APP)) {
      // App actions come from the app definition, not from a template; an unknown name throws
      // rather than returning an outcome.
      var action = snapshot.definition().appAction(request.action())
          .orElseThrow(() -> new IllegalArgumentException(
              "The app has no action " + request.action()));
      // An app request naming a document is rejected before anything runs.
      if (request.targetId().isPresent()) {
        throw new IllegalArgumentException(
            "app." + action.name() + " runs on the app, not on a document");
      }
      // The null template is safe here: the private run passes the template only to the load and
      // to the condition check, both done just for document targets.
      var outcome = run(
          snapshot,
          ActionRequest.APP + "." + action.name(),
          /* template */ null,
          action,
          snapshot.definition().scripts().appAction(action),
          request);
      // App actions never wake a job, since this branch returns before the wake step below.
      LOG.log(outcome instanceof ActionOutcome.Done ? INFO : WARNING,
          "Action app.{0} by {1} in {2}: {3}",
          action.name(), request.user(), request.tenant(), summary(outcome));
      return outcome;
    }

    var template = snapshot.templates().require(request.template());
    // An unknown action name throws IllegalArgumentException naming the template and the action.
    var action = template.action(request.action())
        .orElseThrow(() -> new IllegalArgumentException(
            template.name() + " has no action " + request.action()));
    // The template.action name is used in log lines, failure messages and breach descriptions.
    var name = template.name() + "." + action.name();

    var outcome = run(
        snapshot,
        name,
        template,
        action,
        snapshot.definition().scripts().action(template, action),
        request);

    // The wake is delivered after the commit. A failed wake is logged,
    // not surfaced — the action has already saved.
    if (outcome instanceof ActionOutcome.Done done
        && done.committed().isPresent()
        && action.wakes().isPresent()) {
      // Only a Done whose final commit saved something, for an action that declares wakes,
      // triggers the wake; an action with no final changes does not wake, even if its saver
      // committed intermediate states.
      try {
        waker.wake(request.tenant(), action.wakes().get());
      } catch (RuntimeException ex) {
        LOG.log(ERROR, "Action " + name + ": waking "
            + action.wakes().get() + " failed", ex);
      }
    }

    // Done logs at INFO and every other outcome at WARNING; the target id is appended when
    // present, so a document action on 42 logs "Action order.ship on 42 by …".
    LOG.log(outcome instanceof ActionOutcome.Done ? INFO : WARNING,
        "Action {0}{1} by {2} in {3}: {4}",
        name,
        request.targetId().map(id -> " on " + id).orElse(""),
        request.user(),
        request.tenant(),
        summary(outcome));
    return outcome;
  }

  /** The shared run: availability, inputs, compute, effects, commit. */
  private ActionOutcome run(
      AppSnapshot snapshot,
      String name,
      Template template,
      ActionDef action,
      Action script,
      ActionRequest request) {

    // One script context serves both the condition check and the script run.
    var context = ScriptContext.of(
        snapshot, request.user(), request.language(), clock, services);

    // Availability: the document is loaded fresh — its state may have
    // changed between display and click.
    Optional<Document> target = Optional.empty();
    // Only document-targeted actions need a targetId; the document is loaded from the snapshot's
    // store for the request's tenant.
    if (action.target() == ActionTarget.DOCUMENT) {
      var id = request.targetId().orElseThrow(() -> new IllegalArgumentException(
          name + " runs on a document; the request names none"));
      target = snapshot.store().load(request.tenant(), template, id);
      // A vanished document and a false condition both return NotAvailable, and the script does
      // not run.
      if (target.isEmpty()) {
        return new ActionOutcome.NotAvailable("The document no longer exists");
      }
      if (!offered(snapshot, template, action, context, target.get())) {
        return new ActionOutcome.NotAvailable(
            "The action is not available for this document now");
      }
    } else if (request.targetId().isPresent()) {
      // Any other target must not name a document; the message names the action's real target.
      throw new IllegalArgumentException(name + " runs on the "
          + action.target().templateName() + ", not on a document");
    }

    // Inputs: allowed only when declared. A missing form is created
    // blank; what arrives is validated.
    Optional<Document> inputs = request.inputs();
    // An action without a form rejects any inputs outright.
    if (action.inputs() == null && inputs.isPresent()) {
      throw new IllegalArgumentException(name + " has no inputs");
    }
    if (action.inputs() != null) {
      var form = snapshot.templates().require(action.inputs());
      // With no inputs given, a blank form of the declared template is validated, so constraints a
      // blank document fails make the action Invalid before the script runs.
      var filled = inputs.orElseGet(() -> Document.create(form, request.tenant()));
      // Inputs built from another template are a caller error; templates are compared by name.
      if (!filled.template().name().equals(form.name())) {
        throw new IllegalArgumentException(name + " takes inputs " + form.name()
            + ", not " + filled.template().name());
      }
      // All violations are returned together, and the script does not run while any remain.
      var violations = Validator.validate(filled);
      if (!violations.isEmpty()) {
        return new ActionOutcome.Invalid(violations);
      }
      // The script receives the validated form, which may be the blank one.
      inputs = Optional.of(filled);
    }

    // The saver commits intermediate states for the script. Its changes
    // are checked against the declared effects before saving, and any
    // failure to save fails the action.
    // effectively final copy of the target for the lambda
    var runTarget = target;
    // The saver throws IllegalStateException on a breach, a conflict or a rejection; unless the
    // script catches it, the catch around the script run turns it into Failed.
    ActionContext.Saver saver = changes -> {
      if (action.effects().isPresent()) {
        var breach = breach(changes, name, action.effects().get(), runTarget);
        if (breach.isPresent()) {
          throw new IllegalStateException("Action " + name + " " + breach.get());
        }
      }
      // An empty change set is not committed and hands the script an empty list.
      if (changes.isEmpty()) {
        return List.of();
      }
      // Needs no default because all three CommitResult cases are covered; the saved documents are
      // what the script gets back.
      return switch (snapshots.commit(changes, request.user())) {
        case CommitResult.Committed committed -> {
          LOG.log(INFO,
              "Action {0} by {1} in {2}: intermediate state, saved {3} in change set {4}",
              name,
              request.user(),
              request.tenant(),
              committed.saved().size(),
              committed.meta().changeSet());
          yield committed.saved();
        }
        case CommitResult.Conflicted conflicted -> throw new IllegalStateException(
            "Action " + name + ": intermediate state conflicts with "
                + conflicted.conflicts().size() + " documents");
        case CommitResult.Rejected rejected -> throw new IllegalStateException(
            "Action " + name + ": intermediate state rejected: "
                + rejected.violations());
      };
    };

    // Compute: one run, one change set.
    ActionResult result;
    try {
      // The script gets the freshly loaded target and the validated inputs, not anything the
      // request held.
      result = script.run(new ActionContext(context, target, inputs, saver));
    } catch (RuntimeException ex) {
      LOG.log(ERROR, "Action " + name + " failed", ex);
      return new ActionOutcome.Failed(
          "Action " + name + " failed: " + ex);
    }

    // The declared effects are enforced before the final commit.
    // (Intermediate changes were checked by the saver above.)
    if (action.effects().isPresent()) {
      // The final changes are checked against the target as loaded before the script ran, not
      // against anything the saver committed since.
      var breach = breach(result.changes(), name, action.effects().get(), target);
      if (breach.isPresent()) {
        LOG.log(ERROR, "Action {0}: {1}", name, breach.get());
        return new ActionOutcome.Failed("Action " + name + " " + breach.get());
      }
    }

    // Nothing to commit still counts as success, with committed empty, so no wake follows.
    if (result.changes().isEmpty()) {
      return new ActionOutcome.Done(
          result.message(), Optional.empty(), result.download(), result.page());
    }

    // Unlike an intermediate commit, a conflict or rejection here returns an outcome instead of
    // throwing.
    return switch (snapshots.commit(result.changes(), request.user())) {
      case CommitResult.Committed committed -> new ActionOutcome.Done(
          result.message(), Optional.of(committed),
          result.download(), result.page());
      case CommitResult.Conflicted conflicted -> new ActionOutcome.Conflicted(
          conflicted.conflicts());
      case CommitResult.Rejected rejected -> new ActionOutcome.Rejected(
          rejected.violations());
    };
  }

  /** A one-line description of the outcome for the log. */
  private static String summary(ActionOutcome outcome) {

    // Exhaustive over the sealed outcomes, so a new outcome type will not compile until it is
    // handled here.
    return switch (outcome) {
      // A commit saving two documents with message m gives "done, saved 2 in change set <id>: m";
      // no commit and no message gives "done, nothing to save".
      case ActionOutcome.Done done -> "done"
          + done.committed()
              .map(committed -> ", saved " + committed.saved().size()
                  + " in change set " + committed.meta().changeSet())
              .orElse(", nothing to save")
          + done.message().map(message -> ": " + message).orElse("");
      case ActionOutcome.NotAvailable n -> "not available: " + n.reason();
      case ActionOutcome.Invalid i -> "invalid inputs: " + i.violations();
      case ActionOutcome.Failed f -> "failed: " + f.error();
      case ActionOutcome.Conflicted c -> "conflict with "
          + c.conflicts().size() + " documents";
      case ActionOutcome.Rejected r -> "rejected: " + r.violations();
    };
  }

  /** Whether the action's stored condition, if any, holds for the document. */
  private static boolean offered(
      AppSnapshot snapshot,
      Template template,
      ActionDef action,
      ScriptContext context,
      Document document) {

    // An action without a stored condition is always offered.
    var condition = snapshot.definition().scripts().condition(template, action);
    return condition.isEmpty()
        || condition.get().test(new ConditionContext(context, document));
  }

  /**
   * Checks the changes against the declared effects and describes the
   * first breach, if any.
   */
  private static Optional<String> breach(
      ChangeSet changes,
      String name,
      Effects effects,
      Optional<Document> target) {

    // Operations are checked in order and the first breach is returned, so only one breach is
    // reported even when there are several.
    for (var operation : changes.operations()) {
      var document = operation.document();
      var templateName = document.template().name();
      switch (operation) {
        case ChangeSet.Create create -> {
          // Creates and deletes are allowed by template name alone, for any document of that
          // template.
          if (!effects.creates().contains(templateName)) {
            return Optional.of("creates a " + templateName + ", which it does not declare");
          }
        }
        case ChangeSet.Delete delete -> {
          if (!effects.deletes().contains(templateName)) {
            return Optional.of("deletes a " + templateName + ", which it does not declare");
          }
        }
        case ChangeSet.Update update -> {
          // A template listed in updates may be changed on any document, moves included, and skips
          // the field check below.
          if (effects.updates().contains(templateName)) {
            continue;
          }
          // a move to another parent needs the template declared in updates
          if (update.moved()) {
            return Optional.of("moves " + templateName + " " + document.id()
                + " to another parent, which needs updates: [ " + templateName + " ]");
          }
          // otherwise only the target may change, and only in declared fields
          var isTarget = target.isPresent()
              && target.get().id().equals(document.id());
          if (!isTarget) {
            return Optional.of("changes " + templateName + " " + document.id()
                + ", which is not its target");
          }
          // Each changed field must be declared in changes: changing status and note with changes
          // [status] breaches on note.
          for (var change : update.changes()) {
            if (!effects.changes().contains(change.field())) {
              return Optional.of("changes " + templateName + "." + change.field()
                  + ", which it does not declare");
            }
          }
        }
      }
    }
    // every series written must be declared
    for (var write : changes.series()) {
      // Series are matched by qualified name and checked after all document operations, so a
      // document breach is reported first.
      if (!effects.series().contains(write.qualifiedName())) {
        return Optional.of("writes series " + write.qualifiedName()
            + ", which it does not declare");
      }
    }
    return Optional.empty();
  }

}
