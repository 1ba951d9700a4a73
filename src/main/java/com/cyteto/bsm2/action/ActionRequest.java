/*
 * Carries one request to run an action and offers three ways to build it: onApp for an action on
 * the app, onDocument for one on a stored document, and withInputs to attach a filled form to an
 * existing request. The template component is either a template name or the reserved APP, which
 * ActionRunner uses to tell the two kinds of request apart.
 */
package com.cyteto.bsm2.action;

import com.cyteto.bsm2.document.Document;

import java.util.Objects;
import java.util.Optional;

/**
 * A user's request to run one action, on a document or on the app, with
 * optional inputs.
 */
public record ActionRequest(
    String tenant,
    String user,
    String language,
    String template,
    String action,
    Optional<String> targetId,
    Optional<Document> inputs) {

  /// The reserved pseudo-template naming the app: `app.<action>`.
  public static final String APP = "app";

  /**
   * All components are required; targetId and inputs use Optional.empty() for absence, never null.
   */
  public ActionRequest {
    Objects.requireNonNull(tenant, "tenant");
    Objects.requireNonNull(user, "user");
    Objects.requireNonNull(language, "language");
    Objects.requireNonNull(template, "template");
    Objects.requireNonNull(action, "action");
    Objects.requireNonNull(targetId, "targetId");
    Objects.requireNonNull(inputs, "inputs");
  }

  /** An app-level action — runs on the app, no document. */
  public static ActionRequest onApp(
      String tenant,
      String user,
      String language,
      String action,
      Optional<Document> inputs) {

    // Sets APP as template and no target, which the runner requires: an app request that names a
    // document throws there.
    return new ActionRequest(
        tenant, user, language, APP, action, Optional.empty(), inputs);
  }

  /** A request to run {@code template.action} on the document {@code id}. */
  public static ActionRequest onDocument(
      String tenant,
      String user,
      String template,
      String action,
      String id) {

    // Fixes the language to "en" and sends no inputs; Optional.of throws if id is null.
    return new ActionRequest(
        tenant, user, "en", template, action, Optional.of(id), Optional.empty());
  }

  /** A copy carrying the user's filled-in inputs. */
  public ActionRequest withInputs(Document form) {

    // Keeps every other component and replaces any inputs already set; the runner still validates
    // the form.
    return new ActionRequest(
        tenant, user, language, template, action, targetId, Optional.of(form));
  }

}
