package com.taltatia.aoaplayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;

import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Sets up Robolectric's decoder for the files a test makes, and waits for the app's threads. */
final class TestMedia {
    /** The key of every file a StreamDownloader writes, whose names are random. */
    static final String DOWNLOAD = "download";

    /** The app opens files by descriptor; Robolectric's extractor then knows them by path. */
    static void install() {
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            String path = pathOf(fd);
            return new File(path).getName().startsWith("tmp_online_content_") ? DOWNLOAD : path;
        });
    }

    private static String pathOf(FileDescriptor fd) {
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field.getInt(fd))).toString();
        } catch (ReflectiveOperationException | IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Writes a file and gives the extractor one track for it, holding these samples. */
    static File song(File file, byte[] samples, MediaFormat... tracks) throws IOException {
        Files.write(file.toPath(), samples);
        for (MediaFormat track : tracks)
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getCanonicalPath()), track, samples);
        return file;
    }

    static MediaFormat audio(int sampleRate, int channels) {
        return MediaFormat.createAudioFormat("audio/mpeg", sampleRate, channels);
    }

    /** 16-bit samples counting up from 1, so any reordering or loss shows. */
    static byte[] pcm(int bytes) {
        byte[] data = new byte[bytes];
        for (int i = 0; i < bytes / 2; i++) {
            data[i * 2] = (byte) (i + 1);
            data[i * 2 + 1] = (byte) ((i + 1) >> 8);
        }
        return data;
    }

    /** The app's broadcasts so far: a copy, since song tasks add to the list from their threads. */
    static List<Intent> broadcasts(Application app) {
        return new ArrayList<>(shadowOf(app).getBroadcastIntents());
    }

    /** Runs the main looper, where broadcasts and UI tasks arrive, until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the song tasks still running and runs what they posted, so that none of it reaches
     * the next test, whose application is another.
     */
    static void awaitSongTasks() throws InterruptedException {
        boolean waited = true;
        for (int pass = 0; waited && pass < 10; pass++) {
            waited = false;
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                if (Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().equals(SongPlayerTask.class.getName()))) {
                    thread.getKey().join(30000);
                    waited = true;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
