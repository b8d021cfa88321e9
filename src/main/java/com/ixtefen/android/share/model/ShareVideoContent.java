/*
 * Immutable video share payload of a caption and a duration. Because the value constructor is
 * private, instances come only from VideoContentBuilder or from a Parcel. Fields are written
 * caption then duration, and the Parcel constructor must read them in that order.
 */
package com.ixtefen.android.share.model;

import android.os.Parcel;
import android.text.TextUtils;

public class ShareVideoContent implements ShareContent {
    private final String caption;
    private final int duration;

    public String getCaption() {
        return caption;
    }

    public int getDuration() {
        return duration;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.caption);
        dest.writeInt(this.duration);
    }

    @Override
    public boolean hasContent() {
        // Only a positive duration counts as content. A null or empty caption with a duration of 0
        // or -5 reports no content.
        return !TextUtils.isEmpty(caption)
                || duration > 0;
    }

    private ShareVideoContent(String caption, int duration) {
        this.caption = caption;
        this.duration = duration;
    }

    protected ShareVideoContent(Parcel in) {
        this.caption = in.readString();
        this.duration = in.readInt();
    }

    public static final Creator<ShareVideoContent> CREATOR = new Creator<ShareVideoContent>() {
        @Override
        public ShareVideoContent createFromParcel(Parcel source) {
            return new ShareVideoContent(source);
        }

        @Override
        public ShareVideoContent[] newArray(int size) {
            return new ShareVideoContent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public final static class VideoContentBuilder {
        private String caption;
        /**
         * No setter exists for duration, so build() always passes 0 and hasContent then depends on
         * the caption alone.
         */
        private int duration = 0;

        public ShareVideoContent build() {
            return new ShareVideoContent(caption, duration);
        }

        public VideoContentBuilder setCaption(String caption) {
            this.caption = caption;
            return this;
        }
    }
}
