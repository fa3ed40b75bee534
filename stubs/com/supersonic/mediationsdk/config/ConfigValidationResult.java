// Stand-in for the mediation SDK that loads the adapter (no registry serves it): the members the adapter calls.
package com.supersonic.mediationsdk.config;

import com.supersonic.mediationsdk.logger.SupersonicError;

public class ConfigValidationResult {

    private SupersonicError error;

    public boolean isValid() {
        return error == null;
    }

    public void setInvalid(SupersonicError error) {
        this.error = error;
    }

    public SupersonicError getSupersonicError() {
        return error;
    }
}
