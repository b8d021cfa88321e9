/*
 * A social-media profile read by Gson from JSON keys such as platform_uid and is_valid. Every
 * constructor parameter has a default, so Kotlin also emits a no-argument constructor, and fields
 * missing from the JSON keep those defaults. The class is Parcelable: writeToParcel and
 * CREATOR.createFromParcel have to keep the same field order. equals and hashCode both cover all
 * eight fields.
 */
package com.zalsabex.sdk.sns.networking.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class SocialMediaProfileResponse(
    @SerializedName("name")
    val name: String = "",

    @SerializedName("platform_uid")
    val platformUID: String = "",

    @SerializedName("platform")
    val platform: Int = 0,

    @SerializedName("icon")
    val icon: String = "",

    @SerializedName("web_url")
    val webUrl: String = "",

    @SerializedName("android_url")
    val androidUrl: String = "",

    @SerializedName("update_time")
    val updateTime: Long = 0,

    @SerializedName("is_valid")
    val isTokenValid: Boolean = false
) : Parcelable {

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeString(name)
            writeString(platformUID)
            writeInt(platform)
            writeString(icon)
            writeString(webUrl)
            writeString(androidUrl)
            writeLong(updateTime)
            // The Boolean travels as an int. createFromParcel turns any non-zero value back into
            // true, so 1 and 0 round-trip exactly.
            writeInt(if (isTokenValid) 1 else 0)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SocialMediaProfileResponse) return false

        if (name != other.name) return false
        if (platformUID != other.platformUID) return false
        if (platform != other.platform) return false
        if (icon != other.icon) return false
        if (webUrl != other.webUrl) return false
        if (androidUrl != other.androidUrl) return false
        if (updateTime != other.updateTime) return false
        if (isTokenValid != other.isTokenValid) return false

        return true
    }

    override fun hashCode(): Int {
        // Each field is folded in with the usual multiplier of 31. The Int platform is added
        // directly and the Long goes through hashCode, so equal objects under equals always hash
        // alike.
        var result = name.hashCode()
        result = 31 * result + platformUID.hashCode()
        result = 31 * result + platform
        result = 31 * result + icon.hashCode()
        result = 31 * result + webUrl.hashCode()
        result = 31 * result + androidUrl.hashCode()
        result = 31 * result + updateTime.hashCode()
        result = 31 * result + (if (isTokenValid) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "SocialMediaProfileResponse(name=$name, platformUID=$platformUID, platform=$platform, icon=$icon, webUrl=$webUrl, androidUrl=$androidUrl, updateTime=$updateTime, isTokenValid=$isTokenValid)"
    }

    /**
     * Naming the companion CREATOR makes Kotlin emit a static CREATOR field on the class, which is
     * where Android's Parcelable lookup expects the creator.
     */
    companion object CREATOR : Parcelable.Creator<SocialMediaProfileResponse> {
        override fun createFromParcel(parcel: Parcel): SocialMediaProfileResponse {
            // Reads run in the exact order writeToParcel wrote: string, string, int, three
            // strings, long, int. The string fields are non-null, so the !! assertions hold for
            // parcels this class wrote.
            return SocialMediaProfileResponse(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readLong(),
                parcel.readInt() != 0
            )
        }

        /**
         * The array starts with every slot null, which is why the element type is nullable.
         */
        override fun newArray(size: Int): Array<SocialMediaProfileResponse?> {
            return arrayOfNulls(size)
        }
    }
}
