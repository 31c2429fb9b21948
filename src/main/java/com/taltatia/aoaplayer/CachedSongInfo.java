/*
 * Holds one song's duration in milliseconds, cached by title in getInfoCol.
 */
package com.taltatia.aoaplayer;

final class CachedSongInfo {
    final long duration;

    CachedSongInfo(long duration) {
        this.duration = duration;
    }
}
