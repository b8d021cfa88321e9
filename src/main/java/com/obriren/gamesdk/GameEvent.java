/*
 * Immutable event record serialized by Gson under the keys type, ts and data; the constructor's
 * time argument becomes ts.
 */
package com.obriren.gamesdk;

import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GameEvent implements Serializable{

    @SerializedName("type")
    private final String type;

    @SerializedName("ts")
    private final long timestamp;

    @SerializedName("data")
    private final Parcelable data;


    public GameEvent( String type, long time, Parcelable data) {
        this.type = type;
        this.timestamp = time;
        this.data = data;
    }
}
