/*
 * Robolectric tests of local playback. A listener records what each AudioTrack receives and in
 * which format, and sent reads back the broadcasts the player emits, so a test can follow which
 * songs started and completed. They cover playing down the list until a playlist resolves to
 * nothing, the lock a failed task leaves alone, a song waiting on a growing download, seeking from
 * the seek bar, and the pure helpers for channel conversion, resampling and source resolution.
 */
package com.taltatia.aoaplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /** What each song's AudioTrack was given, in the order the tracks were written. */
    private final Map<AudioTrack, ByteArrayOutputStream> written = new LinkedHashMap<>();
    /**
     * One entry per write, in write order, guarded together with written.
     */
    private final List<AudioFormat> formats = new ArrayList<>();
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        // Writes come from song threads, so both collections are changed and read only under this
        // lock.
        synchronized (written) {
            written.computeIfAbsent(track, t -> new ByteArrayOutputStream()).write(data, 0, data.length);
            formats.add(format);
        }
    };
    private AppAOA app;
    private File music;

    @Before
    public void setUp() {
        app = (AppAOA) RuntimeEnvironment.getApplication();
        music = app.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        TestMedia.install();
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    @After
    public void tearDown() throws InterruptedException {
        // Waits for song tasks before removing the listener, so no write is lost or leaks into the
        // next test.
        TestMedia.awaitSongTasks();
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    private List<Integer> sent(String action) {
        List<Integer> indexes = new ArrayList<>();
        // Indexes in broadcast order; a broadcast without completedSongIndex yields -1.
        for (Intent intent : TestMedia.broadcasts(app))
            if (action.equals(intent.getAction()))
                indexes.add(intent.getIntExtra("completedSongIndex", -1));
        return indexes;
    }

    @Test
    public void tappedSongPlaysThenTheNextUntilOneResolvesToNothing() throws Exception {
        byte[] stereo = TestMedia.pcm(4096);
        // Song a is 4096 bytes of 44100 Hz stereo, b is 2048 bytes of 22050 Hz mono; c.m3u holds
        // only a comment and d.m3u points to a file never written.
        TestMedia.song(new File(music, "a.mp3"), stereo, TestMedia.audio(44100, 2));
        TestMedia.song(new File(music, "b.mp3"), TestMedia.pcm(2048), TestMedia.audio(22050, 1));
        Files.write(new File(music, "c.m3u").toPath(), "# nothing\n".getBytes());
        Files.write(new File(music, "d.m3u").toPath(), new File(music, "gone.mp3").getPath().getBytes());
        AOAPlayerActivity activity = Robolectric.buildActivity(AOAPlayerActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.song_list);
        // One list entry per file, playlists included.
        assertEquals(4, list.getCount());

        list.performItemClick(null, 0, 0);
        TestMedia.await(() -> sent("onPlaySongStarted").size() == 1);
        // The title view shows the file name without its extension.
        assertEquals("a", activity.titleView.getText().toString());
        TestMedia.await(() -> sent("onPlaySongCompletion").size() == 2);
        // Playback stops at c, index 2, because its playlist resolves to no source, and the play
        // thread is cleared.
        TestMedia.await(() -> app.currentIndex == 2 && app.playThread == null);

        assertEquals(List.of(0, 1), sent("onPlaySongStarted"));
        assertEquals(List.of(0, 1), sent("onPlaySongCompletion"));
        synchronized (written) {
            // One AudioTrack per song.
            assertEquals(2, written.size());
            Iterator<ByteArrayOutputStream> songs = written.values().iterator();
            byte[] a = songs.next().toByteArray(), b = songs.next().toByteArray();
            assertTrue(a.length > 0 && b.length > 0);
            // The first song's samples pass through unchanged; the output may be shorter than the
            // input but matches its prefix.
            assertArrayEquals(Arrays.copyOf(stereo, a.length), a);
            // the mono 22050 Hz ramp 1, 2, 3... comes out stereo at twice the rate: 1, 1, 2, 2...
            ShortBuffer frames = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            for (int k = 0; k < b.length / 4; k++) {
                // Four bytes per output frame, left sample then right; frames k = 0 and 1 both
                // hold 1, frames 2 and 3 hold 2.
                assertEquals(k / 2 + 1, frames.get(k * 2));
                assertEquals(k / 2 + 1, frames.get(k * 2 + 1));
            }
            // Every write, from either song, was at 44100 Hz stereo.
            for (AudioFormat format : formats) {
                assertEquals(44100, format.getSampleRate());
                assertEquals(2, format.getChannelCount());
            }
        }
        assertFalse(app.playing);
        // After the last song the player has stopped and dropped its extractor.
        assertNull(app.extractor);

        // a playlist whose entry is missing can't be read, and the toast names it; that task never
        // took the lock, so a song still holding it keeps it
        app.playbackLock.acquire();
        list.performItemClick(null, 3, 0);
        TestMedia.await(() -> app.currentIndex == 3 && app.playThread == null);
        assertEquals(activity.getString(R.string.io_error, "d"), ShadowToast.getTextOfLatestToast());
        // acquire waits in 100 ms steps while the owning thread is alive; the test thread owns the
        // lock, so this thread must still be waiting after 500 ms.
        Thread next = new Thread(app.playbackLock::acquire);
        next.start();
        next.join(500);
        assertTrue(next.isAlive());
        // Only the owning thread can free the lock, which lets the waiting thread take it.
        app.playbackLock.release();
        next.join();
    }

    @Test
    public void aSongThatRunsDryWhileADownloadMayStillGrowItEndsOnceTheDownloadDoes() throws Exception {
        TestMedia.song(new File(music, "a.mp3"), TestMedia.pcm(4096), TestMedia.audio(44100, 2));
        AOAPlayerActivity activity = Robolectric.buildActivity(AOAPlayerActivity.class).setup().get();
        // Built without setup, so onCreate never runs and no download starts; state is assigned by
        // hand.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class).get();
        web.state = app;
        ((ListView) activity.findViewById(R.id.song_list)).performItemClick(null, 0, 0);
        // Marks the source as growing, so the song's failed reads wait rather than end it.
        web.prepareDownload();
        // each failed read waits 2 s; by now there have been more than the codec has input buffers
        Thread.sleep(22000);
        // After 22 s, room for eleven 2 s waits, no completion was sent.
        assertTrue(sent("onPlaySongCompletion").isEmpty());
        // Marks the source complete, so the next failed read ends the song.
        web.onDownloadFinished();
        TestMedia.await(() -> sent("onPlaySongCompletion").size() == 1);
    }

    @Test
    public void releasingTheSeekBarStartsTheSongAgainThere() throws Exception {
        File song = TestMedia.song(new File(music, "a.mp3"), TestMedia.pcm(4096), TestMedia.audio(44100, 2));
        // Duration 180000 ms and the artist come from the metadata shadow; no album is set.
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "180000");
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Someone");
        AOAPlayerActivity activity = Robolectric.buildActivity(AOAPlayerActivity.class).setup().get();
        ((ListView) activity.findViewById(R.id.song_list)).performItemClick(null, 0, 0);
        TestMedia.await(() -> sent("onPlaySongCompletion").size() == 1);
        // the song's duration was read on its first play and is what the seek bar spans
        assertEquals(180000, app.songInfoCache.get("a").duration);
        // The seek bar's maximum is the duration in milliseconds.
        assertEquals(180000, activity.seekBar.getMax());

        activity.seekBar.setProgress(90000);
        // Releasing the bar stores the position as pendingSeekMs and starts a new task for the
        // same song.
        shadowOf(activity.seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(activity.seekBar);
        assertEquals(90000, app.pendingSeekMs);
        TestMedia.await(() -> sent("onPlaySongStarted").size() == 2);
        // the new task starts from the chosen position, which is where casting starts too
        assertEquals(90000, app.positionMs);
        assertEquals(List.of(0, 0), sent("onPlaySongStarted"));
        TestMedia.await(() -> sent("onPlaySongCompletion").size() == 2);
        // The pending seek is cleared once the replay has used it.
        assertEquals(0, app.pendingSeekMs);
        // the replay reads the tags again, though the cache knows the song
        assertEquals("Someone ", activity.infoView.getText().toString());
    }

    @Test
    public void convertChannelsMakesStereoInPlace() {
        // The first four bytes hold two mono samples, 1 and 2; the other four are room for the
        // stereo result.
        byte[] mono = {1, 0, 2, 0, 0, 0, 0, 0};
        // The return value is the output length: 4 mono bytes become 8 stereo bytes.
        assertEquals(8, AOAPlayerActivity.convertChannels(1, mono, 0, 4));
        assertArrayEquals(new byte[]{1, 0, 1, 0, 2, 0, 2, 0}, mono);
        // of four channels the first two stay, and the offset is kept
        byte[] quad = {9, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0};
        // 16 bytes from offset 1 are two four-channel frames, samples 1 to 4 and 5 to 8; keeping
        // the first two channels of each gives 1, 2, 5, 6 in 8 bytes, and byte 0, the 9, is left
        // alone.
        assertEquals(8, AOAPlayerActivity.convertChannels(4, quad, 1, 16));
        assertArrayEquals(new byte[]{9, 1, 0, 2, 0, 5, 0, 6, 0}, Arrays.copyOf(quad, 9));
    }

    @Test
    public void resamplingInterpolatesAndKeepsTheLastFrame() {
        // previous block's last frame (10, -10), then frames (20, -20) and (40, -40)
        byte[] in = stereo(10, -10, 20, -20, 40, -40);
        byte[] out = new byte[64];
        byte[] last = new byte[4];
        AOAPlayerActivity activity = Robolectric.buildActivity(AOAPlayerActivity.class).get();
        // Two new input frames at ratio 2 give four output frames, 16 bytes: each new frame is
        // preceded by the midpoint from the frame before it, 15 between 10 and 20 and 30 between
        // 20 and 40.
        assertEquals(16, activity.resampleUp(2.0f, in, 8, out, out.length, last));
        assertArrayEquals(stereo(15, -15, 20, -20, 30, -30, 40, -40), Arrays.copyOf(out, 16));
        // last keeps the block's final frame for the next call.
        assertArrayEquals(stereo(40, -40), last);
        // the output never runs past the length given
        assertEquals(8, activity.resampleUp(2.0f, in, 8, out, 8, last));

        byte[] down = new byte[64];
        // From offset 4, 16 bytes are four frames, (1,1), (2,-2), (3,3), (4,-4); at ratio 0.5
        // every second one is kept, starting with the first, giving two frames in 8 bytes.
        assertEquals(8, AOAPlayerActivity.resampleDown(0.5f, stereo(0, 0, 1, 1, 2, -2, 3, 3, 4, -4), 4, 16, down, down.length));
        assertArrayEquals(stereo(1, 1, 3, 3), Arrays.copyOf(down, 8));
        // Two frames at ratio 0.75 yield one, the first.
        assertEquals(4, AOAPlayerActivity.resampleDown(0.75f, stereo(0, 0, 4, 8), 0, 8, down, down.length));
        assertArrayEquals(stereo(0, 0), Arrays.copyOf(down, 4));
    }

    private static byte[] stereo(int... samples) {
        // Two little-endian bytes per sample, so stereo(10, -10) is one 4-byte frame.
        ByteBuffer buffer = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int sample : samples)
            buffer.putShort((short) sample);
        return buffer.array();
    }

    @Test
    public void resolveSourceFollowsPlaylistsAndRejectsMissingFiles() throws Exception {
        File song = TestMedia.song(new File(music, "a.mp3"), new byte[4]);
        File playlist = new File(music, "list.m3u");
        // A header, a blank line, an indented URL, then the song's path.
        Files.write(playlist.toPath(), ("#EXTM3U\n\n  http://127.0.0.1:9/a.mp3\n" + song).getBytes());
        // The first entry that is neither a comment nor blank is taken, with its leading spaces
        // trimmed.
        assertEquals("http://127.0.0.1:9/a.mp3", AppAOA.resolveSource(playlist.getPath()).path);
        assertEquals(song.getPath(), AppAOA.resolveSource(song.getPath()).path);
        // A URL passes through unchanged, with no file check.
        assertEquals("https://example.org/s", AppAOA.resolveSource("https://example.org/s").path);
        assertFalse(AppAOA.resolveSource(song.getPath()).live);
        // A missing file, a missing playlist and a directory all give null.
        assertNull(AppAOA.resolveSource(new File(music, "gone.mp3").getPath()));
        assertNull(AppAOA.resolveSource(new File(music, "gone.m3u").getPath()));
        assertNull(AppAOA.resolveSource(music.getPath()));
    }
}
