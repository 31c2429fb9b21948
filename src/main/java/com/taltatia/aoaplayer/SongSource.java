package com.taltatia.aoaplayer;

/**
 * Where a song's bytes come from. flag marks a live source: a file that a download is still
 * writing.
 */
final class SongSource {
    final String path;
    final boolean flag;

    SongSource(String path, boolean flag) {
        this.path = path;
        this.flag = flag;
    }
}
