/*
 * Parcelable share content that can report whether it holds anything to share.
 */
package com.ixtefen.android.share.model;

import android.os.Parcelable;

public interface ShareContent extends Parcelable {

    boolean hasContent();
}
