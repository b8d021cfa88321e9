/*
 * Immutable image share payload of a caption and a count, passed between components as a Parcel.
 * writeToParcel writes caption then count. The Parcel constructor, reached through CREATOR, must
 * read them in that same order or the fields come back swapped or corrupt. The builder only sets
 * the caption, so content built through it carries count 0.
 */
package com.ixtefen.android.share.model;

import android.os.Parcel;
import android.text.TextUtils;

public class ShareImageContent implements ShareContent {
    private final String caption;
    private final int count;

    public ShareImageContent(String caption, int count) {
        this.caption = caption;
        this.count = count;
    }

    public String getCaption() {
        return caption;
    }

    public int getCount() {
        return count;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.caption);
        dest.writeInt(this.count);
    }

    @Override
    public boolean hasContent() {
        // Any non-zero count counts as content, a negative one included. A null or empty caption
        // with count 0 gives false.
        return !TextUtils.isEmpty(caption)
                || count != 0;
    }

    protected ShareImageContent(Parcel in) {
        this.caption = in.readString();
        this.count = in.readInt();
    }

    public static final Creator<ShareImageContent> CREATOR = new Creator<ShareImageContent>() {
        @Override
        public ShareImageContent createFromParcel(Parcel source) {
            return new ShareImageContent(source);
        }

        @Override
        public ShareImageContent[] newArray(int size) {
            return new ShareImageContent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public static final class ImageContentBuilder {
        private String caption;
        private int count = 0;

        public ShareImageContent build() {
            return new ShareImageContent(caption, count);
        }

        /**
         * The builder returns itself so calls can be chained before build().
         */
        public ImageContentBuilder setCaption(String caption) {
            this.caption = caption;
            return this;
        }
    }
}
