package com.taltatia.aoaplayer;

/**
 * Once a controller's client is connected, launches the media receiver on the device and opens
 * the media channel. disconnect clears active, so a launch that ends after it is dropped.
 */
final class ConnectionHelper {
    private final ChromeCastController controller;
    volatile boolean active;

    ConnectionHelper(ChromeCastController controller) {
        this.controller = controller;
    }

    void launch() {
        active = true;
        String sessionId = com.google.android.gms.cast.a_2.b.b(controller.apiClient);
        if (active) {
            controller.castChannel = new com.google.android.gms.cast.ah();
            controller.setSessionId(sessionId);
            controller.connected = true;
        }
    }
}
