package com.taltatia.aoaplayer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Serves one MediaStream with its mime type. The stream may still grow, so no length is sent and
 * the end of the response is the end of the connection.
 */
final class MediaHandler {
    final MediaServer server;
    private final MediaStream stream;
    private final String mimeType;

    MediaHandler(MediaServer server, MediaStream stream, String mimeType) {
        this.server = server;
        this.stream = stream;
        this.mimeType = mimeType;
    }

    void handle(OutputStream out) throws IOException {
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + mimeType + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        byte[] buffer = new byte[8192];
        for (int n; (n = stream.read(buffer)) >= 0; )
            out.write(buffer, 0, n);
        out.flush();
    }
}
