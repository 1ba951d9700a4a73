/*
 * Carries a scripted action's result: a change set that is always present, plus an optional
 * message, download and page. The shorter constructors and factory methods fill the missing parts
 * with empty Optionals or an empty change set. Every component is required to be non-null, so
 * absence is expressed only through Optional.empty().
 */
package com.cyteto.bsm2.script;

import com.cyteto.bsm2.document.ChangeSet;

import java.util.Objects;
import java.util.Optional;

/**
 * What a scripted action returns: the changes to write back, optionally a message for the
 * operator, optionally a file for a download, optionally an HTML page to show.
 */
public record ActionResult( ChangeSet changes, Optional<String> message, Optional<Download> download,
        Optional<Page> page ) {

    /**
     * A file for the operator to download; name, content type and text content are all required.
     */
    public record Download( String name, String contentType, String content ) {
        public Download {
            Objects.requireNonNull( name, "name" );
            Objects.requireNonNull( contentType, "contentType" );
            Objects.requireNonNull( content, "content" );
        }
    }

    /**
     * An HTML page the action has composed itself.
     */
    public record Page( String title, String text ) {
        public Page {
            Objects.requireNonNull( title, "title" );
            Objects.requireNonNull( text, "text" );
        }
    }

    /**
     * Null components are rejected; a result without changes must pass an empty ChangeSet.
     */
    public ActionResult {
        Objects.requireNonNull( changes, "changes" );
        Objects.requireNonNull( message, "message" );
        Objects.requireNonNull( download, "download" );
        Objects.requireNonNull( page, "page" );
    }

    public ActionResult( ChangeSet changes, Optional<String> message, Optional<Download> download ) {
        this( changes, message, download, Optional.empty() );
    }

    public ActionResult( ChangeSet changes, Optional<String> message ) {
        this( changes, message, Optional.empty() );
    }

    public static ActionResult of( ChangeSet changes ) {
        return new ActionResult( changes, Optional.empty() );
    }

    public static ActionResult of( ChangeSet changes, String message ) {
        return new ActionResult( changes, Optional.of( message ) );
    }

    /**
     * An empty change set means nothing is written back; only the message is shown.
     */
    public static ActionResult message( String message ) {
        return new ActionResult( ChangeSet.builder().build(), Optional.of( message ) );
    }

    /**
     * Page-only result: no changes and no message.
     */
    public static ActionResult page( String title, String text ) {
        return new ActionResult( ChangeSet.builder().build(), Optional.empty(), Optional.empty(),
                Optional.of( new Page( title, text ) ) );
    }

    /**
     * Carries both the file and a message, with no changes.
     */
    public static ActionResult download( Download download, String message ) {
        return new ActionResult( ChangeSet.builder().build(), Optional.of( message ), Optional.of( download ) );
    }

}
