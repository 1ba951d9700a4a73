/*
 * Runs the edit dialogs of documents. The begin methods load or create a document and resume the
 * user's open session on it or store a new one. A new session's base is the document as given, and
 * its working copy is that document after the computed fields. change, clear and moveTo reload the
 * session, apply the edit and the scripts, and write it back conditionally, retrying on concurrent
 * updates. save validates the working copy and commits the difference from the base. refresh
 * rebases the session on the stored revision. Every access passes through session(), which checks
 * the owner and expiry against the injected clock.
 */
package com.cyteto.bsm2.edit;

import com.cyteto.bsm2.app.AppSnapshot;
import com.cyteto.bsm2.app.AppSnapshots;
import com.cyteto.bsm2.config.Config;
import com.cyteto.bsm2.config.ConfigDocuments;
import com.cyteto.bsm2.config.ConfigIds;
import com.cyteto.bsm2.config.ConfigService;
import com.cyteto.bsm2.document.ChangeSet;
import com.cyteto.bsm2.document.Document;
import com.cyteto.bsm2.document.FieldChange;
import com.cyteto.bsm2.document.Ids;
import com.cyteto.bsm2.document.ParentRef;
import com.cyteto.bsm2.document.Validator;
import com.cyteto.bsm2.document.Violation;
import com.cyteto.bsm2.script.ChangeContext;
import com.cyteto.bsm2.script.Computed;
import com.cyteto.bsm2.script.OnChange;
import com.cyteto.bsm2.script.ScriptContext;
import com.cyteto.bsm2.script.ScriptException;
import com.cyteto.bsm2.script.Services;
import com.cyteto.bsm2.store.CommitResult;
import com.cyteto.bsm2.template.FieldDef;
import com.cyteto.bsm2.template.Template;
import com.cyteto.bsm2.value.Value;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;

/**
 * Edit sessions: a working copy of a document is changed step by step and saved later.
 *
 * <p>Each change runs the {@code OnChange} script of the field and recomputes the computed
 * fields, see {@link #change}, {@link #moveTo} and {@link #refresh}. Sessions not touched for
 * longer than the {@link #ttl} expire.</p>
 */
public final class EditSessions {

  private final AppSnapshots snapshots;
  private final EditSessionStore store;
  private final Services services;
  private final Clock clock;
  /**
   * The idle lifetime of a session: one touched at 10:00 with a ttl of 30 minutes counts as
   * expired from 10:30 on, including 10:30 itself.
   */
  private final Duration ttl;

  public EditSessions( AppSnapshots snapshots, EditSessionStore store,
      Services services, Clock clock, Duration ttl ) {
    this.snapshots = Objects.requireNonNull( snapshots, "snapshots" );
    this.store = Objects.requireNonNull( store, "store" );
    this.services = Objects.requireNonNull( services, "services" );
    this.clock = Objects.requireNonNull( clock, "clock" );
    this.ttl = Objects.requireNonNull( ttl, "ttl" );
  }

  public EditState begin( String tenant, String user, String templateName, String id ) {
    AppSnapshot snapshot = snapshots.get( tenant );
    Template template = snapshot.templates().require( templateName );
    // An open session of this user on this document is returned before the read-only check, so
    // repeated begins share one session.
    Optional<EditState> open = resume( snapshot, user, id );
    if ( open.isPresent() ) {
      return open.get();
    }
    requireEditable( template );
    // The document must exist in the tenant's store; a missing id is reported as an illegal
    // argument.
    Document current = snapshot.store().load( tenant, template, id )
        .orElseThrow( () -> new IllegalArgumentException(
            "No " + templateName + " " + id + " in tenant " + tenant ) );
    return start( snapshot, user, current );
  }

  /**
   * No resume is tried here, so every call starts another session on a new, unsaved document.
   */
  public EditState beginNew( String tenant, String user, String templateName ) {
    AppSnapshot snapshot = snapshots.get( tenant );
    requireEditable( snapshot.templates().require( templateName ) );
    return start( snapshot, user, Document.create( snapshot.templates().require( templateName ),
        tenant ) );
  }

