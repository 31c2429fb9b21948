/* Stand-in for Google Play services' MediaMetadata. */
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores metadata strings and images, accepting any key, unlike MediaMetadata.putString, which
 * rejects mistyped keys.
 */
public final class aa {
    final int mediaType;
    final Map<String, String> values = new HashMap<>();
    final List<WebImage> images = new ArrayList<>();

    public aa(int mediaType) {
        this.mediaType = mediaType;
    }

    public void a(String key, String value) {
        values.put(key, value);
    }

    public void a(WebImage image) {
        images.add(image);
    }
}
