// Stand-in for the mediation SDK that loads the adapter (no registry serves it): the members the adapter calls.
package com.supersonic.mediationsdk.logger;

public class SupersonicLoggerManager {

    private static final SupersonicLogger logger = new SupersonicLogger();

    public static SupersonicLogger getLogger() {
        return logger;
    }
}
