/*
 * Sealed Parcelable base for media attachments that upload through a p_2 and return a result list.
 */
package com.zalsabex.sdk.plugin.impl.vk.share.api

import android.os.Parcelable
import l6.p_2

sealed class VKMediaAttachments : Parcelable {

  abstract fun upload(manager: p_2): List<Any>

  companion object
}
