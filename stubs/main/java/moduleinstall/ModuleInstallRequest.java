/*
 * Stand-in for Play services' ModuleInstallRequest (its package as QRCodeMgr_MLKit imports it): the
 * APIs whose modules to install.
 */
package moduleinstall;

import java.util.ArrayList;
import java.util.List;

public class ModuleInstallRequest {
    final List<OptionalModuleApi> apis;

    private ModuleInstallRequest(List<OptionalModuleApi> apis) {
        this.apis = apis;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final List<OptionalModuleApi> apis = new ArrayList<>();

        public Builder addApi(OptionalModuleApi api) {
            apis.add(api);
            return this;
        }

        public ModuleInstallRequest build() {
            return new ModuleInstallRequest(apis);
        }
    }
}
