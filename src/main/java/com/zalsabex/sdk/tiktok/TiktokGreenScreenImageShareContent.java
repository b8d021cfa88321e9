/*
 * Parcelable share content that wraps a single image for a green-screen TikTok share. It has
 * content only when the wrapped image is non-null. Writing to a parcel delegates entirely to the
 * image's own writeToParcel. CREATOR rebuilds the object through the Parcel constructor, which
 * reads the data back with ShareImageContent.CREATOR, so the two sides must stay in step.
 */
package com.zalsabex.sdk.tiktok;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixtefen.android.share.model.ShareContent;
import com.ixtefen.android.share.model.ShareImageContent;

public class TiktokGreenScreenImageShareContent implements ShareContent {

    private final ShareImageContent imageContent;

    public static final Parcelable.Creator<TiktokGreenScreenImageShareContent> CREATOR = new Parcelable.Creator<TiktokGreenScreenImageShareContent>() {
        public TiktokGreenScreenImageShareContent createFromParcel(Parcel in) {
            return new TiktokGreenScreenImageShareContent(in);
        }

        public TiktokGreenScreenImageShareContent[] newArray(int size) {
            return new TiktokGreenScreenImageShareContent[size];
        }
    };

    public TiktokGreenScreenImageShareContent(ShareImageContent imageContent) {
        this.imageContent = imageContent;
    }

    @Override
    public boolean hasContent() {
        return (imageContent != null);
    }

    public ShareImageContent getImageContent() {
        return imageContent;
    }

    public static final class GreenScreenImageShareContentBuilder {
        private ShareImageContent imageContent = null;


    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // imageContent is dereferenced here, so only instances for which hasContent is true can be
        // written.
        imageContent.writeToParcel(dest, flags);
    }

    public TiktokGreenScreenImageShareContent(Parcel in) {
        // Reads exactly what writeToParcel wrote: one ShareImageContent with no extra header.
        imageContent = ShareImageContent.CREATOR.createFromParcel(in);
    }
}
