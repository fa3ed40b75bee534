/*
 * Immutable holder for one command's answer script.
 */
package com.ixdenor.analytics.mobile;

/**
 * A script to run in the page in answer to a command; empty when there is nothing to run.
 */
public class CommandResult {

    private final String script;

    public CommandResult(String script) {
        this.script = script;
    }

    public static CommandResult empty() {
        return new CommandResult(null);
    }

    public boolean isEmpty() {
        // Both a null script, as empty() gives, and a zero-length one count as empty; getScript
        // still returns null for the former.
        return script == null || script.length() == 0;
    }

    public String getScript() {
        return script;
    }
}
