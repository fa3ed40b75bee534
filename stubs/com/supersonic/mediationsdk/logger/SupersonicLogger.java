// Stand-in for the mediation SDK that loads the adapter (no registry serves it): the members the adapter calls.
package com.supersonic.mediationsdk.logger;

/**
 * Prints each message with its tag and level.
 */
public class SupersonicLogger {

    public enum SupersonicTag {
        ADAPTER_API,
        INTERNAL
    }

    public void log(SupersonicTag tag, String message, int level) {
        System.out.println("[" + tag + "/" + level + "] " + message);
    }
}
