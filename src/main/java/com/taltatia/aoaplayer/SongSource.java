package com.taltatia.aoaplayer;

/**
 * Where a song's bytes come from. live marks a file that a download is still writing.
 */
final class SongSource {
    final String path;
    final boolean live;

    SongSource(String path, boolean live) {
        this.path = path;
        this.live = live;
    }
}
