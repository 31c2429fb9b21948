package com.taltatia.aoaplayer;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.File;

/**
 * Shows a web source and downloads its stream with StreamDownloader, which hands the growing file
 * to the player through playFile.
 */
public final class WebViewActivity extends Activity {
    /** Shared by every download, since they all write the one AppAOA. */
    static final Object downloadLock = new Object();
    AppAOA state;
    /** The newest download's data, set by its StreamData. */
    volatile StreamData streamData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view);
        state = (AppAOA) getApplication();
        // The song task clears currentTitle when it hands over, and downloads are cached by title.
        if (state.playingIndex < state.songList.size())
            state.currentTitle = state.songList.get(state.playingIndex).get("songTitle");
        String url = getIntent().getStringExtra("url");
        ((WebView) findViewById(R.id.web_view)).loadUrl(url);
        new Thread(new StreamDownloader(this, url, url)).start();
    }

    /** The source is growing again, so a failed read must wait rather than end the song. */
    void prepareDownload() {
        state.stopping = false;
    }

    /** The source is complete: the player ends the song at its last sample. */
    void onDownloadFinished() {
        state.stopping = true;
    }

    void onDownloadError() {
        state.stopping = true;
    }

    /** Plays the download's file from the player, for the song the user chose. */
    void playFile(File file, String pageUrl, boolean live) {
        state.currentSource = new SongSource(file.getAbsolutePath(), live);
        state.sourceReady = streamData;
        AOAPlayerActivity player = state.player;
        if (player != null)
            new Thread(new SongPlayerTask(player, state.playingIndex)).start();
    }
}
