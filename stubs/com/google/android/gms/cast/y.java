/* Stand-in for Google Play services' MediaInfo: what a cast device is asked to load. */
package com.google.android.gms.cast;

public final class y {
    final String url;
    final String contentType;
    final int streamType;
    final aa metadata;

    y(String url, String contentType, int streamType, aa metadata) {
        this.url = url;
        this.contentType = contentType;
        this.streamType = streamType;
        this.metadata = metadata;
    }
}
