package com.taltatia.aoaplayer;

/** The cast channel's listener for a controller; no channel event needs handling here. */
final class ChannelListener extends com.google.android.gms.cast.j {
    final ChromeCastController controller;

    ChannelListener(ChromeCastController controller) {
        this.controller = controller;
    }
}
