package com.taltatia.aoaplayer;

import android.widget.Toast;

/**
 * The screen updates a SongPlayerTask posts to the UI thread, one class for each step of a song.
 */
abstract class UiTask implements Runnable {
    final AOAPlayerActivity activity;
    final AppAOA app;

    UiTask(SongPlayerTask task) {
        this.activity = task.activity;
        this.app = task.activity.app;
    }

    final void toast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }
}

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
        activity.titleView.setText(app.currentTitle);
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
        activity.statusView.setText(R.string.stopped);
    }
}

final class IoErrorUiTask extends UiTask {
    IoErrorUiTask(SongPlayerTask task) {
        super(task);
    }

    @Override
    public void run() {
        toast(activity.getString(R.string.io_error, app.currentTitle));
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

final class IndexErrorUiTask2 extends UiTask {
    IndexErrorUiTask2(SongPlayerTask task) {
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
    SongInfoShownTask(SongPlayerTask task) {
        super(task);
    }

    @Override
    public void run() {
        activity.infoView.setText(app.nowArtist + " " + app.nowAlbum);
        activity.coverView.setImageBitmap(app.nowCover);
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
        toast(activity.getString(R.string.runtime_error, app.currentTitle));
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
