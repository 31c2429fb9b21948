package com.taltatia.aoaplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.cast.CastDevice;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the songs of the music folder and plays the one tapped through a SongPlayerTask on its own
 * thread. The options menu connects and disconnects cast devices.
 */
public final class AOAPlayerActivity extends Activity {
    AppAOA app;
    final Handler handler = new Handler(Looper.getMainLooper());
    ListView songsView;
    TextView titleView;
    TextView infoView;
    TextView timeView;
    TextView statusView;
    SeekBar seekBar;
    ImageView coverView;

    /** Shows position and duration on the seek bar, again every 500 ms while a song plays. */
    final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            showProgress();
            if (app.playing)
                handler.postDelayed(this, 500);
        }
    };

    private final BroadcastReceiver songReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int index = intent.getIntExtra("completedSongIndex", -1);
            if ("onPlaySongStarted".equals(intent.getAction())) {
                songsView.setItemChecked(index, true);
            } else if (index + 1 < app.songList.size()) {
                // completion starts the next song
                app.pendingSeekMs = 0;
                playSong(index + 1);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        app = (AppAOA) getApplication();
        app.player = this;
        songsView = findViewById(R.id.song_list);
        titleView = findViewById(R.id.song_title);
        infoView = findViewById(R.id.song_info);
        timeView = findViewById(R.id.song_time);
        statusView = findViewById(R.id.status);
        seekBar = findViewById(R.id.seek_bar);
        coverView = findViewById(R.id.cover);

        List<Map<String, String>> songs = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        File[] files = getExternalFilesDir(Environment.DIRECTORY_MUSIC).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (!file.isFile())
                    continue;
                Map<String, String> song = new HashMap<>();
                song.put("songTitle", titleOf(file.getPath()));
                song.put("songPath", file.getAbsolutePath());
                songs.add(song);
                titles.add(song.get("songTitle"));
            }
        }
        app.songList = songs;
        songsView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        songsView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, titles));
        songsView.setOnItemClickListener((parent, view, position, id) -> {
            app.pendingSeekMs = 0;
            playSong(position);
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // the song starts again at the chosen position
                app.pendingSeekMs = bar.getProgress();
                playSong(app.playingIndex);
            }
        });

        IntentFilter filter = new IntentFilter("onPlaySongStarted");
        filter.addAction("onPlaySongCompletion");
        registerReceiver(songReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(songReceiver);
        handler.removeCallbacks(progressTask);
        if (app.player == this)
            app.player = null;
        super.onDestroy();
    }

    /** Plays a song of the list, from pendingSeekMs. */
    void playSong(int index) {
        app.playingIndex = index;
        // a song from the list is complete and not fed by a download
        app.sourceReady = null;
        app.stopping = true;
        new Thread(new SongPlayerTask(this, index)).start();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        List<String> connected = Arrays.asList(app.registry.getServiceNames());
        for (CastDevice device : CastDevice.discover()) {
            menu.add(device.e()).setCheckable(true).setChecked(connected.contains(device.e()));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        toggleCast(item.getTitle().toString());
        return true;
    }

    /** Connects to the named cast device, or disconnects it when it is connected already. */
    void toggleCast(String name) {
        ChromeCastController controller = app.registry.findService(ChromeCastController.class,
                "name='" + name + "'");
        if (controller != null) {
            controller.disconnect();
            ServiceHandle handle = controller.getRegistry();
            handle.deactivate();
            handle.unregister();
            return;
        }
        Map<String, String> properties = new HashMap<>();
        properties.put("name", name);
        controller = new ChromeCastController();
        app.registry.registerService(new Class[]{CachedDownload.class}, controller, properties).activate();
        try {
            controller.connect();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Can't connect to " + name, Toast.LENGTH_LONG).show();
        }
    }

    void showProgress() {
        seekBar.setMax((int) app.durationMs);
        seekBar.setProgress((int) app.positionMs);
        timeView.setText(formatTime(app.positionMs) + " / " + formatTime(app.durationMs));
    }

    private static String formatTime(long ms) {
        return String.format("%d:%02d", ms / 60000, ms / 1000 % 60);
    }

    static String titleOf(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** Called by a song task as it starts. */
    void resetPlayer() {
        handler.removeCallbacks(progressTask);
        // casting starts at the position the song starts from
        app.positionMs = app.pendingSeekMs;
    }

    /** Called by a song task when it stops decoding. */
    void releaseResources() {
        handler.removeCallbacks(progressTask);
    }

    /** Called as a song task ends, whichever way: the screen shows where it stopped. */
    void onSongFinished() {
        handler.post(this::showProgress);
    }

    /** Reads duration, tags and cover of a song into songInfoCache and the now-playing fields. */
    void getInfoCol(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            app.durationMs = duration == null ? 0 : Long.parseLong(duration);
            app.songInfoCache.put(titleOf(path), new CachedSongInfo(app.durationMs));
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            app.nowTitle = title == null ? app.currentTitle : title;
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            app.nowArtist = artist == null ? "" : artist;
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            app.nowAlbum = album == null ? "" : album;
            byte[] art = retriever.getEmbeddedPicture();
            app.nowCover = art == null ? null : BitmapFactory.decodeByteArray(art, 0, art.length);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resamples 16-bit stereo PCM up by rateRatio with linear interpolation. in holds the last
     * frame of the previous block in its first 4 bytes, then len bytes of the new block, so blocks
     * join without a click. That last frame is kept in lastFrame for the next block. Returns the
     * number of bytes written to out.
     */
    int resampleUp(float rateRatio, byte[] in, int len, byte[] out, int outLen, byte[] lastFrame) {
        int frames = len / 4;
        int outFrames = Math.min((int) (frames * rateRatio), outLen / 4);
        for (int k = 0; k < outFrames; k++) {
            // frame 0 of in is the previous block's last frame
            float position = Math.min((k + 1) / rateRatio, frames);
            int i = (int) position;
            float fraction = position - i;
            for (int c = 0; c < 2; c++) {
                int a = sample(in, i * 4 + c * 2);
                int b = i < frames ? sample(in, (i + 1) * 4 + c * 2) : a;
                putSample(out, k * 4 + c * 2, Math.round(a + (b - a) * fraction));
            }
        }
        if (frames > 0)
            System.arraycopy(in, frames * 4, lastFrame, 0, 4);
        return outFrames * 4;
    }

    /**
     * Resamples len bytes of 16-bit stereo PCM at offset down by rateRatio (below 1) into out,
     * with linear interpolation. Returns the number of bytes written.
     */
    static int resampleDown(float rateRatio, byte[] in, int offset, int len, byte[] out, int outLen) {
        int frames = len / 4;
        int outFrames = Math.min((int) (frames * rateRatio), outLen / 4);
        for (int k = 0; k < outFrames; k++) {
            float position = k / rateRatio;
            int i = (int) position;
            float fraction = position - i;
            for (int c = 0; c < 2; c++) {
                int a = sample(in, offset + i * 4 + c * 2);
                int b = i + 1 < frames ? sample(in, offset + (i + 1) * 4 + c * 2) : a;
                putSample(out, k * 4 + c * 2, Math.round(a + (b - a) * fraction));
            }
        }
        return outFrames * 4;
    }

    /**
     * Turns len bytes of 16-bit PCM with the given channel count at offset into stereo, in place:
     * mono is doubled, and of more channels the first two (front left and right) are kept.
     * Returns the new length.
     */
    static int convertChannels(int channelCount, byte[] buf, int offset, int len) {
        int frames = len / (2 * channelCount);
        if (channelCount == 1) {
            // backwards, since the stereo data is twice as long as the mono data it overwrites
            for (int i = frames - 1; i >= 0; i--) {
                byte low = buf[offset + i * 2], high = buf[offset + i * 2 + 1];
                buf[offset + i * 4] = buf[offset + i * 4 + 2] = low;
                buf[offset + i * 4 + 1] = buf[offset + i * 4 + 3] = high;
            }
        } else {
            for (int i = 0; i < frames; i++)
                System.arraycopy(buf, offset + i * 2 * channelCount, buf, offset + i * 4, 4);
        }
        return frames * 4;
    }

    private static int sample(byte[] buf, int at) {
        return (short) ((buf[at] & 0xff) | (buf[at + 1] << 8));
    }

    private static void putSample(byte[] buf, int at, int value) {
        buf[at] = (byte) value;
        buf[at + 1] = (byte) (value >> 8);
    }
}
