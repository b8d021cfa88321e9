/*
 * Share content holding a list of images for TikTok, which has content when the list is non-empty.
 * The constructor wraps the list read-only, so getImages callers cannot change it. Parceling
 * writes the list as a typed list, and the Parcel constructor reads it back with
 * ShareImageContent.CREATOR, so element type and order match on both sides.
 */
package com.zalsabex.sdk.tiktok;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixtefen.android.share.model.ShareContent;
import com.ixtefen.android.share.model.ShareImageContent;

import java.util.Collections;

import java.util.ArrayList;
import java.util.List;

/**
 * Immutable model of Tiktok Image Share Content
 */
public class TiktokImageShareContent implements ShareContent {
    private final List images;

    public static final Parcelable.Creator<TiktokImageShareContent> CREATOR = new Parcelable.Creator<TiktokImageShareContent>() {
        public TiktokImageShareContent createFromParcel(Parcel in) {
            return new TiktokImageShareContent(in);
        }

        public TiktokImageShareContent[] newArray(int size) {
            return new TiktokImageShareContent[size];
        }
    };

    /**
     * images must be non-null, since it is wrapped and later queried with isEmpty.
     */
    private TiktokImageShareContent(List<ShareImageContent> images) {
        this.images = Collections.unmodifiableList(images);
    }

    @Override
    public boolean hasContent() {
        return !images.isEmpty();
    }

    public List getImages() {
        return images;
    }

    public static final class ImageShareContentBuilder {
        List images = new ArrayList();

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedList writes the element count followed by each element through its own
        // writeToParcel, which is the layout readTypedList below expects.
        dest.writeTypedList(images);
    }

    public TiktokImageShareContent(Parcel in) {
        images = new ArrayList();
        in.readTypedList(images, ShareImageContent.CREATOR);
    }
}
