/*
 * Receives each wallpaper request's outcome by its id; an empty message signals success.
 */
package com.ixtefen.opsysext.media;

import com.ixtefen.opsysext.IOpSysExtCallback;

public interface IWallpaperMgrCallback extends IOpSysExtCallback {
    void onSetWallpaper(long id, String resource, String msg);
}
