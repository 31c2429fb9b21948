/*
 * Stand-in for Google Play services' RemoteMediaPlayer: the media channel to the connected
 * device's player.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.m;

public final class ah {
    /** Loads media. */
    public void a(m client, y media, boolean autoplay, long position) {
        client.device().load(media, autoplay, position);
    }

    /** Pauses. */
    public void a(m client) {
        client.device().paused = true;
    }

    /** Seeks. */
    public void a(m client, long position) {
        client.device().positionMs = position;
    }

    /** Stops. */
    public void b(m client) {
        CastDevice device = client.device();
        device.playing = false;
        device.paused = false;
    }
}
