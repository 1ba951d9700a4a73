/*
 * Declares the storage contract for edit sessions, which are keyed by tenant and session id and
 * can also be found per user and document. Loading takes the tenant's Templates. update returns
 * empty when the session changed meanwhile, and the callers then retry or give up.
 */
package com.cyteto.bsm2.edit;

import com.cyteto.bsm2.template.Templates;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

/**
 * Persistence of the edit sessions.
 */
public interface EditSessionStore {

  List<String> syncSchema();

  void insert( EditSession session );

  Optional<EditSession> load( String tenant, String sessionId, Templates templates );

  /**
   * The open session of a user on one document.
   */
  Optional<EditSession> find( String tenant, String user, String documentId, Templates templates );

  /**
   * Replaces the session. Empty when the session changed meanwhile.
   */
  Optional<EditSession> update( EditSession session );

  void delete( String tenant, String sessionId );

  /**
   * Deletes the sessions that have not been touched since the cutoff, returns their number.
   */
  int deleteUntouchedSince( Instant cutoff );
}
