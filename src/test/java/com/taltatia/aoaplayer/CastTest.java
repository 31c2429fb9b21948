/*
 * Robolectric tests of casting. setUp names two fake cast devices and a media host through system
 * properties, installs TestMedia and counts every byte written to an AudioTrack, so a test can
 * prove the phone stayed silent while a device played. The tests drive the player activity as a
 * user does, through the options menu and the song list, then read back what the fake CastDevice
 * fetched: its URL, MIME type, bytes and playback state. The second test casts the same media
 * under each transcoding setting and device model and checks whether a wav or the file itself
 * arrives.
 */
package com.taltatia.aoaplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.MenuItem;
import android.widget.ListView;

import com.google.android.gms.cast.CastDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CastTest {
    private final AtomicInteger phoneBytes = new AtomicInteger();
    /**
     * Called for each AudioTrack write, which can come from a song thread, hence the atomic
     * counter.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener =
            (track, data, format) -> phoneBytes.addAndGet(data.length);
    private AppAOA app;
    private File music;
    private AOAPlayerActivity player;

    @Before
    public void setUp() {
        // Each entry is name=model; the two models let a test compare how a device's model changes
        // transcoding.
        System.setProperty("cast.devices", "Living Room=Chromecast,Kitchen=ChromeSpeaker");
        System.setProperty("media.host", "127.0.0.1");
        app = (AppAOA) RuntimeEnvironment.getApplication();
        music = app.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        TestMedia.install();
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    @After
    public void tearDown() throws InterruptedException {
        // Waits for song tasks first, so no late AudioTrack write reaches the listener after
        // removal or leaks into the next test.
        TestMedia.awaitSongTasks();
        ShadowAudioTrack.removeAudioDataListener(listener);
        System.clearProperty("cast.devices");
        System.clearProperty("media.host");
    }

    private static CastDevice device(String name) {
        for (CastDevice device : CastDevice.discover())
            if (device.e().equals(name))
                return device;
        // Fails the test with the name when no discovered device matches.
        throw new AssertionError(name);
    }

    /** Opens the options menu and picks the device, as the user does. */
    private MenuItem pick(String name) {
        // The menu is filled by the activity's own onPrepareOptionsMenu, so the device items are
        // the ones the user would see.
        RoboMenu menu = new RoboMenu(player);
        player.onPrepareOptionsMenu(menu);
        MenuItem found = null;
        // The last item with that title wins; with none, null is passed to onOptionsItemSelected.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(name))
                found = menu.getItem(i);
        player.onOptionsItemSelected(found);
        return found;
    }

    private ChromeCastController controller(String name) {
        // PropertyStore answers the "name" key with the registered name, so this filter matches
        // although registerService strips "name" from the properties; null means no such
        // controller is registered.
        return app.registry.findService(ChromeCastController.class, "name='" + name + "'");
    }

    private File video(String name) throws Exception {
        // Every call writes the same 4096 sample bytes with a 640x360 AVC track and a 44100 Hz
        // stereo audio track; only the file name differs.
        byte[] samples = TestMedia.pcm(4096);
        return TestMedia.song(new File(music, name), samples,
                MediaFormat.createVideoFormat("video/avc", 640, 360), TestMedia.audio(44100, 2));
    }

    @Test
    public void videoSongPlaysOnTheConnectedDeviceWhileThePhoneIsSilent() throws Exception {
        File clip = video("clip.mp4");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Big Picture");
        player = Robolectric.buildActivity(AOAPlayerActivity.class).setup().get();
        pick("Living Room");
        ChromeCastController controller = controller("Living Room");
        assertTrue(controller.isConnected());
        CastDevice device = device("Living Room");

        ((ListView) player.findViewById(R.id.song_list)).performItemClick(null, 0, 0);
        // The device's content is set when it fetches the stream, so waiting on it waits for the
        // cast to start.
        TestMedia.await(() -> device.content != null);
        assertTrue(device.contentUrl.endsWith("/chrome_stream_0"));
        assertEquals("video/mp4", device.contentType);
        // The device received the file's bytes unchanged, not a transcode.
        assertArrayEquals(Files.readAllBytes(clip.toPath()), device.content);
        assertTrue(device.playing);
        assertEquals("Big Picture", device.title);
        TestMedia.await(() -> {
            for (Intent intent : TestMedia.broadcasts(app))
                if ("onPlaySongCompletion".equals(intent.getAction()))
                    return true;
            return false;
        });
        // No byte reached an AudioTrack, so the song played only on the cast device.
        assertEquals(0, phoneBytes.get());

        controller.pause();
        TestMedia.await(() -> device.paused);
        controller.seek(5000);
        TestMedia.await(() -> device.positionMs == 5000);
        controller.setVolume(33);
        // Set to 33, the device still reports full volume.
        assertEquals(1.0, device.volume, 0.0001);
        controller.stop();
        TestMedia.await(() -> !device.playing);

        // Picking the device a second time turns casting off: the controller disconnects, leaves
        // the registry, and no cached downloads remain.
        assertTrue(pick("Living Room").isChecked());
        assertFalse(controller.isConnected());
        assertNull(controller("Living Room"));
        assertEquals(0, app.cachedDownloads.size());
    }

    /** Casts path from the connected controller and returns what the device fetched. */
    private CastDevice cast(String deviceName, String path, int transcoding) throws Exception {
        CastDevice device = device(deviceName);
        // Cleared so the wait below sees this cast's fetch rather than an earlier one.
        device.content = null;
        // commit writes synchronously, so the setting is in place before play reads it.
        app.getSharedPreferences("DeviceSettings", 0).edit().putInt(deviceName + ".Transcoding", transcoding).commit();
        app.reset();
        // A non-live source, so the file counts as complete.
        app.currentSource = new SongSource(path, false);
        controller(deviceName).play(path, 0);
        TestMedia.await(() -> device.content != null);
        return device;
    }

    private static boolean isWav(CastDevice device) {
        // 44 + 4096 is the 44-byte header TranscodeSession writes followed by the 4096 sample
        // bytes video() wrote, so a match means the whole song was transcoded.
        return "audio/wav".equals(device.contentType)
                && new String(Arrays.copyOf(device.content, 4)).equals("RIFF")
                && device.content.length == 44 + 4096;
    }

    @Test
    public void playTranscodesByTheSettingTheExtensionAndTheModel() throws Exception {
        String mp4 = video("clip.mp4").getPath();
        String m4a = video("tune.m4a").getPath();
        String mp3 = video("tune.mp3").getPath();
        String webm = video("clip.webm").getPath();
        String ogg = video("tune.ogg").getPath();
        player = Robolectric.buildActivity(AOAPlayerActivity.class).setup().get();
        pick("Living Room");
        pick("Kitchen");
        // a device that discovery does not list leaves its controller unconnected
        player.toggleCast("Attic");
        assertFalse(controller("Attic").isConnected());
        // turning it off again takes it out of the manager's controllers
        player.toggleCast("Attic");
        assertNull(controller("Attic"));
        // After the two picks and Attic's on and off, two cached-download entries remain.
        assertEquals(2, app.cachedDownloads.size());

        // Setting 3 sends the m4a as audio/m4a-latm; settings 1 and 2 transcode even an mp4, and
        // setting 0 transcodes m4a and ogg but passes mp4, webm and mp3 through on this model.
        CastDevice livingRoom = cast("Living Room", m4a, 3);
        assertEquals("audio/m4a-latm", livingRoom.contentType);
        assertTrue(isWav(cast("Living Room", mp4, 1)));
        assertTrue(isWav(cast("Living Room", mp4, 2)));
        assertTrue(isWav(cast("Living Room", m4a, 0)));
        assertTrue(isWav(cast("Living Room", ogg, 0)));
        assertEquals("video/mp4", cast("Living Room", mp4, 0).contentType);
        assertEquals("video/webm", cast("Living Room", webm, 0).contentType);
        assertEquals("audio/mpeg", cast("Living Room", mp3, 0).contentType);
        // The Kitchen model transcodes an mp4 that Living Room passes through, yet still takes an
        // mp3 as it is.
        assertTrue(isWav(cast("Kitchen", mp4, 0)));
        assertEquals("audio/mpeg", cast("Kitchen", mp3, 0).contentType);

        // an mp3 whose download sent no length is transcoded, on any model
        CastDevice device = device("Living Room");
        device.content = null;
        app.reset();
        // live marks the file as still written by a download, and totalLength -1 in currentFile
        // means the server sent no length.
        app.currentSource = new SongSource(mp3, true);
        app.currentFile = new StreamFile(mp3, -1, "audio/mpeg");
        // This cast starts through the app's video cache rather than through the controller's
        // play.
        app.videoCache.start(mp3, 0, true);
        TestMedia.await(() -> device.content != null);
        assertTrue(isWav(device));
    }
}
