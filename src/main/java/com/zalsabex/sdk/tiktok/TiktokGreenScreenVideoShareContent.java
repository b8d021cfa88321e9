/*
 * Parcelable share content that wraps a single video for a green-screen TikTok share. It has
 * content only when the wrapped video is non-null. Writing to a parcel delegates entirely to the
 * video's own writeToParcel. CREATOR rebuilds the object through the Parcel constructor, which
 * reads the data back with ShareVideoContent.CREATOR, so the two sides must stay in step.
 */
package com.zalsabex.sdk.tiktok;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixtefen.android.share.model.ShareContent;
import com.ixtefen.android.share.model.ShareVideoContent;

public class TiktokGreenScreenVideoShareContent implements ShareContent {

    private final ShareVideoContent videoContent;

    public static final Parcelable.Creator<TiktokGreenScreenVideoShareContent> CREATOR = new Parcelable.Creator<TiktokGreenScreenVideoShareContent>() {
        public TiktokGreenScreenVideoShareContent createFromParcel(Parcel in) {
            return new TiktokGreenScreenVideoShareContent(in);
        }

        public TiktokGreenScreenVideoShareContent[] newArray(int size) {
            return new TiktokGreenScreenVideoShareContent[size];
        }
    };

    public TiktokGreenScreenVideoShareContent(ShareVideoContent videoContent) {
        this.videoContent = videoContent;
    }

    @Override
    public boolean hasContent() {
        return (videoContent != null);
    }

    public ShareVideoContent getVideoContent() {
        return videoContent;
    }

    public static final class GreenScreenVideoShareContentBuilder {
        private ShareVideoContent videoContent = null;


    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // videoContent is dereferenced here, so only instances for which hasContent is true can be
        // written.
        videoContent.writeToParcel(dest, flags);
    }

    public TiktokGreenScreenVideoShareContent(Parcel in) {
        // Reads exactly what writeToParcel wrote: one ShareVideoContent with no extra header.
        videoContent = ShareVideoContent.CREATOR.createFromParcel(in);
    }
}
