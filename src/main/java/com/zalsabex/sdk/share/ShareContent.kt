/*
 * Common type for share payloads; every implementation must be Parcelable.
 */
package com.zalsabex.sdk.share

import android.os.Parcelable

interface ShareContent : Parcelable
