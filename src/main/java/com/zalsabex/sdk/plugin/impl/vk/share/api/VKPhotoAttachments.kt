/*
 * Uploads an array of image Uris as wall photos and returns one attachment id string per image,
 * shaped "photo<ownerId>_<id>". upload asks for an upload server once. Then, for each image, it
 * posts the file to that server's URL and reads back the server, photo and hash values. It passes
 * those to "photos.saveWallPhoto", and the id comes from that reply. The private parser classes
 * turn each JSON reply into a small holder type and rethrow any JSONException as h_2. For
 * parceling, the images are written as a count followed by each Uri, and Creator reads them back
 * in that same order.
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
 * A helper class which allows uploading photos from mobile app to social network
 */
class VKPhotoAttachments(
        images: Array<Uri>
) : VKMediaAttachments() {

    private val images: Array<Uri>

    init {
        this.images = images
    }

    /**
     * Asks "photos.getWallUploadServer" for an upload address; UploadServerParser pulls
     * "upload_url" out of the "response" object.
     */
    private fun getUploadServer(manager: p_2): UploadServer {
        val request = x_2.a_2()
                .v("photos.getWallUploadServer")
                .z(manager.h().u())
                .e()
        return manager.f(request, UploadServerParser()) as UploadServer
    }

    /**
     * Works in two steps: it sends the file, then sends a save request. Only the save reply holds
     * the ids that make up the attachment string.
     */
    private fun uploadPhoto(imageUrl: Uri, uploadServer: UploadServer, manager: p_2): String {
        // The value passed to j is five minutes in milliseconds, which is 300000.
        val request = v_2.a_2()
                .k(uploadServer.uploadUrl)
                .a("photo", imageUrl, "image.jpg")
                .j(TimeUnit.MINUTES.toMillis(5))
                .i(3)
                .b()
        val uploadedPhoto = manager.e(request, null, UploadedPhotoParser()) as UploadedPhoto
        // The server, photo and hash values must be passed on exactly as the upload reply gave
        // them, so the save call can match the earlier upload.
        val setPhotoRequest = x_2.a_2()
                .v("photos.saveWallPhoto")
                .b("server", uploadedPhoto.server)
                .c("photo", uploadedPhoto.photo)
                .c("hash", uploadedPhoto.hash)
                .z(manager.h().u())
                .e()
        val savedPhoto = manager.f(setPhotoRequest, SavedPhotoParser()) as SavedPhoto
        return savedPhoto.attachmentId
    }

    /**
     * Every image reuses the single server fetched here, and the results keep the order of images.
     * With an empty array, only the server request is made and an empty list comes back. A failure
     * on any image throws out of the loop, so ids gathered before it are not returned.
     */
    override fun upload(manager: p_2): List<Any> {
        val uploadServer = getUploadServer(manager)
        val result = ArrayList<String>(images.size)
        for (image in images) result.add(uploadPhoto(image, uploadServer, manager))
        return result
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(images.size)
        for (aImage in images) {
            dest.writeParcelable(aImage, flags)
        }
    }

    class Creator : Parcelable.Creator<VKPhotoAttachments> {
        override fun createFromParcel(parcel: Parcel): VKPhotoAttachments {
            // Must read the count first and then that many Uris, matching the write order in
            // writeToParcel.
            val length = parcel.readInt()
            val images = Array(length) {
                parcel.readParcelable<Uri>(VKPhotoAttachments::class.java.classLoader)
            }
            return VKPhotoAttachments(images)
        }

        override fun newArray(size: Int): Array<VKPhotoAttachments?> {
            return arrayOfNulls(size)
        }
    }


    private class UploadedPhoto(val server: Int, val photo: String, val hash: String)

    private class SavedPhoto(val id: Int, val ownerId: Int) {
        /**
         * For example, ownerId -5 and id 42 give "photo-5_42".
         */
        val attachmentId: String = "photo" + ownerId + "_" + id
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

    private class UploadedPhotoParser : o_2<UploadedPhoto> {
        override fun a(responseJson: JSONObject): UploadedPhoto {
            try {
                val rootResponse = responseJson.optString("root_response")
                // optString yields "" when "root_response" is absent, and then the top-level
                // object is read directly. Otherwise that string is parsed as a nested JSON object
                // that holds the fields.
                val uploadedPhotoJson = if (rootResponse.isNotEmpty()) JSONObject(rootResponse) else responseJson

                val server = uploadedPhotoJson.getInt("server")
                val photo = uploadedPhotoJson.getString("photo")
                val hash = uploadedPhotoJson.getString("hash")
                return UploadedPhoto(server, photo, hash)
            } catch (e: JSONException) {
                throw h_2(e)
            }
        }
    }

    private class SavedPhotoParser : o_2<SavedPhoto> {
        override fun a(responseJson: JSONObject): SavedPhoto {
            try {
                // Reads only the first element of the "response" array. If the array is empty, a
                // JSONException is raised, which is rethrown as h_2.
                val photoInfo = responseJson
                        .getJSONArray("response")
                        .getJSONObject(0)
                val id = photoInfo.getInt("id")
                val ownerId = photoInfo.getInt("owner_id")
                return SavedPhoto(id, ownerId)
            } catch (e: JSONException) {
                throw h_2(e)
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VKPhotoAttachments> = Creator()
    }

}
