/*
 * Bundles what a scripted action receives: the script context, an optional target document,
 * optional inputs and a Saver. The Saver lets an action store change sets before it finishes; by
 * default it refuses. document() unwraps the target for actions that require one.
 */
package com.cyteto.bsm2.script;

import com.cyteto.bsm2.document.ChangeSet;
import com.cyteto.bsm2.document.Document;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Everything a scripted action sees: the script context, the target document of the action
 * (if it runs on one), the inputs document (if any) and the saver for intermediate states.
 */
public record ActionContext( ScriptContext script, Optional<Document> target,
                             Optional<Document> inputs, Saver saver ) {

    /**
     * Saves a change set right away, for actions that may store intermediate states.
     */
    @FunctionalInterface
    public interface Saver {
        List<Document> save( ChangeSet changes );
    }

    /**
     * Default saver: any save attempt throws, so an action not allowed to store intermediate
     * states fails at once instead of writing silently.
     */
    public static final Saver NO_SAVES = changes -> {
        throw new IllegalStateException( "This action cannot save intermediate states here" );
    };

    /**
     * Uses NO_SAVES, so save() throws for contexts built this way.
     */
    public ActionContext( ScriptContext script, Optional<Document> target, Optional<Document> inputs ) {
        this( script, target, inputs, NO_SAVES );
    }

    /**
     * Every component is required; an absent target or inputs must be passed as Optional.empty().
     */
    public ActionContext {
        Objects.requireNonNull( script, "script" );
        Objects.requireNonNull( target, "target" );
        Objects.requireNonNull( inputs, "inputs" );
        Objects.requireNonNull( saver, "saver" );
    }

    /**
     * Throws IllegalStateException when the action runs without a target document.
     */
    public Document document() {
        return target.orElseThrow( () -> new IllegalStateException( "This action has no target document" ) );
    }

    /**
     * Stores the changes (if the action allows that). Returns the saved documents.
     */
    public List<Document> save( ChangeSet changes ) {
        // Delegates to the saver; with NO_SAVES this throws IllegalStateException.
        return saver.save( changes );
    }

}
