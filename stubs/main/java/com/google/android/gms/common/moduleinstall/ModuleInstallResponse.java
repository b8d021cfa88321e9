/*
 * Stand-in for Play services' ModuleInstallResponse: an install request's outcome, here always done.
 */
package com.google.android.gms.common.moduleinstall;

public class ModuleInstallResponse {
    ModuleInstallResponse() {}
}
