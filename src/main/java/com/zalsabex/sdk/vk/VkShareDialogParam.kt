/*
 * Carries the text, optional link and optional image URI for a VK share post and can travel
 * between components as a Parcelable. fromItem builds an instance from a ShareItem, exporting the
 * item's image first when it has one. share hands executeShare to n_2.j inside a Callable.
 * executeShare turns the fields into a VKShareCommand carrying a VK ID token and returns the Int
 * from i_2.j.
 */
package com.zalsabex.sdk.vk

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.zalsabex.sdk.plugin.impl.vk.share.api.VKPhotoAttachments
import com.zalsabex.sdk.plugin.impl.vk.share.api.VKShareCommand
import com.vk.id.vksdksupport.withVKIDToken
import f2.n_2
import imageexport.ShareImageExporter
import java.util.concurrent.Callable
import l6.i_2

class VkShareDialogParam(
    val text: String,
    val link: String?,
    val imageUri: Uri?,
    private val videoUri: Uri?, // not used when sharing
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order text, link, imageUri, videoUri must match the reads in
     * CREATOR.createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(text)
        parcel.writeString(link)
        parcel.writeParcelable(imageUri, flags)
        parcel.writeParcelable(videoUri, flags)
    }

    /**
     * executeShare runs inside a Callable passed to n_2.j, and its Int reaches callers through the
     * returned n_2.
     */
    fun share(): n_2<Int> {
        return n_2.j(Callable {
            executeShare(this)
        })
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VkShareDialogParam) return false

        if (text != other.text) return false
        if (link != other.link) return false
        if (imageUri != other.imageUri) return false
        if (videoUri != other.videoUri) return false

        return true
    }

    override fun hashCode(): Int {
        var result = text.hashCode()
        // Null fields count as 0, so two instances with the same text and every nullable field
        // null get the same hash.
        result = 31 * result + (link?.hashCode() ?: 0)
        result = 31 * result + (imageUri?.hashCode() ?: 0)
        result = 31 * result + (videoUri?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "VkShareDialogParam(text=$text, link=$link, imageUri=$imageUri, videoUri=$videoUri)"
    }

    companion object Factory {
        @JvmField
        val CREATOR: Parcelable.Creator<VkShareDialogParam> = object : Parcelable.Creator<VkShareDialogParam> {
            // Only text is asserted non-null, because link and both URIs may be written as null.
            // This class's loader is passed so the Uri parcelables can be resolved.
            override fun createFromParcel(parcel: Parcel): VkShareDialogParam {
                return VkShareDialogParam(
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.readParcelable(VkShareDialogParam::class.java.classLoader),
                    parcel.readParcelable(VkShareDialogParam::class.java.classLoader)
                )
            }

            override fun newArray(size: Int): Array<VkShareDialogParam?> {
                return arrayOfNulls(size)
            }
        }

        private fun executeShare(param: VkShareDialogParam): Int {
            // An attachment is built only when imageUri is present. Otherwise VKShareCommand
            // receives null for it.
            val imgAttachments = if (param.imageUri != null) VKPhotoAttachments(param.imageUri) else null
            // The video is not attached
            val request = VKShareCommand(param.text, imgAttachments, param.link)
            return i_2.j(request.withVKIDToken())
        }

        fun fromItem(item: ShareItem): n_2<VkShareDialogParam> {
            val imageContent = item.imageContent
            // With no image content no export task exists, so listOfNotNull hands n_2.s an empty
            // list.
            val imageTask = if (imageContent != null) {
                ShareImageExporter.export(imageContent, "vk_share_image")
            } else {
                null
            }
            return n_2.s(listOfNotNull(imageTask)).u {
                // message and link are copied from the item, and the video URI is always null
                // here.
                VkShareDialogParam(item.message, item.link, imageTask?.q(), null)
            }
        }
    }
}
