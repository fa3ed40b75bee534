/*
 * Declares the callback that turns one bridge command string into a CommandResult.
 */
package com.ixdenor.analytics.mobile;

public interface CommandHandler {

    public CommandResult handleCommand(String command);
}
