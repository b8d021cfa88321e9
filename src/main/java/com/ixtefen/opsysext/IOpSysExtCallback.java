/*
 * Common supertype of the media and wallpaper callback interfaces; declares no methods.
 */
package com.ixtefen.opsysext;

public interface IOpSysExtCallback {
}
