/*
 * Packages each media command of a ChromeCastController as a Runnable that runs on a thread of its
 * own. run hands the subclass the controller's current castChannel and apiClient, and each
 * subclass here makes one call on that channel.
 */
package com.taltatia.aoaplayer;

import android.util.Log;

import com.google.android.gms.cast.ah;
import com.google.android.gms.common.api.m;

/**
 * A media request that a controller sends on the cast channel from a thread of its own. A
 * disconnect may come first, and then the request fails and is only logged.
 */
abstract class CastRequest implements Runnable {
    final ChromeCastController controller;

    CastRequest(ChromeCastController controller) {
        this.controller = controller;
    }

    abstract void send(ah channel, m client);

    /**
     * Final, so every subclass's send goes through this catch; exceptions other than these two
     * still leave run.
     */
    @Override
    public final void run() {
        try {
            // Channel and client are read when the task runs, not when it is built, so a request
            // started before ConnectionHelper sets castChannel meets null and lands in the catch
            // below.
            send(controller.castChannel, controller.apiClient);
        } catch (IllegalStateException | NullPointerException e) {
            Log.d("ChromeController", getClass().getSimpleName() + " failed, devname = "
                    + controller.getDeviceName(), e);
        }
    }
}

final class PlayTask extends CastRequest {
    private final String path;
    private final long startPosition;
    private final com.google.android.gms.cast.y mediaInfo;

    PlayTask(ChromeCastController controller, String path, long startPosition,
             com.google.android.gms.cast.y mediaInfo) {
        super(controller);
        this.path = path;
        this.startPosition = startPosition;
        this.mediaInfo = mediaInfo;
    }

    @Override
    void send(ah channel, m client) {
        channel.a(client, mediaInfo, true, startPosition);
        // Set only after the channel call returns without throwing, so statusText names the last
        // path that was sent.
        controller.statusText = path;
    }
}

final class PauseTask extends CastRequest {
    PauseTask(ChromeCastController controller) {
        super(controller);
    }

    @Override
    void send(ah channel, m client) {
        channel.a(client);
    }
}

final class SeekTask extends CastRequest {
    private final long position;

    SeekTask(ChromeCastController controller, long position) {
        super(controller);
        this.position = position;
    }

    @Override
    void send(ah channel, m client) {
        channel.a(client, position);
    }
}

final class StopTask extends CastRequest {
    StopTask(ChromeCastController controller) {
        super(controller);
    }

    @Override
    void send(ah channel, m client) {
        channel.b(client);
    }
}
