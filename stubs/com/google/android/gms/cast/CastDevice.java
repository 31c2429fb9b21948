/*
 * Stand-in for Google Play services' CastDevice, and for the cast device itself. Discovery lists
 * the devices named by the system property cast.devices ("Living Room=Chromecast,Kitchen=
 * ChromeSpeaker": name=model, comma separated), all at this machine's loopback address. The
 * device keeps the status of its media player, and loading media really fetches the media's URL
 * over HTTP.
 */
package com.google.android.gms.cast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CastDevice {
    private static final Map<String, CastDevice> known = new HashMap<>();

    private final String name;
    private final String model;

    // The device's media player status
    public volatile boolean playing;
    public volatile boolean paused;
    public volatile long positionMs;
    public volatile double volume;
    public volatile String title;
    public volatile String contentUrl;
    public volatile String contentType;
    public volatile byte[] content;

    private CastDevice(String name, String model) {
        this.name = name;
        this.model = model;
    }

    /** The devices that cast.devices names now, the same object each time for a name and model. */
    public static synchronized List<CastDevice> discover() {
        List<CastDevice> found = new ArrayList<>();
        for (String entry : System.getProperty("cast.devices", "").split(",")) {
            String[] parts = entry.split("=", 2);
            if (parts[0].trim().isEmpty())
                continue;
            String name = parts[0].trim(), model = parts.length > 1 ? parts[1].trim() : "Chromecast";
            CastDevice device = known.get(name);
            if (device == null || !device.model.equals(model)) {
                device = new CastDevice(name, model);
                known.put(name, device);
            }
            found.add(device);
        }
        return found;
    }

    /** The friendly name. */
    public String e() {
        return name;
    }

    public InetAddress d() {
        return InetAddress.getLoopbackAddress();
    }

    /** The model name. */
    public String f() {
        return model;
    }

    /** Whether the device has a capability; the stand-in has them all. */
    public boolean a(int capability) {
        return true;
    }

    /** Fetches the media as a receiver does, then plays it from the given position. */
    void load(y media, boolean autoplay, long position) {
        contentUrl = media.url;
        title = media.metadata == null ? null : media.metadata.values.get("com.google.android.gms.cast.metadata.TITLE");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(media.url).openConnection();
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = input.read(buffer)) >= 0; )
                    body.write(buffer, 0, n);
                contentType = connection.getContentType();
                content = body.toByteArray();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        positionMs = position;
        playing = autoplay;
        paused = false;
    }
}
