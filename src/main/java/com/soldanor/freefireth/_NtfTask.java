/*
 * One scheduled local notification, as FFLocalNotification stores it (Gson, by field name) and
 * hands it to FFBroadcastReceiver on the alarm's intent (Parcelable).
 */
package com.soldanor.freefireth;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The public fields are what Gson reads and writes by name, so renaming one stops tasks that were
 * stored earlier from loading that value.
 */
public class _NtfTask implements Parcelable {
    public int notify_type;
    public String guid;
    public int notification_id;
    public String channel_id;

    public String title;
    public String content;

    public long time_ms;
    public int repeat_interval_ms;
    public int repeat_times;

    public String uri;

    public _NtfTask() {}

    /**
     * Reads the fields in exactly the order writeToParcel writes them; adding or moving a field
     * must change both methods alike, or every later value is read from the wrong place.
     */
    protected _NtfTask(Parcel in) {
        notify_type = in.readInt();
        guid = in.readString();
        notification_id = in.readInt();
        channel_id = in.readString();
        title = in.readString();
        content = in.readString();
        // time_ms is the only long and is read with readLong, matching writeLong; the two repeat
        // fields are ints.
        time_ms = in.readLong();
        repeat_interval_ms = in.readInt();
        repeat_times = in.readInt();
        uri = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(notify_type);
        dest.writeString(guid);
        dest.writeInt(notification_id);
        dest.writeString(channel_id);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeLong(time_ms);
        dest.writeInt(repeat_interval_ms);
        dest.writeInt(repeat_times);
        dest.writeString(uri);
    }

    @Override
    public int describeContents() {
        // 0, since the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Parcelable requires a static field named CREATOR; getParcelable in FFBroadcastReceiver
     * builds the task through it once the bundle's class loader is set.
     */
    public static final Creator<_NtfTask> CREATOR = new Creator<_NtfTask>() {
        @Override
        public _NtfTask createFromParcel(Parcel in) {
            return new _NtfTask(in);
        }

        @Override
        public _NtfTask[] newArray(int size) {
            // Returns an array of nulls of the requested size for reading task arrays from a
            // parcel.
            return new _NtfTask[size];
        }
    };
}
