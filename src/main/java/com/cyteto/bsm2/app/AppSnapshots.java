/*
 * Keeps one current generation per app definition: the definition, its document store, its
 * configuration service and a per-tenant cache of configuration snapshots, held together in an
 * atomic reference. The constructor and replace build a generation through generation(), which
 * syncs the schema before the reference is set, so a failure there leaves the previous generation
 * in place. Reads take the reference once per call. commit goes through that generation's store,
 * drops cached snapshots for changed configuration documents, then recomputes computed fields on
 * merged documents. Until scriptServices installs services, recomputing is skipped and reading
 * source templates throws.
 */
package com.cyteto.bsm2.app;

import com.cyteto.bsm2.cache.BoundedCache;
import com.cyteto.bsm2.config.ConfigService;
import com.cyteto.bsm2.document.ChangeSet;
import com.cyteto.bsm2.document.Document;
import com.cyteto.bsm2.script.Computed;
import com.cyteto.bsm2.script.ScriptContext;
import com.cyteto.bsm2.script.Services;
import com.cyteto.bsm2.store.CommitResult;
import com.cyteto.bsm2.store.DocumentStore;
import com.cyteto.bsm2.store.source.SourcedDocumentStore;
import com.cyteto.bsm2.template.FieldDef;
import com.cyteto.bsm2.template.Template;
import com.cyteto.bsm2.template.Templates;

import java.time.Clock;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

/**
 * The current generation of the app and its templates.
 *
 * A new generation is built from the changed definition; only when the new schema
 * has been applied does it replace the old one. A failed schema change
 * keeps the old generation serving every request.
 */
public final class AppSnapshots {

    private static final System.Logger LOG = System.getLogger( AppSnapshots.class.getName() );

    /**
     * Everything built from one definition, so swapping the reference switches all four together;
     * each generation gets a new cache, so snapshots made for an older definition are not served
     * after a replace.
     */
    private record Generation( AppDefinition definition, DocumentStore store,
        ConfigService config, BoundedCache<String, AppSnapshot> cache ) {
    }

    private final Function<Templates, DocumentStore> stores;
    private final Clock clock;
    private final Duration ttl;
    private final int maxTenants;
    /**
     * Set in the constructor, so it is never null after construction.
     */
    private final AtomicReference<Generation> current = new AtomicReference<>();

    /** What scripts and source templates run with; null until installed. */
    private volatile Services services;

    public AppSnapshots( AppDefinition definition,
        Function<Templates, DocumentStore> stores,
        Clock clock, Duration ttl, int maxTenants ) {
        this.stores = Objects.requireNonNull( stores, "stores" );
        this.clock = Objects.requireNonNull( clock, "clock" );
        this.ttl = Objects.requireNonNull( ttl, "ttl" );
        this.maxTenants = maxTenants;
        current.set( generation( definition ) );
    }

    /** The effective configuration of one tenant in the current generation. */
    public AppSnapshot get( String tenant ) {
        // Read once so the loader below fills the cache of the same generation it reads from, even
        // if replace runs meanwhile.
        Generation generation = current.get();
        return generation.cache.get( tenant,
            t -> new AppSnapshot( t, generation.definition, generation.store,
                generation.config.load( t ) ) );
    }

    public AppDefinition definition() {
        return current.get().definition;
    }

    public DocumentStore store() {
        return current.get().store;
    }

    /**
     * Replace the app as a whole; its templates come with it.
     */
    public void replace( AppDefinition definition ) {
        current.set( generation( definition ) );
    }

    /**
     * Commit through the current store and forget the changed configuration.
     *
     * A merge-on-conflict commit adopts newer documents, whose computed fields
     * were computed against an older history: compute them again on top of
     * what was adopted.
     */
    public CommitResult commit( ChangeSet changeSet, String user ) {
        // Captured once: invalidation, recomputing and the second commit all use the store the
        // first commit went through.
        Generation generation = current.get();
        CommitResult result = generation.store.commit( changeSet, user );
        // A result that did not commit is returned unchanged, and no cached snapshot is dropped.
        if( result instanceof CommitResult.Committed committed ) {
            changed( generation, changeSet );
            return recompute( generation, changeSet, committed, user );
        }
        return result;
    }