  /**
   * Refuses templates whose documents come from a source; begin, beginNew and beginCopy call it.
   */
  private static void requireEditable( Template template ) {
    if ( template.isSource() ) {
      throw new IllegalArgumentException( template.name()
          + " documents come from a source; they are read only" );
    }
  }

  /**
   * Starts a new document with the content of an existing one. Read only, computed and unique
   * fields are not copied. A copy of a child keeps the parent of the original, pick another
   * parent with {@link #moveTo} before saving. Config and form documents cannot be copied.
   */
  public EditState beginCopy( String tenant, String user, String templateName, String id ) {
    AppSnapshot snapshot = snapshots.get( tenant );
    Template template = snapshot.templates().require( templateName );
    requireEditable( template );
    if ( template.config() || template.form() ) {
      throw new IllegalArgumentException(
          templateName + " documents cannot be copied" );
    }
    Document source = snapshot.store().load( tenant, template, id )
        .orElseThrow( () -> new IllegalArgumentException(
            "No " + templateName + " " + id + " in tenant " + tenant ) );
    Document copy;
    // A child copy is created under the original's parent and in the same children collection, so
    // that parent must still exist.
    if ( template.isChild() ) {
      ParentRef ref = source.parent();
      Document parent = snapshot.store()
          .load( tenant, snapshot.templates().require( ref.template() ), ref.id() )
          .orElseThrow( () -> new IllegalArgumentException(
              "No " + ref.template() + " " + ref.id() + " in tenant " + tenant ) );
      copy = Document.createChild( template, parent, ref.children() );
    } else {
      copy = Document.create( template, tenant );
    }
    for ( FieldDef field : template.fields() ) {
      // The field named ClearedFields is skipped like read-only, computed and unique fields, so
      // the copy starts without it.
      if ( field.readOnly() || field.computed() != null || field.unique()
          || field.name().equals( "ClearedFields" ) ) {
        continue;
      }
      // Each with call returns the document that the next field is added to.
      copy = copy.with( field.name(), source.get( field.name() ) );
    }
    return start( snapshot, user, copy );
  }

  public EditState beginNewChild( String tenant, String user, String parentTemplate, String parentId,
      String childrenName ) {
    AppSnapshot snapshot = snapshots.get( tenant );
    Template parentDef = snapshot.templates().require( parentTemplate );
    Document parent = snapshot.store().load( tenant, parentDef, parentId )
        .orElseThrow( () -> new IllegalArgumentException(
            "No " + parentTemplate + " " + parentId + " in tenant " + tenant ) );
    // The child template is found through the parent template's children definition of that name;
    // an unknown name is an illegal argument.
    Template child = snapshot.templates().require( parentDef.childrenDef( childrenName )
        .orElseThrow( () -> new IllegalArgumentException(
            parentTemplate + " has no children " + childrenName ) ).template() );
    return start( snapshot, user, Document.createChild( child, parent, childrenName ) );
  }

  /**
   * Edits the tenant's own layer of a configuration. Configurations of the system module can
   * only be edited in the system tenant.
   */
  public EditState beginConfig( String tenant, String user, String templateName ) {
    AppSnapshot snapshot = snapshots.get( tenant );
    // The system tenant may edit every config; other tenants are refused for templates whose
    // module is "system".
    if ( !tenant.equals( "system" )
        && snapshot.templates().require( templateName ).module().equals( "system" ) ) {
      throw new IllegalArgumentException(
          templateName + " is set in the system scope" );
    }
    // The layer is the tenant's own config document from ConfigService, and the user's open
    // session on it is resumed if there is one.
    Document layer = new ConfigService( snapshot.store(), snapshot.templates() )
        .layer( tenant, snapshot.templates().require( templateName ) );
    Optional<EditState> open = resume( snapshot, user, layer.id() );
    return open.isPresent() ? open.get() : start( snapshot, user, layer );
  }

