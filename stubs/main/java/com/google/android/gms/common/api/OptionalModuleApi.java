/*
 * Stand-in for Play services' OptionalModuleApi: an API whose code comes in an optional module.
 */
package com.google.android.gms.common.api;

public interface OptionalModuleApi {
}
