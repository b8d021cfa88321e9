/*
 * Stand-in for Play services' ModuleInstallRequest: a request to install the modules of the
 * APIs added.
 */
package com.google.android.gms.common.moduleinstall;

import com.google.android.gms.common.api.OptionalModuleApi;

public class ModuleInstallRequest {
    private ModuleInstallRequest() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder addApi(OptionalModuleApi api) {
            return this;
        }

        public ModuleInstallRequest build() {
            return new ModuleInstallRequest();
        }
    }
}
