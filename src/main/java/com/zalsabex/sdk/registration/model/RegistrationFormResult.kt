/*
 * Carries the registration form's requirements: username and phone flags plus an age range taken
 * from a RegistrationFormResponse, and password, captcha and terms flags supplied by the caller.
 * writeToParcel and the creator work as a pair, and the creator must read the fields in exactly
 * the order they are written.
 */
package com.zalsabex.sdk.registration.model

import android.os.Parcel
import android.os.Parcelable
import registration.RegistrationFormResponse

class RegistrationFormResult internal constructor(
    val usernameRequired: Boolean,
    val minAge: Int,
    val maxAge: Int,
    val phoneRequired: Boolean,
    val passwordRequired: Boolean,
    val captchaRequired: Boolean,
    val termsRequired: Boolean,
) : Parcelable {
    /**
     * Reads only four values from the response; the remaining three flags must be passed in.
     */
    internal constructor(
        response: RegistrationFormResponse,
        passwordRequired: Boolean,
        captchaRequired: Boolean,
        termsRequired: Boolean,
    ) : this(
        response.usernameRequired(),
        response.minAge(),
        response.maxAge(),
        response.phoneRequired(),
        passwordRequired,
        captchaRequired,
        termsRequired,
    )

    override fun describeContents() = 0

    /**
     * Booleans go out as ints, 1 for true and 0 for false, so a new field must be added at the
     * same position here and in createFromParcel.
     */
    override fun writeToParcel(out: Parcel, flags: Int) = with(out) {
        writeInt(if (usernameRequired) 1 else 0)
        writeInt(minAge)
        writeInt(maxAge)
        writeInt(if (phoneRequired) 1 else 0)
        writeInt(if (passwordRequired) 1 else 0)
        writeInt(if (captchaRequired) 1 else 0)
        writeInt(if (termsRequired) 1 else 0)
    }

    class RegistrationFormResultCreator : Parcelable.Creator<RegistrationFormResult> {
        override fun createFromParcel(parcel: Parcel) = with(parcel) {
            // Any nonzero int reads back as true, so the written 1 and 0 round-trip to true and
            // false.
            RegistrationFormResult(
                usernameRequired = readInt() != 0,
                minAge = readInt(),
                maxAge = readInt(),
                phoneRequired = readInt() != 0,
                passwordRequired = readInt() != 0,
                captchaRequired = readInt() != 0,
                termsRequired = readInt() != 0,
            )
        }

        override fun newArray(size: Int) = arrayOfNulls<RegistrationFormResult>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RegistrationFormResult> =
            RegistrationFormResultCreator()
    }
}
