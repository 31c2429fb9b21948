/* Stand-in for Google Play services' WebImage: an image URL in media metadata. */
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage {
    final Uri url;

    public WebImage(Uri url) {
        this.url = url;
    }
}
