/* Stand-in for Google Play services' Cast options and their builder: which device to reach. */
package com.google.android.gms.cast;

public final class i {
    public final CastDevice device;
    final j listener;

    public i(CastDevice device, j listener) {
        this.device = device;
        this.listener = listener;
    }

    public i a() {
        return this;
    }
}
