/*
 * Stand-in for Play services' ModuleInstallClient. The optional modules that this app asks for (the
 * barcode decoder, ZXing) ship inside the app, so every API is installed already: availability
 * answers true, and an install request completes with nothing left to download.
 */
package com.google.android.gms.common.moduleinstall;

import com.google.android.gms.common.api.OptionalModuleApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class ModuleInstallClient {
    ModuleInstallClient() {}

    public Task<ModuleAvailabilityResponse> areModulesAvailable(OptionalModuleApi... apis) {
        TaskCompletionSource<ModuleAvailabilityResponse> source = new TaskCompletionSource<>();
        source.setResult(new ModuleAvailabilityResponse(true));
        return source.getTask();
    }

    public Task<ModuleInstallResponse> installModules(ModuleInstallRequest request) {
        TaskCompletionSource<ModuleInstallResponse> source = new TaskCompletionSource<>();
        source.setResult(new ModuleInstallResponse());
        return source.getTask();
    }
}
