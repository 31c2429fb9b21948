package com.taltatia.aoaplayer;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * A file served to a cast device. A file that a transcode or a download still writes is served as
 * it grows, until its writer ends.
 */
final class MediaStream {
    final String path;
    private final AppAOA app;
    private final FileInputStream input;
    private volatile boolean closed;

    MediaStream(AppAOA app, String path) throws IOException {
        this.app = app;
        this.path = path;
        this.input = new FileInputStream(path);
    }

    int read(byte[] buffer) throws IOException {
        while (!closed) {
            // asked before reading, so bytes written just before the writer ends are not lost
            boolean growing = isGrowing();
            int n = input.read(buffer);
            if (n >= 0 || !growing)
                return n;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return -1;
            }
        }
        return -1;
    }

    private boolean isGrowing() {
        TranscodeSession session = app.transcodeSession;
        StreamFile download = app.currentFile;
        return session != null && session.writes(path)
                || app.downloading && download != null && download.path.equals(path);
    }

    void close() throws IOException {
        closed = true;
        input.close();
    }
}
