package com.ixtefen.opsysext.media;

import com.ixtefen.opsysext.IOpSysExtCallback;

/**
 * Results arrive on MediaMgr's pool threads, not the caller's thread, and each carries the request
 * id passed in.
 */
public interface IMediaMgrCallback extends IOpSysExtCallback {

    /**
     * Callback type of query images in the specified album (e.g. DCIM)
     */
    void onQueryImagesInAlbumResult(long id, String msg, int count, String[] names, long[] sizes, long[] created, long[] modified, String[] mime, String[] desc);

    /**
     * Callback type of delete images from the specified album (e.g. DCIM)
     */
    void onDeleteImagesFromAlbumResult(long id, String msg, boolean[] success);

    /**
     * Callback type of checking image is in the specified album (e.g. DCIM)
     */
    void onIsImageInAlbumResult(long id, String uri, boolean inAlbum, String msg);

    /**
     * Not called by MediaMgr, which only reports loads through the file path overload below.
     */
    void onLoadImageFromAlbumResult(long id, String uri, byte[] bytes, String msg);
    void onLoadImageFromAlbumResult(long id, String uri, String filePath, String msg);

    /**
     * On success msg is empty and uri holds the new item; on failure uri is empty and msg holds
     * the reason.
     */
    void onSaveImageToAlbumResult(long id, String uri, String msg);
}
