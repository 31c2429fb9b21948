package com.taltatia.aoaplayer;

/** The file a download writes; totalLength is -1 when the server sends no length. */
final class StreamFile {
    final String path;
    final long totalLength;
    final String mimeType;

    StreamFile(String path, long totalLength, String mimeType) {
        this.path = path;
        this.totalLength = totalLength;
        this.mimeType = mimeType;
    }
}
