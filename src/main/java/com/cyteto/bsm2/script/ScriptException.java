/*
 * Wraps what a script threw and keeps the script's name.
 */
package com.cyteto.bsm2.script;

/**
 * Raised when a script throws. The message always names the script.
 */
public class ScriptException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String script;

    public ScriptException(String script, Throwable cause) {
        // For example, script Backup failing with an IOException gives Script Backup failed:
        // java.io.IOException: followed by its message.
        super("Script " + script + " failed: " + cause, cause);
        this.script = script;
    }

    public String script() {
        return script;
    }
}
