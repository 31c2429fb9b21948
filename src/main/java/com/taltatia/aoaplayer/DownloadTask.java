package com.taltatia.aoaplayer;

import java.io.IOException;

/** A download of another output; this program holds none. */
interface DownloadTask {
    boolean isActive();

    String getKey();

    void cancel() throws IOException;
}
