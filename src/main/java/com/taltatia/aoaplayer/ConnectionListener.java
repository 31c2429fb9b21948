package com.taltatia.aoaplayer;

import android.os.Bundle;

/** The client's connection callbacks: a connected client launches the receiver. */
final class ConnectionListener implements com.google.android.gms.common.api.o {
    private final ChromeCastController controller;

    ConnectionListener(ChromeCastController controller) {
        this.controller = controller;
    }

    @Override
    public void a(Bundle hint) {
        controller.connectionHelper.launch();
    }
}
