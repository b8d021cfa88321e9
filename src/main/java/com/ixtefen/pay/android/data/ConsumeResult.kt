/*
 * Holds the outcome of consuming one Purchase: the purchase itself, an optional CommitResp and an
 * int reason for skipping. The reason must be one of the companion's constants, and DEFAULT (-1)
 * means no skip reason was given. Skipped results are built through createSkipped, which leaves
 * commitResp null.
 */
package com.ixtefen.pay.android.data

import androidx.annotation.IntDef
import com.android.billingclient.api.Purchase
import com.zalsabex.sdk.networking.model.CommitResp

class ConsumeResult @JvmOverloads constructor(
    @JvmField val purchase: Purchase,
    @JvmField val commitResp: CommitResp?,
    @SkippedReason @JvmField val skippedReason: Int = ConsumeResult.DEFAULT
) {

    /**
     * Lint uses these constants to flag other int values at compile time. With SOURCE retention
     * nothing checks the value at runtime.
     */
    @IntDef(DEFAULT, DUPLICATE, PENDING_INTERVAL, NOT_LOGIN, GENERATE_ACCOUNT_ID_FAILED,
            PURCHASE_ACCOUNT_ID_NOT_FOUND, OBFUSCATED_ACCOUNT_ID_NOT_FOUND, OBFUSCATED_PROFILE_ID_NOT_FOUND, NO_LATEST_USER_INFO_FOUND,
            LATEST_USER_INFO_NOT_MATCH, OBFUSCATED_ACCOUNT_ID_NOT_MATCH)
    @Retention(AnnotationRetention.SOURCE)
    @Target(AnnotationTarget.FIELD, AnnotationTarget.VALUE_PARAMETER)
    annotation class SkippedReason()

    companion object {
        const val DEFAULT = -1

        const val DUPLICATE = 1

        const val PENDING_INTERVAL = 2

        const val NOT_LOGIN = 3

        const val GENERATE_ACCOUNT_ID_FAILED = 4

        const val PURCHASE_ACCOUNT_ID_NOT_FOUND = 5

        const val OBFUSCATED_ACCOUNT_ID_NOT_FOUND = 6

        const val OBFUSCATED_PROFILE_ID_NOT_FOUND = 7

        const val NO_LATEST_USER_INFO_FOUND = 8
        const val LATEST_USER_INFO_NOT_MATCH = 9
        const val OBFUSCATED_ACCOUNT_ID_NOT_MATCH = 10

        /**
         * Always sets commitResp to null, so a skipped result carries only the purchase and the
         * reason.
         */
        @JvmStatic
        fun createSkipped(purchase: Purchase, @SkippedReason skippedReason: Int): ConsumeResult {
            return ConsumeResult(
                purchase = purchase,
                commitResp = null,
                skippedReason = skippedReason
            )
        }
    }


}
