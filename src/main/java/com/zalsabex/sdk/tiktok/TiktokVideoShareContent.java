/*
 * Share content holding a list of videos for TikTok, which has content when the list is non-empty.
 * VideoShareContentBuilder collects the videos from file paths. It skips empty paths and stops
 * accepting them after twelve, wrapping each accepted path in a ShareVideoContent. The constructor
 * wraps the list read-only. Parceling writes it as a typed list that the Parcel constructor reads
 * back with ShareVideoContent.CREATOR.
 */
package com.zalsabex.sdk.tiktok;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ixtefen.android.share.model.ShareContent;
import com.ixtefen.android.share.model.ShareVideoContent;

import j$.util.DesugarCollections;

import java.util.ArrayList;
import java.util.List;

/**
 * Immutable model of TiktokVideoShareContent
 */
public class TiktokVideoShareContent implements ShareContent {

    private final List videos;

    public static final Parcelable.Creator<TiktokVideoShareContent> CREATOR = new Parcelable.Creator<TiktokVideoShareContent>() {
        public TiktokVideoShareContent createFromParcel(Parcel in) {
            return new TiktokVideoShareContent(in);
        }

        public TiktokVideoShareContent[] newArray(int size) {
            return new TiktokVideoShareContent[size];
        }
    };

    /**
     * No size limit is applied here; only the builder enforces the cap of twelve.
     */
    public TiktokVideoShareContent(List<ShareVideoContent> videos) {
        this.videos = DesugarCollections.unmodifiableList(videos);
    }

    @Override
    public boolean hasContent() {
        return !videos.isEmpty();
    }

    public List getVideos() {
        return videos;
    }

    public static final class VideoShareContentBuilder {

        /**
         * The initial capacity of 12 matches the cap checked in canAddVideo.
         */
        List videos = new ArrayList(12);

        /**
         * For example, after twelve accepted paths the size is 12 and canAddVideo is false, so a
         * thirteenth path is silently dropped. A null or empty path is dropped the same way. The
         * builder is returned either way so calls can be chained.
         */
        public VideoShareContentBuilder addVideo(String filepath) {
            if (!TextUtils.isEmpty(filepath) && canAddVideo()) {
                ShareVideoContent.ShareVideoContentBuilder videoContentBuilder = new ShareVideoContent.ShareVideoContentBuilder();
                videoContentBuilder.setFilePath(filepath);
                videos.add(videoContentBuilder.build());
            }
            return this;
        }

        /**
         * Passes a copy of the builder's list to the constructor, which wraps it read-only.
         */
        public TiktokVideoShareContent build() {
            return new TiktokVideoShareContent(new ArrayList(videos));
        }

        public boolean canAddVideo() {
            return videos.size() < 12;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedList writes the count followed by each element, which is the layout the Parcel
        // constructor reads back.
        dest.writeTypedList(videos);
    }

    public TiktokVideoShareContent(Parcel in) {
        videos = new ArrayList();
        in.readTypedList(videos, ShareVideoContent.CREATOR);
    }
}
