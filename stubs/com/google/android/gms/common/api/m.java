/* Stand-in for Google Play services' GoogleApiClient, here bound to one stand-in cast device. */
package com.google.android.gms.common.api;

import com.google.android.gms.cast.CastDevice;

public final class m {
    private final CastDevice device;
    private final o callbacks;
    private final p failureListener;
    private volatile boolean connected;

    m(CastDevice device, o callbacks, p failureListener) {
        this.device = device;
        this.callbacks = callbacks;
        this.failureListener = failureListener;
    }

    /** Connects, and calls back once connected, or with an error when the device has gone. */
    public void e() {
        if (CastDevice.discover().contains(device)) {
            connected = true;
            callbacks.a(null);
        } else {
            failureListener.a(7);
        }
    }

    /** Disconnects. */
    public void g() {
        connected = false;
    }

    /** Whether connected. */
    public boolean i() {
        return connected;
    }

    /** The connected device; requests fail without a connection. */
    public CastDevice device() {
        if (!connected)
            throw new IllegalStateException("not connected");
        return device;
    }
}