  /**
   * The open session of the user on the document is resumed instead of starting another one;
   * an expired one is deleted.
   */
  private Optional<EditState> resume( AppSnapshot snapshot, String user, String documentId ) {
    Optional<EditSession> open = store.find( snapshot.tenant(), user, documentId, snapshot.templates() );
    // An expired open session is deleted so that the caller starts a fresh one.
    if ( open.isPresent() && expired( open.get() ) ) {
      store.delete( snapshot.tenant(), open.get().id() );
      return Optional.empty();
    }
    return open.map( s -> state( snapshot, s ) );
  }

  private EditState start( AppSnapshot snapshot, String user, Document document ) {
    // base keeps the document as given, while working holds it after the computed fields, so
    // fields set by computed scripts show as changed from the first view on.
    Document computed = Computed.apply( document, snapshot.definition().scripts(),
        context( snapshot, user ) );
    Instant now = clock.instant();
    EditSession session = new EditSession( Ids.newId(), snapshot.tenant(), user, document,
        computed, 1, now, now );
    store.insert( session );
    return state( snapshot, session );
  }

  /**
   * Reading goes through session() but writes nothing, so it does not extend the session's
   * lifetime.
   */
  public EditState get( String tenant, String user, String sessionId ) {
    AppSnapshot snapshot = snapshots.get( tenant );
    return state( snapshot, session( snapshot, user, sessionId ) );
  }

  /**
   * Changes a field: the {@code OnChange} script runs when the document changed, and the
   * computed fields are recalculated.
   */
  public EditState change( String tenant, String user, String sessionId, String field,
      Value value ) {
    // Config documents are changed through ConfigDocuments.set and all others directly; the
    // operator runs inside edit's retry loop and may be applied more than once.
    return edit( tenant, user, sessionId, field, document -> document.template().config()
        ? ConfigDocuments.set( document, field, value ) : document.with( field, value ) );
  }

  /**
   * Removes a value, for a config see {@link ConfigDocuments#clear}, otherwise like {@link #change}.
   */
  public EditState clear( String tenant, String user, String sessionId, String field ) {
    return edit( tenant, user, sessionId, field, document -> document.template().config()
        ? ConfigDocuments.clear( document, field ) : document.without( field ) );
  }

  /**
   * Each attempt reloads the session and checks that the field is editable. It applies the change,
   * runs OnChange when the document changed, recomputes the computed fields and writes
   * conditionally. An empty update means another write came first, so the step is redone on the
   * freshly loaded session. After three failed writes (attempts 0, 1 and 2) it gives up.
   */
  private EditState edit( String tenant, String user, String sessionId, String field,
      UnaryOperator<Document> change ) {
    AppSnapshot snapshot = snapshots.get( tenant );
    for ( int attempt = 0;; attempt++ ) {
      EditSession session = session( snapshot, user, sessionId );
      FieldDef def = session.working().template().requireField( field );
      // The check repeats on every attempt because the template comes from the session just
      // loaded.
      if ( def.readOnly() || def.isComputed() ) {
        throw new IllegalArgumentException( session.working().template().name()
            + "." + field + " is read only or computed; users cannot change it" );
      }
      ScriptContext context = context( snapshot, user );
      Document before = session.working();
      Document after = change.apply( before );
      Optional<OnChange> onChange = snapshot.definition().scripts()
          .onChange( after.template(), def );
      // Setting the value a field already has skips the script, but the computed fields still run
      // and the session is still written with a new touched time.
      if ( onChange.isPresent() && !after.equals( before ) ) {
        try {
          after = onChange.get().apply( new ChangeContext( context, before, after, field ) );
        }
        catch ( RuntimeException ex ) {
          throw new ScriptException( def.onChange() + " ("
              + after.template().name() + "." + field + ")", ex );
        }
      }
      // The computed fields run after OnChange so they see the values the script set.
      after = Computed.apply( after, snapshot.definition().scripts(), context );
      Optional<EditSession> written = store.update( session.with( after, clock.instant() ) );
      if ( written.isPresent() ) {
        return state( snapshot, written.get() );
      }
      if ( attempt >= 2 ) {
        throw new IllegalStateException( "Edit session " + sessionId
            + " is changed by others all the time" );
      }
    }
  }

