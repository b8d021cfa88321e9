/*
 * Stand-in for Play services' ModuleAvailabilityResponse: whether the asked-for modules are installed.
 */
package com.google.android.gms.common.moduleinstall;

public class ModuleAvailabilityResponse {
    private final boolean available;

    ModuleAvailabilityResponse(boolean available) {
        this.available = available;
    }

    public boolean areModulesAvailable() {
        return available;
    }
}