    private CommitResult recompute( Generation generation, ChangeSet changeSet,
        CommitResult.Committed committed, String user ) {
        Services services = this.services;
        if( services == null ) {
            return committed;
        }
        // Maps each updated document's id to the version its update was based on; inserts have no
        // entry and are later skipped.
        Map<String, Long> bases = new HashMap<>();
        for( ChangeSet.Operation operation : changeSet.operations() ) {
            if( operation instanceof ChangeSet.Update update ) {
                bases.put( update.base().id(), update.base().version() );
            }
        }
        ChangeSet.Builder again = ChangeSet.builder();
        for( Document saved : committed.saved() ) {
            Long base = bases.get( saved.id() );
            // Example: based on version 4 and saved as version 5 means written directly, so
            // skipped; saved as version 7 means newer versions were adopted by a merge, so
            // computed values may be stale.
            if( base == null || saved.version() <= base + 1 ) {
                continue; // stored exactly as written
            }
            // Documents whose template has no computed field need no second pass.
            if( saved.template().fields().stream().noneMatch( FieldDef::isComputed ) ) {
                continue;
            }
            try {
                // get may load and cache this tenant's snapshot; the language is fixed to "en".
                ScriptContext context = ScriptContext.of( get( saved.tenant() ), user,
                    "en", clock, services );
                Document computed = Computed.apply( saved, generation.definition.scripts(),
                    context );
                // Only documents whose values actually change are queued, so an unchanged merge
                // costs no second commit.
                if( !computed.values().equals( saved.values() ) ) {
                    again.update( saved, computed );
                }
            }
            catch( RuntimeException ex ) {
                LOG.log( System.Logger.Level.WARNING, "Cannot recompute "
                    + saved.template().name() + " " + saved.id()
                    + " after a merge", ex );
            }
        }
        ChangeSet second = again.build();
        if( second.isEmpty() ) {
            return committed;
        }
        // The second commit uses the saved documents as its bases, so a document changed again
        // meanwhile makes it fail as a whole.
        if( generation.store.commit( second, user ) instanceof CommitResult.Committed recomputed ) {
            changed( generation, second );
            Map<String, Document> byId = new HashMap<>();
            recomputed.saved().forEach( d -> byId.put( d.id(), d ) );
            // Keeps the first commit's order, replacing each entry by its recomputed version where
            // the id matches.
            List<Document> saved = committed.saved().stream()
                .map( d -> byId.getOrDefault( d.id(), d ) ).toList();
            return new CommitResult.Committed( committed.meta(), saved, committed.deleted() );
        }
        // Changed again in between: its own commit recomputes.
        LOG.log( System.Logger.Level.WARNING, "Recomputed fields after a merge not saved: "
            + "changed again meanwhile" );
        return committed;
    }

    /**
     * Handed to SourcedDocumentStore as its context factory; reads run as user "source" with the
     * tenant's current snapshot.
     */
    private ScriptContext sourceContext( String tenant ) {
        Services services = this.services;
        if( services == null ) {
            throw new IllegalStateException( "no script services to read sources with" );
        }
        return ScriptContext.of( get( tenant ), "source", "en", clock, services );
    }

    /** Install the services scripts and sources run with. */
    public void scriptServices( Services services ) {
        this.services = services;
    }

    /**
     * Only documents of configuration templates matter; a change under tenant "system" clears
     * every tenant's snapshot and ends the loop, since nothing is left to drop.
     */
    private static void changed( Generation generation, ChangeSet changeSet ) {
        for( ChangeSet.Operation operation : changeSet.operations() ) {
            if( operation.document().template().config() ) {
                String tenant = operation.document().tenant();
                if( tenant.equals( "system" ) ) {
                    generation.cache.invalidateAll();
                    return;
                }
                generation.cache.invalidate( tenant );
            }
        }
    }

    /**
     * Counts only the current generation's cache, so they start again after each replace.
     */
    public BoundedCache.Stats stats() {
        return current.get().cache.stats();
    }

    /**
     * The raw store is wrapped in a SourcedDocumentStore only if any template is a source
     * template.
     */
    private Generation generation( AppDefinition definition ) {
        DocumentStore stored = stores.apply( definition.templates() );
        DocumentStore store = definition.templates().all().stream().noneMatch( Template::isSource )
            ? stored
            : new SourcedDocumentStore(
                stored, this::sourceContext, t -> definition.scripts().source( t ) );
        // syncSchema runs before the generation is returned; if it throws, the caller never sets
        // the new generation.
        for( String statement : store.syncSchema() ) {
            LOG.log( System.Logger.Level.INFO, "Schema: {0}", statement );
        }
        for( String warning : definition.warnings() ) {
            LOG.log( System.Logger.Level.WARNING, warning );
        }
        // The configuration service reads from the unwrapped store, not through source templates.
        return new Generation( definition, store, new ConfigService( stored, definition.templates() ),
            new BoundedCache<>( maxTenants, ttl, clock ) );
    }
}