  /**
   * Moves a child document to another parent, in the working copy only; {@link #save} writes
   * the new parent.
   */
  public EditState moveTo( String tenant, String user, String sessionId, String parentId ) {
    AppSnapshot snapshot = snapshots.get( tenant );
    for ( int attempt = 0;; attempt++ ) {
      EditSession session = session( snapshot, user, sessionId );
      Document before = session.working();
      if ( before.parent() == null ) {
        throw new IllegalArgumentException( before.template().name()
            + " documents have no parent" );
      }
      // The new parent is looked up with the template of the current parent, so a move stays
      // within that parent template.
      Template parentTemplate = snapshot.templates().require( before.parent().template() );
      Document parent = snapshot.store().load( tenant, parentTemplate, parentId )
          .orElseThrow( () -> new IllegalArgumentException(
              "No " + parentTemplate.name() + " " + parentId + " in tenant " + tenant ) );
      // Only the working copy gets the new parent, and its computed fields are then recalculated.
      Document after = Computed.apply( before.withParent( parent ), snapshot.definition().scripts(),
          context( snapshot, user ) );
      Optional<EditSession> written = store.update( session.with( after, clock.instant() ) );
      if ( written.isPresent() ) {
        return state( snapshot, written.get() );
      }
      if ( attempt >= 2 ) {
        throw new IllegalStateException( "Edit session " + sessionId
            + " is changed by others all the time" );
      }
    }
  }

  /**
   * Saves a new document or a new revision. A session without changes is closed without
   * saving. Success deletes the session, otherwise it stays open for corrections.
   */
  public SaveOutcome save( String tenant, String user, String sessionId ) {
    AppSnapshot snapshot = snapshots.get( tenant );
    EditSession session = session( snapshot, user, sessionId );
    List<Violation> violations = violations( snapshot, session.working() );
    // Invalid is returned before anything is committed, and the session stays open.
    if ( !violations.isEmpty() ) {
      return new SaveOutcome.Invalid( violations );
    }
    ChangeSet.Builder builder = ChangeSet.builder();
    // A new document becomes a create; otherwise the change set holds the difference between base
    // and working copy.
    if ( session.isNew() ) {
      builder.create( session.working() );
    }
    else {
      builder.update( session.base(), session.working() );
    }
    ChangeSet changes = builder.build();
    // With nothing changed the session is closed without a commit, and the base is reported as the
    // saved document.
    if ( changes.isEmpty() ) {
      store.delete( tenant, sessionId );
      return new SaveOutcome.Saved( session.base() );
    }
    // Only Committed deletes the session; Conflicted and Rejected keep it open for a refresh or
    // corrections, and saved().get(0) is the document of this change set.
    return switch ( snapshots.commit( changes, user ) ) {
      case CommitResult.Committed committed -> {
        store.delete( tenant, sessionId );
        yield new SaveOutcome.Saved( committed.saved().get( 0 ) );
      }
      case CommitResult.Conflicted conflicted -> new SaveOutcome.Conflicted( conflicted.conflicts() );
      case CommitResult.Rejected rejected -> new SaveOutcome.Rejected( rejected.violations() );
    };
  }

