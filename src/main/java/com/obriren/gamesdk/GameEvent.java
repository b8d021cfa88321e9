package com.obriren.gamesdk;

import android.os.Parcelable;

import j.d.d.y.c;

import java.io.Serializable;

/**
 * Serialized event with keys type, ts and data; data must be serializable by the JSON library.
 */
public class GameEvent implements Serializable{

    @c("type")
    private final String type;

    @c("ts")
    private final long timestamp;

    @c("data")
    private final Parcelable data;


    public GameEvent( String type, long time, Parcelable data) {
        this.type = type;
        this.timestamp = time;
        this.data = data;
    }
}
