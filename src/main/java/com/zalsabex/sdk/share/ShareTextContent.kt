/*
 * Holds text to share: a title, a description and a tag array, each of which may be null. It is
 * parceled in a fixed order that the creator reads back in the same order.
 */
package com.zalsabex.sdk.share

import android.os.Parcel
import android.os.Parcelable

class ShareTextContent private constructor(
    private val title: String?,
    private val description: String?,
    private val tags: Array<String>?,
) : ShareContent {

    override fun describeContents() =
        0

    override fun writeToParcel(out: Parcel, flags: Int) {
        with(out) {
            writeString(title)
            writeString(description)
            // writeStringArray accepts null and createStringArray returns null for it, so null
            // tags survive the round trip.
            writeStringArray(tags)
        }
    }

    class ShareTextContentCreator : Parcelable.Creator<ShareTextContent> {
        override fun createFromParcel(parcel: Parcel) =
            with(parcel) {
                ShareTextContent(
                    title = readString(),
                    description = readString(),
                    tags = createStringArray(),
                )
            }

        override fun newArray(size: Int) =
            arrayOfNulls<ShareTextContent>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ShareTextContent> = ShareTextContentCreator()
    }

    /**
     * Defaults are empty strings and an empty array rather than null.
     */
    class Builder {
        private var title = ""
        private var description = ""
        private var tags = arrayOf<String>()
    }
}