  /**
   * Rebases the session on the current revision of the document: the changes of this session
   * are applied to the current values, all other fields take the current values.
   */
  public EditState refresh( String tenant, String user, String sessionId ) {
    AppSnapshot snapshot = snapshots.get( tenant );
    EditSession session = session( snapshot, user, sessionId );
    // A new document has no stored revision, so the session is returned unchanged and is not
    // touched.
    if ( session.isNew() ) {
      return state( snapshot, session );
    }
    Document current = snapshot.store().load( tenant, session.base().template(),
        session.base().id() ).orElseThrow( () -> new IllegalStateException(
            "The document was deleted meanwhile" ) );
    Document working = current;
    // The session's own changes are replayed on the current revision: with base Name=A,
    // Status=open, working Name=B and current Name=A, Status=closed, the result is Name=B,
    // Status=closed.
    for ( FieldChange change : FieldChange.between( session.base(), session.working() ) ) {
      working = working.with( change.field(), change.newValue() );
    }
    // A parent changed through moveTo is carried over to the rebased copy.
    if ( !Objects.equals( session.base().parent(), session.working().parent() ) ) {
      working = working.withParent( session.working().parent() );
    }
    working = Computed.apply( working, snapshot.definition().scripts(),
        context( snapshot, user ) );
    // rebased keeps the rowVersion; unlike edit, an empty update is not retried but raises an
    // error.
    EditSession written = store.update( session.rebased( current, working, clock.instant() ) )
        .orElseThrow( () -> new IllegalStateException( "Edit session " + sessionId
            + " was changed meanwhile; try again" ) );
    return state( snapshot, written );
  }

  public void cancel( String tenant, String user, String sessionId ) {
    AppSnapshot snapshot = snapshots.get( tenant );
    // The owner and expiry checks run before the delete, so another user's session is refused and
    // an expired one is reported as not found.
    session( snapshot, user, sessionId );
    store.delete( tenant, sessionId );
  }

  public int expire() {
    // Bulk clean-up with the cutoff set to now minus ttl; the count comes from the store.
    return store.deleteUntouchedSince( clock.instant().minus( ttl ) );
  }

  private EditSession session( AppSnapshot snapshot, String user, String sessionId ) {
    // The order of checks is load, then owner, then expiry; an expired session is deleted and then
    // reported like a missing one.
    EditSession session = store.load( snapshot.tenant(), sessionId, snapshot.templates() )
        .orElseThrow( () -> new EditSessionNotFoundException( sessionId ) );
    if ( !session.user().equals( user ) ) {
      throw new IllegalArgumentException(
          "Edit session " + sessionId + " belongs to another user" );
    }
    if ( expired( session ) ) {
      store.delete( snapshot.tenant(), sessionId );
      throw new EditSessionNotFoundException( sessionId );
    }
    return session;
  }

  private boolean expired( EditSession session ) {
    // Expired when now is not before touched plus ttl, that is, now is at or after that instant.
    return !clock.instant().isBefore( session.touched().plus( ttl ) );
  }

  private EditState state( AppSnapshot snapshot, EditSession session ) {
    Document working = session.working();
    List<String> changed = new ArrayList<>();
    // For a new document every key in its values counts as changed; otherwise only the fields that
    // differ from the base count.
    if ( session.isNew() ) {
      working.values().keySet().forEach( changed::add );
    }
    else {
      FieldChange.between( session.base(), working )
          .forEach( c -> changed.add( c.field() ) );
    }
    Optional<Config> effective = Optional.empty();
    if ( working.template().config() ) {
      // In the system tenant the working copy is itself the system layer and there is no own
      // layer; otherwise the system layer is loaded by its config id and may be absent.
      Optional<Document> system = working.tenant().equals( "system" ) ? Optional.of( working )
          : snapshot.store().load( "system", working.template(), configId( working ) );
      Optional<Document> own = working.tenant().equals( "system" )
          ? Optional.empty() : Optional.of( working );
      effective = Optional.of( Config.resolve( working.template(), system, own ) );
    }
    return new EditState( session.id(), working, session.isNew(), changed,
        violations( snapshot, working ), effective );
  }

  private static String configId( Document working ) {
    return ConfigIds.of( "system", working.template().name() );
  }

  private static List<Violation> violations( AppSnapshot snapshot, Document working ) {
    // Config documents are validated by ConfigService and all others by Validator.
    if ( working.template().config() ) {
      return new ConfigService( snapshot.store(), snapshot.templates() ).validate( working );
    }
    return Validator.validate( working );
  }

  private ScriptContext context( AppSnapshot snapshot, String user ) {
    // Scripts always run with the language "en" and the injected clock.
    return ScriptContext.of( snapshot, user, "en", clock, services );
  }
}
