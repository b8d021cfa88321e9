/*
 * Uploads video files given as Uris and returns one attachment id string per video, shaped
 * "video<ownerId>_<videoId>". For each video, upload first sends a "video.save" request to get an
 * upload URL. It then posts the file there, and the reply to the upload itself carries the ids, so
 * there is no separate save step. The parser classes turn JSON replies into holder types and
 * rethrow JSONException as h_2. Parceling writes a count followed by each Uri, and Creator
 * rebuilds the vararg array in the same order.
 */
package com.zalsabex.sdk.plugin.impl.vk.share.api

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import java.util.concurrent.TimeUnit
import l6.o_2
import l6.p_2
import l6.v_2
import l6.x_2
import o6.h_2
import org.json.JSONException
import org.json.JSONObject

/**
 * A helper class which allows uploading videos from mobile app to social network
 */
class VKVideoAttachments(
        vararg videoUris: Uri
) : VKMediaAttachments() {

    private val videoUris: Array<out Uri>

    init {
        this.videoUris = videoUris
    }

    /**
     * Each call makes a new "video.save" request. UploadServerParser reads "upload_url" from the
     * "response" object.
     */
    private fun getUploadServer(manager: p_2): UploadServer {
        val request = x_2.a_2()
                .v("video.save")
                .z(manager.h().u())
                .e()
        return manager.f(request, UploadServerParser()) as UploadServer
    }

    private fun uploadVideo(videoUri: Uri, uploadServer: UploadServer, manager: p_2): String {
        val request = v_2.a_2()
                .k(uploadServer.uploadUrl)
                .a("video_file", videoUri, "video.mp4")
                .j(TimeUnit.MINUTES.toMillis(5))
                .i(3)
                .b()
        val uploadedVideo = manager.e(request, null, UploadedVideoParser()) as UploadedVideo
        return uploadedVideo.attachmentId
    }

    /**
     * A new upload server is requested inside the loop, so two videos cause four requests: server,
     * file, server, file. Results keep the order of the input. An empty input returns an empty
     * list without any request.
     */
    override fun upload(manager: p_2): List<Any> {
        val result = ArrayList<String>(videoUris.size)
        for (videoUri in videoUris) {
            result.add(uploadVideo(videoUri, getUploadServer(manager), manager))
        }
        return result
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(videoUris.size)
        for (videoUri in videoUris) {
            dest.writeParcelable(videoUri, flags)
        }
    }

    class Creator : Parcelable.Creator<VKVideoAttachments> {
        override fun createFromParcel(parcel: Parcel): VKVideoAttachments {
            val length = parcel.readInt()
            // The read order must mirror writeToParcel: the count first, then each Uri.
            val images = Array(length) {
                parcel.readParcelable<Uri>(VKVideoAttachments::class.java.classLoader)
            }
            // The spread operator passes the rebuilt array as the constructor's vararg.
            return VKVideoAttachments(*images)
        }

        override fun newArray(size: Int): Array<VKVideoAttachments?> {
            return arrayOfNulls(size)
        }
    }


    private class UploadedVideo(val videoId: Long, val ownerId: Long) {
        /**
         * For example, ownerId 123 and videoId 456 give "video123_456".
         */
        val attachmentId: String = "video" + ownerId + "_" + videoId
    }

    private class UploadServerParser : o_2<UploadServer> {
        override fun a(responseJson: JSONObject): UploadServer {
            try {
                val uploadUrl = responseJson.getJSONObject("response").getString("upload_url")
                return UploadServer(uploadUrl)
            } catch (e: JSONException) {
                throw h_2(e)
            }
        }
    }

    private class UploadServer(val uploadUrl: String)

    private class UploadedVideoParser : o_2<UploadedVideo> {
        override fun a(responseJson: JSONObject): UploadedVideo {
            try {

                // Reads "video_id" and "owner_id" as top-level keys of the upload reply, with no
                // "response" wrapper.
                val videoId = responseJson.getLong("video_id")
                val ownerId = responseJson.getLong("owner_id")
                return UploadedVideo(videoId, ownerId)
            } catch (e: JSONException) {
                throw h_2(e)
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VKVideoAttachments> = Creator()
    }

}
