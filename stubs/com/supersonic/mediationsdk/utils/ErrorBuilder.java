// Stand-in for the mediation SDK that loads the adapter (no registry serves it): the members the adapter calls.
package com.supersonic.mediationsdk.utils;

import com.supersonic.mediationsdk.logger.SupersonicError;

public class ErrorBuilder {

    public static final int ERROR_CODE_INVALID_KEY_VALUE = 505;
    public static final int ERROR_CODE_LOAD_FAILED = 510;

    public static SupersonicError buildInvalidKeyValueError(String key, String provider, String message) {
        return new SupersonicError(ERROR_CODE_INVALID_KEY_VALUE, "Mediation - " + key + " value is not valid for " + provider
                + (message == null ? "" : " - " + message));
    }

    public static SupersonicError buildLoadFailedError(String adUnit) {
        return new SupersonicError(ERROR_CODE_LOAD_FAILED, adUnit + " - load failed");
    }
}
