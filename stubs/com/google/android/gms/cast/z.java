/* Stand-in for Google Play services' MediaInfo.Builder. */
package com.google.android.gms.cast;

/**
 * Builds media info with no checks, unlike MediaInfo.Builder, which rejects empty content IDs.
 */
public final class z {
    private final String url;
    private String contentType;
    private int streamType;
    private aa metadata;

    public z(String url) {
        this.url = url;
    }

    public z a(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public z a(int streamType) {
        this.streamType = streamType;
        return this;
    }

    public z a(aa metadata) {
        this.metadata = metadata;
        return this;
    }

    public y a() {
        return new y(url, contentType, streamType, metadata);
    }
}
