package com.taltatia.aoaplayer;

import java.io.InputStream;

/** What one download delivers. The activity keeps the newest, which playFile hands on. */
final class StreamData {
    volatile String mimeType;
    volatile String contentEncoding;
    volatile InputStream input;
    volatile boolean ready;

    StreamData(WebViewActivity activity) {
        activity.streamData = this;
    }
}
