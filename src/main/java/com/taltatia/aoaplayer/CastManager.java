package com.taltatia.aoaplayer;

import java.io.File;
import java.io.IOException;

/**
 * Shared by all cast controllers: owns the MediaServer they serve from, keeps the connected ones
 * in the app's cachedDownloads, and is the app's videoCache that starts and stops playback on
 * them.
 */
final class CastManager implements ServiceObject {
    private final AppAOA app = AppAOA.instance;
    private final MediaServer mediaServer;
    private ServiceHandle handle;

    CastManager() throws IOException {
        mediaServer = new MediaServer(app);
        app.videoCache = this;
    }

    @Override
    public void bind(ServiceHandle handle) {
        this.handle = handle;
    }

    @Override
    public ServiceHandle getHandle() {
        return handle;
    }

    MediaServer getMediaServer() {
        return mediaServer;
    }

    void addController(CachedDownload controller) {
        app.cachedDownloads.add(controller);
    }

    void removeController(CachedDownload controller) {
        app.cachedDownloads.remove(controller);
    }

    /**
     * Plays path on every controller from the given fraction of the song. A live path is a file
     * that a download still writes, whose final length is the download's.
     */
    void start(String path, double fraction, boolean live) {
        app.liveSource = live ? path : null;
        mediaServer.contentLength = live ? app.currentFile.totalLength : new File(path).length();
        long position = (long) (fraction * app.durationMs);
        for (CachedDownload controller : app.cachedDownloads.getAll())
            controller.play(path, position);
    }

    void stop() {
        for (CachedDownload controller : app.cachedDownloads.getAll())
            controller.stop();
    }
}
