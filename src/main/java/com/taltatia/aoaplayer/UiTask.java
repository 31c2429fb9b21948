/*
 * Each task is built on a song task's thread and run later on the UI thread. The base constructor
 * captures the activity, its app and the current title at build time, while subclasses that read
 * app fields inside run, such as the video size, see whatever those fields hold when the UI thread
 * gets to them. Every subclass changes a few views or shows one toast.
 */
package com.taltatia.aoaplayer;

import android.graphics.Bitmap;
import android.widget.Toast;

/**
 * The screen updates a SongPlayerTask posts to the UI thread, one class for each step of a song.
 */
abstract class UiTask implements Runnable {
    final AOAPlayerActivity activity;
    final AppAOA app;
    /** The task's song, kept here: the task clears currentTitle before the UI thread runs this. */
    final String title;

    /**
     * Reads app.currentTitle on the building thread, so the task must be built before the song
     * task clears that title.
     */
    UiTask(SongPlayerTask task) {
        this.activity = task.activity;
        this.app = task.activity.app;
        this.title = app.currentTitle;
    }

    /**
     * A long toast over the task's activity.
     */
    final void toast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }
}

/**
 * Clears seek bar, time and status text, leaving title, info and cover as they are.
 */
final class ResetUiTask extends UiTask {
    ResetUiTask(SongPlayerTask task) {
        super(task);
    }

    @Override
    public void run() {
        activity.seekBar.setProgress(0);
        activity.timeView.setText("");
        activity.statusView.setText("");
    }
}

final class ShowSongInfoTask extends UiTask {
    ShowSongInfoTask(SongPlayerTask task) {
        super(task);
    }

    @Override
    public void run() {
        activity.titleView.setText(title);
    }
}

final class UpdateProgressTask extends UiTask {
    UpdateProgressTask(SongPlayerTask task) {
        super(task);
    }

    @Override
    public void run() {
        activity.showProgress();
    }
}

final class PlaybackStoppedUiTask extends UiTask {
    PlaybackStoppedUiTask(SongPlayerTask task) {
        super(task);
    }

    @Override
    public void run() {
        // Sets the same text as PlaybackStopUiTask.
        activity.statusView.setText(R.string.stopped);
    }
}

final class IoErrorUiTask extends UiTask {
    IoErrorUiTask(SongPlayerTask task) {
        super(task);
    }

    @Override
    public void run() {
        // The message is formatted with the title captured at build time; the index error message
        // takes no argument.
        toast(activity.getString(R.string.io_error, title));
    }
}

final class IndexErrorUiTask extends UiTask {
    IndexErrorUiTask(SongPlayerTask task) {
        super(task);
    }

    @Override
    public void run() {
        toast(activity.getString(R.string.index_error));
    }
}

final class VideoSizeUiTask extends UiTask {
    VideoSizeUiTask(SongPlayerTask task) {
        super(task);
    }

    @Override
    public void run() {
        // Width and height are read when this runs, not when the task is built.
        activity.statusView.setText(activity.getString(R.string.video_size, app.videoWidth, app.videoHeight));
    }
}

final class PlaybackCompletedUiTask extends UiTask {
    PlaybackCompletedUiTask(SongPlayerTask task) {
        super(task);
    }

    @Override
    public void run() {
        activity.statusView.setText(R.string.completed);
    }
}

final class SongInfoShownTask extends UiTask {
    // the song's tags as the task read them; they are blanked when it ends
    private final String info = app.nowArtist + " " + app.nowAlbum;
    /**
     * Field initializers run after super(task) returns, so app is already set here; the bitmap
     * reference, like the text above, is fixed at build time, and an empty album leaves a trailing
     * space, as in "Someone ".
     */
    private final Bitmap cover = app.nowCover;

    SongInfoShownTask(SongPlayerTask task) {
        super(task);
    }

    @Override
    public void run() {
        activity.infoView.setText(info);
        activity.coverView.setImageBitmap(cover);
        // Posts the activity's progressTask right after the tags are shown.
        activity.handler.post(activity.progressTask);
    }
}

final class BufferWaitUiTask extends UiTask {
    BufferWaitUiTask(SongPlayerTask task) {
        super(task);
    }

    @Override
    public void run() {
        activity.statusView.setText(R.string.buffering);
    }
}

final class SeekResetUiTask extends UiTask {
    SeekResetUiTask(SongPlayerTask task) {
        super(task);
    }

    @Override
    public void run() {
        // Resets only the seek bar, leaving time and status text.
        activity.seekBar.setProgress(0);
    }
}

final class PlaybackStopUiTask extends UiTask {
    PlaybackStopUiTask(SongPlayerTask task) {
        super(task);
    }

    @Override
    public void run() {
        activity.statusView.setText(R.string.stopped);
    }
}

final class RuntimeErrorUiTask extends UiTask {
    RuntimeErrorUiTask(SongPlayerTask task) {
        super(task);
    }

    @Override
    public void run() {
        // Like the I/O error, the message names the captured title.
        toast(activity.getString(R.string.runtime_error, title));
    }
}

final class StateErrorUiTask extends UiTask {
    StateErrorUiTask(SongPlayerTask task) {
        super(task);
    }

    @Override
    public void run() {
        toast(activity.getString(R.string.state_error));
    }
}
