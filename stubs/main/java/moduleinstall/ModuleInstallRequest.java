/*
 * Stand-in for Play services' ModuleInstallRequest (its package as QRCodeMgr_MLKit imports it): a
 * request to install the modules of the APIs added.
 */
package moduleinstall;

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
