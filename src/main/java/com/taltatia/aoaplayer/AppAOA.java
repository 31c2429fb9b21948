package com.taltatia.aoaplayer;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.util.Log;

import com.google.android.gms.cast.CastDevice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The state shared by the player activity, the song tasks, the web view's downloads and the cast
 * controllers. Song tasks and downloads run on their own threads and read these fields directly.
 */
public final class AppAOA extends Application {
    static AppAOA instance;

    /** The root of the service registry; cast controllers and their manager register under it. */
    ServiceHandle registry;
    /** The player activity while it exists; downloads stop once it is gone. */
    volatile AOAPlayerActivity player;

    // The song list and the song being played
    volatile List<Map<String, String>> songList = Collections.emptyList();
    volatile int playingIndex;
    volatile int currentIndex;
    volatile String currentTitle = "";
    volatile SongSource currentSource;
    /** The download feeding currentSource, or null for a song from the list. */
    volatile StreamData sourceReady;
    /** True when currentSource is complete, so a failed read means end of stream. */
    volatile boolean stopping = true;
    final Map<String, CachedSongInfo> songInfoCache = new ConcurrentHashMap<>();
    final PlaybackLock playbackLock = new PlaybackLock();
    final Broadcaster broadcaster = new Broadcaster();

    // Decoding state of the current task
    volatile Thread playThread;
    volatile MediaExtractor extractor;
    volatile boolean playing;
    volatile boolean completionSuppressed;
    volatile boolean keepAlive;
    volatile boolean preloading;
    volatile boolean writerBusy;
    volatile boolean firstChunk;
    int bufferThreshold;
    volatile long positionMs;
    volatile long pendingSeekMs;
    volatile long sampleTimeUs;
    volatile long durationMs;
    volatile long startTimeMs;
    String lastPath = "";

    // Video tracks of the current song
    volatile boolean videoScanned;
    volatile boolean videoFound;
    volatile boolean hasVideo;
    volatile int videoWidth;
    volatile int videoHeight;

    // Now-playing tags, read by the screen and sent to cast devices
    volatile String nowTitle = "";
    volatile String nowArtist = "";
    volatile String nowAlbum = "";
    volatile Bitmap nowCover;

    // Cast: the connected controllers, the manager that starts them, and the transcode output
    final ItemList<CachedDownload> cachedDownloads = new ItemList<>();
    volatile CastManager videoCache;
    volatile String liveSource;
    volatile TranscodeSession transcodeSession;
    volatile String wavPath;
    volatile String pcmPath;
    final Map<String, CastDevice> foundDevices = new ConcurrentHashMap<>();

    // Outputs that this program does not hold; they stay empty or null.
    final ItemList<DownloadTask> downloads = new ItemList<>();
    final List<byte[]> audioBuffer = Collections.synchronizedList(new ArrayList<>());
    final List<byte[]> overlayBuffer = Collections.synchronizedList(new ArrayList<>());
    StreamCache cacheA;
    StreamCache cacheB;
    PcmSink sink;
    PcmSink secondarySink;

    // Web streams, written by StreamDownloader
    StationType stationType;
    volatile Thread downloadThread;
    volatile boolean downloading;
    volatile boolean downloadDone;
    volatile boolean downloadPaused;
    volatile boolean radioMode;
    volatile boolean autoNext;
    volatile String statusText = "";
    volatile String loadedTitle;
    volatile StreamFile currentFile;
    final List<String> titleHistory = Collections.synchronizedList(new ArrayList<>());
    final Map<String, String> titleUrls = new ConcurrentHashMap<>();
    final Map<String, String> urlFiles = new ConcurrentHashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registry = new ServiceHandleImpl(new ServiceRegistry(), null, "root", new PropertyStore());
    }

    /**
     * Called at the start of every song task. The previous song's transcode output is dropped, or
     * a cast device would get the old song's wav.
     */
    void reset() {
        transcodeSession = null;
        wavPath = null;
        pcmPath = null;
    }

    /** Drops the buffered output of the previous song. */
    void clearQueue() {
        audioBuffer.clear();
        overlayBuffer.clear();
    }

    /** Pushes out what the sink still holds before a new song is written to it. */
    void flush() {
        if (sink != null)
            sink.flush();
    }

    /** A new stream starts from its beginning. */
    void resetPlayer() {
        positionMs = 0;
        pendingSeekMs = 0;
    }

    /**
     * A .m3u playlist resolves to its first entry, an http URL or an existing file to itself, and
     * anything else to null.
     */
    static SongSource resolveSource(String songPath) {
        if (songPath == null)
            return null;
        if (songPath.toLowerCase().endsWith(".m3u")) {
            try (BufferedReader reader = new BufferedReader(new FileReader(songPath))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (!line.isEmpty() && !line.startsWith("#"))
                        return new SongSource(line, false);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
        if (songPath.startsWith("http") || new File(songPath).isFile())
            return new SongSource(songPath, false);
        Log.d("AppAOA", "No source for " + songPath);
        return null;
    }

    /** The extension of the current source, with its dot, or "" when it has none. */
    String getFileExtension() {
        SongSource source = currentSource;
        if (source == null)
            return "";
        String name = new File(source.path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    /** The stored settings of a cast device; "Transcoding" is 0 when unset. */
    Map<String, Integer> getDeviceSettings(String name) {
        Map<String, Integer> settings = new HashMap<>();
        settings.put("Transcoding",
                getSharedPreferences("DeviceSettings", MODE_PRIVATE).getInt(name + ".Transcoding", 0));
        return settings;
    }

    /** The model of a device that MediaServer.findDevice found. */
    String getDeviceModel(String name) {
        CastDevice device = foundDevices.get(name);
        return device == null ? "" : device.f();
    }

    /** Sends the song tasks' intents to this app's receivers. */
    final class Broadcaster {
        void send(Intent intent) {
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
    }
}
