package com.taltatia.aoaplayer;

import android.util.Log;

/** Told when the client could not connect; the controller then stays unconnected. */
final class ResultListener implements com.google.android.gms.common.api.p {
    private final ChromeCastController controller;

    ResultListener(ChromeCastController controller) {
        this.controller = controller;
    }

    @Override
    public void a(int errorCode) {
        controller.statusText = "Connection failed";
        Log.d("ChromeController", "connection failed, error " + errorCode + ", devname = "
                + controller.getDeviceName());
    }
}
