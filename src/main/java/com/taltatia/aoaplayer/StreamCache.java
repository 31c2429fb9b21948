package com.taltatia.aoaplayer;

/** A cache that buffers a song for another output; this program holds none. */
interface StreamCache {
    void start(String path, long positionMs);

    void stop();
}
