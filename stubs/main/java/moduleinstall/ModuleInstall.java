/*
 * Stand-in for Play services' ModuleInstall (its package as QRCodeMgr_MLKit imports it): hands out
 * the module-install client.
 */
package moduleinstall;

import android.content.Context;

public class ModuleInstall {
    private ModuleInstall() {}

    public static ModuleInstallClient getClient(Context context) {
        return new ModuleInstallClient();
    }
}
