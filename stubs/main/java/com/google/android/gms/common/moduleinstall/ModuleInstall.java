/*
 * Stand-in for Play services' ModuleInstall: hands out the module-install client.
 */
package com.google.android.gms.common.moduleinstall;

import android.content.Context;

public class ModuleInstall {
    private ModuleInstall() {}

    public static ModuleInstallClient getClient(Context context) {
        return new ModuleInstallClient();
    }
}
