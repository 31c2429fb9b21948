/*
 * Stand-in for Google Play services' Cast: a is the API handed to the client builder, b the calls
 * on a connected client.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.m;

import java.util.UUID;

public final class a_2 {
    public static final Object a = new Object();
    public static final a_2 b = new a_2();

    /** Sets the device volume, 0 to 1. */
    public void a(m client, double volume) {
        client.device().volume = volume;
    }

    /** Launches the media receiver on the device; returns the new session's id. */
    public String b(m client) {
        client.device();
        return UUID.randomUUID().toString();
    }
}
