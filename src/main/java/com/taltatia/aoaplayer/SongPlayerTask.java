/*
 * Plays one list entry on the calling thread. It resolves the entry's source and opens it with a
 * MediaExtractor, or hands web sources to WebViewActivity instead of decoding them. After taking
 * playbackLock it starts the preload caches, cancels active downloads whose device is not
 * connected, and waits while preloading runs. It then decodes the first audio track with
 * MediaCodec and turns each block into 44100 Hz stereo 16-bit PCM, either for a local AudioTrack
 * or as 1408-byte chunks for the sinks. All state sits in activity.app and is shared with other
 * threads, and clearing playing, changing currentIndex or playThread, or interrupting the thread
 * ends the loops.
 */
package com.taltatia.aoaplayer;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Process;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Collection;

/**
 * Holds nothing but the activity and the list index, so one instance plays exactly one entry;
 * everything it reads or changes during playback lives in activity.app, where other threads and
 * later tasks see it.
 */
final class SongPlayerTask implements Runnable {
    /**
     * Not private, so classes in this package that are handed this task, such as the UI tasks
     * constructed with it, can reach the activity through it.
     */
    final AOAPlayerActivity activity;
    /**
     * Position in activity.app.songList; it is not range-checked here, so an out-of-range value
     * surfaces as IndexOutOfBoundsException from the list lookups below.
     */
    private final int songIndex;
    
    /**
     * Only stores its arguments; no playback state is touched until run() executes on a worker
     * thread.
     */
    SongPlayerTask(AOAPlayerActivity main, int index) {
        this.activity = main;
        this.songIndex = index;
    }
    
    /**
     * Runs in two guarded stages: the first try prepares the source and caches and returns on any
     * early exit, the second selects a track and decodes; both stages fall through to the shared
     * cleanup at the end of the method.
     */
    @Override
    public final void run() {
        
        // Posted to the UI thread and not waited for, so the reset can run after the app state
        // below has already changed.
        this.activity.runOnUiThread(new ResetUiTask(this));
        activity.app.reset();
        try {
            // An interrupt here is only logged and setup continues; catching InterruptedException
            // clears the thread's interrupted status, so later Thread.interrupted() checks do not
            // see it.
            Thread.sleep(100);
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
        
        try {
            // The decode loop keeps running only while playThread is still this thread, so a later
            // task that stores its own thread here makes this one leave its loop.
            activity.app.playThread = Thread.currentThread();
            // Read before the onPlaySongCompletion broadcast that is sent when no audio track is
            // found; other threads may set it again while this task runs.
            activity.app.completionSuppressed = false;
            
            try {
                // A range error from clearQueue is logged and setup goes on.
                activity.app.clearQueue();
            } catch (IndexOutOfBoundsException iie) {
                iie.printStackTrace();
            }
            
            try {
                // If songIndex is out of range, currentTitle keeps its previous value here; the
                // later lookups with the same index then throw into the IndexOutOfBoundsException
                // handler that ends this stage.
                activity.app.currentTitle = activity.app.songList
                        .get(this.songIndex).get("songTitle");
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            
            // Called before currentIndex is updated, so it still sees the index of the previous
            // song.
            activity.resetPlayer();
            // Every later "keepAlive || currentIndex == playingIndex" test compares this value
            // with playingIndex, which this task does not set; when they differ and keepAlive is
            // false, the song counts as replaced.
            activity.app.currentIndex = this.songIndex;

            // Init the audio extractor
            activity.app.extractor = new MediaExtractor();

            // Set before the song info is shown; clearing it from another thread stops every wait
            // and decode loop below.
            activity.app.playing = true;
            activity.runOnUiThread(new ShowSongInfoTask(this));
            // resolveSource is consulted only when sourceReady is null; otherwise currentSource
            // keeps whatever value it already had.
            if (activity.app.sourceReady == null)
                activity.app.currentSource = AppAOA.resolveSource(activity.app.songList
                    .get(activity.app.currentIndex).get("songPath"));
            // No playable source: the extractor is dropped and the song is reported finished;
            // playbackLock has not been acquired yet, so it is not released on this exit.
            if (activity.app.currentSource == null) {
                if (activity.app.extractor != null) {
                    activity.app.extractor.release();
                    activity.app.extractor = null;
                }
                activity.app.playThread = null;
                activity.app.playing = false;
                activity.onSongFinished();
                activity.app.currentTitle = "";
                return;
            }
            // The prefix test matches both http and https paths; such a source is opened in
            // WebViewActivity with request code 1000 and this task then ends as if the song had
            // finished.
            if (activity.app.currentSource.path.startsWith("http")) {
                // Web sources are shown in the web view
                Intent browserIntent = new Intent(activity
                        .getApplicationContext(), WebViewActivity.class);
                browserIntent.putExtra("url", activity.app.currentSource.path);
                activity.startActivityForResult(browserIntent, 1000);
                if (activity.app.extractor != null) {
                    activity.app.extractor.release();
                    activity.app.extractor = null;
                }
                activity.app.playThread = null;
                activity.app.playing = false;
                activity.onSongFinished();
                activity.app.currentTitle = "";
                return;
            }
            // Announces the start using playingIndex, not songIndex, and stores it under the same
            // completedSongIndex key the completion broadcasts use.
            Intent intent = new Intent();
            intent.setAction("onPlaySongStarted");
            intent.putExtra("completedSongIndex",
                    activity.app.playingIndex);
            intent.putExtra("songTitle", activity.app.songList.get(
                    activity.app.playingIndex).get("songTitle"));
            activity.app.broadcaster.send(intent);
            // A missing or unreadable file throws FileNotFoundException, an IOException, so it
            // ends in the IOException handler that closes this stage.
            FileInputStream fis = new FileInputStream(
                    activity.app.currentSource.path);
            // MediaExtractor keeps what it needs from the descriptor once setDataSource returns,
            // so the stream is closed right away, and also when setDataSource fails.
            try {
                activity.app.extractor.setDataSource(fis.getFD());
            } finally {
                fis.close();
            }
            
            try {
                // An interrupt during this pause ends the task before playbackLock is acquired, so
                // the lock is not released on this exit.
                Thread.sleep(450);
            } catch (InterruptedException e) {
                e.printStackTrace();
                if (activity.app.extractor != null) {
                    activity.app.extractor.release();
                    activity.app.extractor = null;
                }
                activity.app.playThread = null;
                activity.app.playing = false;
                activity.onSongFinished();
                activity.app.currentTitle = "";
                return;
            }
            
            // From here on the exits release playbackLock; the flush and the tag read below run
            // only once this task holds it.
            activity.app.playbackLock.acquire();
            activity.app.flush();
            // The previous task blanked the now-playing tags before it released the lock; this
            // song's are read before it is cast or shown.
            activity.getInfoCol(activity.app.currentSource.path);
            // preloading is set only when audioBuffer has entries, and the wait loop below runs
            // only while preloading is true, so without an audio buffer that loop is skipped
            // entirely.
            if (activity.app.audioBuffer.size() > 0) {
                activity.app.preloading = true;
                activity.app.cacheA.start(activity.app.currentSource.path,
                        activity.app.positionMs);
            }
            // give the video cache some time before continuing
            if (this.activity.app.videoCache != null && this.activity.app.cachedDownloads.size() > 0) {
                // Interrupting this pause is only logged; setup continues without the wait.
                try {
                    Thread.sleep(550);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
            
            // Null entries and inactive downloads are skipped; an active download is cancelled
            // unless a connected cached download has the same device name.
            for (DownloadTask t : this.activity.app.downloads.getAll()) {
                if (t != null) {
                    if (t.isActive()) {
                        final Collection<CachedDownload> cache = this.activity.app.cachedDownloads.getAll();
                        final String key = t.getKey();
                        // The device name is the part of the key after the first '@': "abc@Phone"
                        // gives "Phone". A key without '@' gives indexOf -1, and substring(0)
                        // keeps the whole key.
                        final String clean = key.substring(key.indexOf("@") + 1);
                        // Starts true and only a connected cached download with the same name
                        // clears it; a disconnected entry with that name leaves it true, so
                        // several matching entries keep the download if any one of them is
                        // connected.
                        boolean sync = true;
                        for (final CachedDownload d : cache) {
                            if (clean.equals(d.getDeviceName())) {
                                if (d.isConnected()) {
                                    sync = false;
                                }
                            }
                        }
                        if (sync) {
                            try {
                                t.cancel();
                            } catch (IOException io) {
                                // A failed cancel skips to the next download instead of ending
                                // setup.
                                continue;
                            }
                        }
                    }
                }
            }
            
            // Starting at 11 against a limit of 250 allows at most 239 passes of 200 ms, about
            // 47.8 s of waiting.
            int count = 11;
            
            // Waits while the song is still current, preloading is true and audioBuffer holds more
            // than bufferThreshold entries; whichever of these turns false first, or the limit on
            // count, ends the wait.
            while (activity.app.playing
                    && (activity.app.keepAlive || activity.app.currentIndex == activity.app.playingIndex)
                    && activity.app.preloading && count < 250
                    && activity.app.audioBuffer.size() > activity.app.bufferThreshold) {
                
                // Thread.interrupted() also clears the flag, so the decode loop's own interrupt
                // check will not see this interrupt again.
                if (Thread.interrupted())
                    break;
                // A progress update is posted when count reaches a multiple of 20: first at count
                // 20, the tenth pass, then every 20 passes, which is every 4 s.
                int i = (count++) % 20;
                if (i == 0)
                    activity.runOnUiThread(new UpdateProgressTask(this));
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
            
            // The song is still wanted when keepAlive is set or no other song has been chosen
            // meanwhile; only then are the video and overlay caches started, otherwise the task
            // stops everything and returns.
            if (activity.app.keepAlive
                    || activity.app.currentIndex == activity.app.playingIndex) {
                // The extension test only matches .mp4, .MP4 and .m4v exactly; a path ending in
                // .M4V or .Mp4 does not start the video cache.
                if (activity.app.playing
                        && activity.app.cachedDownloads.size() > 0
                        && (activity.app.currentSource.path.endsWith(".mp4")
                        || activity.app.currentSource.path.endsWith(".MP4") || activity.app.currentSource.path
                        .endsWith(".m4v"))) {
                    
                    // lastPath must hold a path from an earlier run, since equals is called on it;
                    // the offset start is chosen when the path changed and some other output is
                    // active.
                    if (!this.activity.app.lastPath.equals(activity.app.songList.get(this.songIndex).get("songPath"))
                            && (activity.app.downloads.size() > 0 || activity.app.audioBuffer.size() > 0 || activity.app.overlayBuffer.size() > 0)) {
                        // The start is given as a fraction of the song: with positionMs 60000 and
                        // durationMs 239999 it is 63000.0 / 240000 = 0.2625. The +1 keeps the
                        // divisor above zero when the duration is 0.
                        activity.app.videoCache.start(activity.app.currentSource.path,
                                (double) (activity.app.positionMs + 3000) / (activity.app.durationMs + 1),
                                activity.app.currentSource.live);
                    } else {
                        
                        // Same fraction without the 3 s lead: 60000.0 / 240000 = 0.25 for the
                        // numbers above.
                        activity.app.videoCache.start(activity.app.currentSource.path,
                                (double) activity.app.positionMs / (activity.app.durationMs + 1),
                                activity.app.currentSource.live);
                    }
                    
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                }
                // cacheB takes a position in milliseconds, not a fraction, and gets the same 3 s
                // lead under the same kind of condition, with cachedDownloads in place of
                // overlayBuffer.
                if (activity.app.playing && activity.app.overlayBuffer.size() > 0) {
                    if (!this.activity.app.lastPath.equals(activity.app.songList.get(this.songIndex).get("songPath"))
                            && (activity.app.downloads.size() > 0 || activity.app.audioBuffer.size() > 0 || activity.app.cachedDownloads.size() > 0)) {
                        activity.app.cacheB.start(activity.app.currentSource.path,
                                activity.app.positionMs + 3000);
                    } else {
                        activity.app.cacheB.start(activity.app.currentSource.path,
                                activity.app.positionMs);
                    }
                }
                // Stored so that the next task can tell whether it is playing the same path again.
                this.activity.app.lastPath = activity.app.songList.get(this.songIndex).get("songPath");
                
            } else {
                // Song replaced during setup: caches are stopped and resources freed, and the lock
                // taken above is released before onSongFinished is called.
                activity.runOnUiThread(new PlaybackStoppedUiTask(this));
                if (activity.app.cacheA != null)
                    activity.app.cacheA.stop();
                if (activity.app.cacheB != null)
                    activity.app.cacheB.stop();
                if (activity.app.videoCache != null)
                    activity.app.videoCache.stop();
                activity.releaseResources();
                if (activity.app.extractor != null) {
                    activity.app.extractor.release();
                    activity.app.extractor = null;
                }
                activity.app.playThread = null;
                activity.app.playing = false;
                activity.app.playbackLock.release();
                activity.onSongFinished();
                activity.app.currentTitle = "";
                return;
            }
        } catch (IOException e) {
            // Handles FileNotFoundException and setDataSource failures; the error UI task is
            // posted and the song is reported finished.
            e.printStackTrace();
            activity.runOnUiThread(new IoErrorUiTask(this));
            if (activity.app.extractor != null) {
                activity.app.extractor.release();
                activity.app.extractor = null;
            }
            activity.app.playing = false;
            activity.app.playThread = null;
            activity.app.playbackLock.release();
            activity.onSongFinished();
            activity.app.currentTitle = "";
            return;
        } catch (IndexOutOfBoundsException e) {
            // Catches the list lookups with an out-of-range index made in this stage.
            e.printStackTrace();
            activity.runOnUiThread(new IndexErrorUiTask(this));
            if (activity.app.extractor != null) {
                activity.app.extractor.release();
            }
            activity.app.extractor = null;
            activity.app.playing = false;
            activity.app.playThread = null;
            activity.app.playbackLock.release();
            activity.onSongFinished();
            activity.app.currentTitle = "";
            return;
        }
        
        // Declared out here so that the exits after the catches below can release them too.
        MediaCodec codec = null;
        // Set to null after its release at the end of the decode loop, so the final cleanup only
        // releases it when an exception skipped that step.
        AudioTrack audioTrack = null;
        try {
            // Both hold the values of the last track examined, not necessarily of an audio track,
            // until the audio search below breaks on a match.
            MediaFormat format = null;
            String mime = null;
            
            int trackIndex = 0;
            // The video scan runs only while videoScanned is false; each video track found stores
            // its size, sets videoFound and posts a VideoSizeUiTask.
            if (!activity.app.videoScanned) {
                
                for (trackIndex = 0; trackIndex < activity.app.extractor
                        .getTrackCount(); trackIndex++) {
                    format = activity.app.extractor
                            .getTrackFormat(trackIndex);
                    mime = format.getString(MediaFormat.KEY_MIME);
                    if (mime.startsWith("video/") && activity.app.playing) {
                        activity.app.videoWidth = format
                                .getInteger(MediaFormat.KEY_WIDTH);
                        activity.app.videoHeight = format
                                .getInteger(MediaFormat.KEY_HEIGHT);
                        activity.app.videoFound = true;
                        // If the song was replaced while scanning, the task stops all caches and
                        // returns; this happens only for a video track found while playing is
                        // still true.
                        if (!activity.app.keepAlive
                                && activity.app.currentIndex != activity.app.playingIndex) {
                            activity.releaseResources();
                            if (activity.app.cacheA != null)
                                activity.app.cacheA.stop();
                            if (activity.app.cacheB != null)
                                activity.app.cacheB.stop();
                            if (activity.app.videoCache != null)
                                activity.app.videoCache.stop();
                            activity.app.playThread = null;
                            activity.app.playing = false;
                            if (activity.app.extractor != null) {
                                activity.app.extractor.release();
                                activity.app.extractor = null;
                            }
                            activity.onSongFinished();
                            activity.app.playbackLock.release();
                            activity.app.currentTitle = "";
                            return;
                        }
                        activity.runOnUiThread(new VideoSizeUiTask(this));
                    }
                }
                
            }
            
            // hasVideo is reset in the loop's initializer, so it reflects this file only; the
            // first video track sets it and stops the search.
            for (trackIndex = 0, activity.app.hasVideo = false; trackIndex < activity.app.extractor
                    .getTrackCount() && activity.app.playing; trackIndex++) {
                format = activity.app.extractor.getTrackFormat(trackIndex);
                mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/")) {
                    activity.app.hasVideo = true;
                    break;
                }
            }
            
            // After the loop trackIndex is the first audio track's index, or equals the track
            // count when there is none; that index, not mime, is what the check below relies on.
            for (trackIndex = 0; trackIndex < activity.app.extractor
                    .getTrackCount() && activity.app.playing; trackIndex++) {
                format = activity.app.extractor.getTrackFormat(trackIndex);
                mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio/")) {
                    break;
                }
            }
            
            // Taken when there is no audio track, no track at all (format stays null) or playing
            // was cleared; the task waits for writerBusy and videoFound to clear, then reports the
            // song as completed.
            if (!activity.app.playing || format == null || mime == null
                    || trackIndex >= activity.app.extractor.getTrackCount()) {
                activity.app.playing = false;
                
                // buffering for video to catch up
                while (activity.app.writerBusy || activity.app.videoFound) {
                    // The wait has no time limit; only other code clearing both flags, or an
                    // interrupt, lets it end.
                    try {
                        Thread.sleep(40);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
                
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                activity.runOnUiThread(new PlaybackCompletedUiTask(this));
                // The completion broadcast is skipped when completionSuppressed was set after this
                // task reset it to false.
                if (!activity.app.completionSuppressed) {
                    Intent intent = new Intent();
                    intent.setAction("onPlaySongCompletion");
                    intent.putExtra("completedSongIndex",
                            activity.app.playingIndex);
                    intent.putExtra("songTitle", activity.app.songList.get(
                            activity.app.playingIndex).get("songTitle"));
                    activity.app.broadcaster.send(intent);
                }
                
                activity.releaseResources();
                activity.app.playThread = null;
                activity.app.playing = false;
                if (activity.app.extractor != null) {
                    activity.app.extractor.release();
                    activity.app.extractor = null;
                }
                activity.onSongFinished();
                activity.app.playbackLock.release();
                activity.app.currentTitle = "";
                return;
            }
            
            // Only this track's samples are returned by readSampleData from now on.
            activity.app.extractor.selectTrack(trackIndex);
            
            // pendingSeekMs is in milliseconds and seekTo takes microseconds; SEEK_TO_CLOSEST_SYNC
            // lands on the sync sample nearest the target, which may be a little before or after
            // it.
            if (activity.app.pendingSeekMs != 0) {
                try {
                    activity.app.extractor.seekTo(
                            activity.app.pendingSeekMs * 1000,
                            // ms -> us
                            MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            
            try {
                // THREAD_PRIORITY_URGENT_AUDIO is -19 and THREAD_PRIORITY_LESS_FAVORABLE is +1, so
                // the thread asks for priority -18; a refused request is logged and decoding
                // continues at the old priority.
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO
                        + Process.THREAD_PRIORITY_LESS_FAVORABLE);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            
            // Defaults used if the format does not carry these keys.
            int sampleRate = 44100, channelCount = 2;
            
            if (mime.startsWith("audio/") || mime.startsWith("Audio/")
                    || mime.startsWith("AUDIO/")) {
                try {
                    // MediaFormat.getInteger throws NullPointerException for a missing key. If the
                    // rate is missing, sampleRate stays 44100 and channelCount is set to 2; if
                    // only the channel count is missing, the read rate is kept.
                    sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channelCount = format
                            .getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                    channelCount = 2;
                }
            }
            
            boolean sawEOS = false;
            
            ByteBuffer[] codecInputBuffers = null;
            ByteBuffer[] codecOutputBuffers = null;
            
            // If the decoder cannot be created or started, playing is cleared and sawEOS set, so
            // the decode loop is skipped and the end of the method takes the completion branch.
            try {
                codec = MediaCodec.createDecoderByType(mime);
                codec.configure(format, null /* surface */, null /* crypto */, 0);
                codec.start();
                
                codecInputBuffers = codec.getInputBuffers();
                codecOutputBuffers = codec.getOutputBuffers();
            } catch (Exception e) {
                e.printStackTrace();
                activity.app.playing = false;
                sawEOS = true;
            }
            
            final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // The track always takes 44100 Hz stereo 16-bit PCM, which is why each block is
            // converted to two channels and resampled before writing. 16384 bytes hold 4096
            // frames, about 93 ms.
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
                    AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    16384, AudioTrack.MODE_STREAM);
            audioTrack.play();
            int res = 0;// sample size read from the extractor
            
            // Number of bytes at the front of pcmBuffer that are waiting to be sent in a later
            // chunk. It is only nonzero on the sink path.
            int carried = 0;
            // pcmBuffer receives decoded blocks, resampleBuffer the resampled result, extBuffer
            // the block with one leading frame for upsampling, and outBuff the chunk remainder on
            // its way to the front.
            byte[] pcmBuffer, resampleBuffer, outBuff, extBuffer, lastFrame;
            try {
                // At 44100 Hz, 16-bit stereo is 176400 bytes per second. 600000 bytes holds about
                // 3.4 s, and the 153600-byte fallback about 0.87 s. A decoded block that does not
                // fit after the carried bytes throws IndexOutOfBoundsException, which is handled near
                // the end of run().
                pcmBuffer = new byte[600000];
                // The arrays are allocated before the try completes, so if the second allocation
                // runs out of memory the fallback replaces both with smaller arrays.
                resampleBuffer = new byte[600000];
                extBuffer = new byte[pcmBuffer.length + 4];
                // outBuff is exactly one 1408-byte chunk and is only used to move the leftover to
                // the front of pcmBuffer.
                outBuff = new byte[44 * 32];
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                pcmBuffer = new byte[153600];
                resampleBuffer = new byte[153600];
                extBuffer = new byte[pcmBuffer.length + 4];
                outBuff = new byte[44 * 32];
            }
            
            // Starts as four zero bytes, so the first upsampled block is preceded by a silent
            // frame; resampleUp receives it as an argument for the following blocks.
            lastFrame = new byte[4];
            // 22050 Hz gives a ratio of 2.0 and takes the upsampling path; 48000 Hz gives 0.91875
            // and takes the downsampling path. A sample rate of 0 leaves the ratio at 1.0.
            float rateRatio = 1.0f;
            if (sampleRate != 0)
                rateRatio = 44100.0f / sampleRate;
            // Recorded just before decoding begins, after all setup waits.
            activity.app.startTimeMs = System.currentTimeMillis();
            activity.runOnUiThread(new SongInfoShownTask(this));
            
            // The duration comes from songInfoCache, keyed by the title at playingIndex; on a miss
            // getInfoCol reads the tags from the song path.
            CachedSongInfo cache = activity.app.songInfoCache.get(activity.app.songList
                    .get(activity.app.playingIndex).get("songTitle"));
            if (cache != null)
                activity.app.durationMs = cache.duration;
            else
                activity.getInfoCol(activity.app.songList.get(activity.app.playingIndex).get("songPath"));
            // Cleared once decoding begins.
            activity.app.preloading = false;
            // Each pass needs the song to be current, this thread to still own playThread and no
            // pending interrupt; any other thread can end decoding through these fields.
            while (activity.app.playing
                    && (activity.app.keepAlive || activity.app.currentIndex == activity.app.playingIndex)
                    && activity.app.playThread == Thread.currentThread()
                    && !Thread.interrupted()) {
                
                // The timeout is 100000 us, 100 ms. When no input buffer comes free the pass does
                // nothing else, so output is only drained in passes that filled an input buffer.
                int inputBufIndex = codec.dequeueInputBuffer(100000);
                if (inputBufIndex >= 0) {
                    final ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];
                    // Retries the read until a sample arrives or a stop, a null sourceReady, a
                    // cleared playing flag or an interrupt ends the wait; each retry waits 4 s and
                    // reopens the file.
                    while (activity.app.playing) {
                        res = activity.app.extractor.readSampleData(dstBuf, 0);
                        if (res >= 0
                                || activity.app.stopping
                                || activity.app.sourceReady == null
                                || !activity.app.playing
                                || Thread.interrupted()) {
                            break;
                        }
                        // Posted once per retry, every 4 s while the read keeps failing.
                        activity.runOnUiThread(new BufferWaitUiTask(this));
                        try {
                            Thread.sleep(4000);
                        } catch (InterruptedException ie) {
                            // An interrupt during this wait tears down the tags, progress updates,
                            // track, codec, extractor and lock, then returns without reaching the
                            // cleanup at the end of run().
                            ie.printStackTrace();
                            activity.releaseResources();
                            try {
                                activity.app.nowTitle = "";
                                activity.app.nowArtist = "";
                                activity.app.nowAlbum = "";
                                activity.app.nowCover = null;
                                activity.handler
                                        .removeCallbacks(activity.progressTask);
                                audioTrack.stop();
                                audioTrack.release();
                                if (codec != null) {
                                    try {
                                        codec.stop();
                                    } catch (IllegalArgumentException iae) {
                                        iae.printStackTrace();
                                    }
                                    try {
                                        codec.release();
                                    } catch (IllegalArgumentException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                            
                            if (activity.app.extractor != null) {
                                activity.app.extractor.release();
                                activity.app.extractor = null;
                            }
                            activity.app.playing = false;
                            activity.app.playThread = null;
                            activity.app.playbackLock.release();
                            activity.app.currentTitle = "";
                            return;
                        }
                        // The old extractor is released and a new one opened on the same path, so
                        // the next read sees the file as it is now.
                        if (activity.app.extractor != null)
                            activity.app.extractor.release();
                        activity.app.extractor = new MediaExtractor();
                        try {
                            FileInputStream fis = new FileInputStream(
                                    activity.app.currentSource.path);
                            try {
                                activity.app.extractor.setDataSource(fis.getFD());
                            } finally {
                                fis.close();
                            }
                            // Same first-audio-track search as before decoding; format, mime and
                            // trackIndex are overwritten with the new extractor's values.
                            for (trackIndex = 0; trackIndex < activity.app.extractor
                                    .getTrackCount()
                                    && activity.app.playing; trackIndex++) {
                                format = activity.app.extractor.getTrackFormat(trackIndex);
                                mime = format.getString(MediaFormat.KEY_MIME);
                                if (mime.startsWith("audio/"))
                                    break;
                            }
                            if (activity.app.playing
                                    && format != null
                                    && mime != null
                                    && trackIndex < activity.app.extractor
                                    .getTrackCount()) {
                                activity.app.extractor.selectTrack(trackIndex);
                                try {
                                    // positionMs, the time of the last sample read, takes
                                    // precedence, so playback resumes near where it stopped;
                                    // pendingSeekMs is only used when nothing has been read yet.
                                    if (activity.app.positionMs != 0) {
                                        activity.app.extractor
                                                .seekTo(
                                                        activity.app.positionMs * 1000,
                                                        // ms -> us
                                                        MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                                    } else if (activity.app.pendingSeekMs != 0) {
                                        activity.app.extractor
                                                .seekTo(
                                                        activity.app.pendingSeekMs * 1000,
                                                        // ms -> us
                                                        MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                                    }
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // No audio track in the reopened file: the same full teardown as
                                // an interrupted wait, then return.
                                Log.d("play song", "Can't find audio info!");
                                activity.releaseResources();
                                try {
                                    activity.app.nowTitle = "";
                                    activity.app.nowArtist = "";
                                    activity.app.nowAlbum = "";
                                    activity.app.nowCover = null;
                                    activity.handler
                                            .removeCallbacks(activity.progressTask);
                                    audioTrack.stop();
                                    audioTrack.release();
                                    if (codec != null) {
                                        try {
                                            codec.stop();
                                        } catch (IllegalArgumentException iae) {
                                            iae.printStackTrace();
                                        }
                                        try {
                                            codec.release();
                                        } catch (IllegalArgumentException e) {
                                            e.printStackTrace();
                                        }
                                        codec = null;
                                    }
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                                
                                if (activity.app.extractor != null) {
                                    activity.app.extractor.release();
                                    activity.app.extractor = null;
                                }
                                activity.app.playing = false;
                                activity.app.playThread = null;
                                activity.app.playbackLock.release();
                                activity.app.currentTitle = "";
                                return;
                            }
                        } catch (Exception e) {
                            // Any failure while reopening is logged and the retry loop goes on
                            // with whatever extractor it left.
                            e.printStackTrace();
                        }
                    }
                    // Only a stop request turns a failed read into end of stream. res is set to 0
                    // because the queued size cannot be negative. Without a stop request, the loop
                    // waits 2 s, gives the input buffer back to the codec empty, and tries again.
                    if (res < 0) {
                        // With stopping set, the empty input buffer is queued with the
                        // end-of-stream flag and the decode loop ends right after.
                        if (activity.app.stopping) {
                            sawEOS = true;
                            res = 0;
                            
                        } else {
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException ie) {
                                ie.printStackTrace();
                                break;
                            }
                            // Without a stop, the input buffer goes back to the codec with 0 bytes
                            // and no flag.
                            res = 0;
                        }
                    } else {
                        // getSampleTime gives the time of the sample just read, in microseconds:
                        // 12345678 us becomes positionMs 12345.
                        activity.app.sampleTimeUs = activity.app.extractor.getSampleTime();
                        activity.app.positionMs = activity.app.sampleTimeUs / 1000; // us -> ms
                    }
                    // On an empty retry sampleTimeUs still holds the previous sample's time, so
                    // the empty buffer is stamped with it.
                    codec.queueInputBuffer(inputBufIndex, 0, res, activity.app.sampleTimeUs,
                            sawEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    
                    // This break leaves the whole decode loop, not only the input step.
                    if (sawEOS) {
                        break;
                    }
                    // advance returns false when there is no next sample; the task waits 2 s at a
                    // time for one unless a stop, a null sourceReady or an interrupt ends the
                    // wait.
                    while (activity.app.playing && !activity.app.extractor.advance()) {
                        if (activity.app.stopping
                                || activity.app.sourceReady == null
                                || Thread.interrupted())
                            break;
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                            break;
                        }
                    }
                    
                    // Waits up to 100 ms for one decoded block; each pass drains at most one.
                    final int outputBufIndex = codec.dequeueOutputBuffer(info, 100000);
                    
                    if (outputBufIndex >= 0) {
                        // buf.get copies info.size bytes to pcmBuffer starting at carried; clear
                        // is called through Buffer so the call binds to Buffer.clear(), which
                        // exists on every runtime, rather than to a ByteBuffer override that older
                        // Android runtimes lack.
                        final ByteBuffer buf = codecOutputBuffers[outputBufIndex];
                        // The decoded bytes are appended after the carried-over bytes, so the
                        // remainder of the previous block and the new data stay contiguous in
                        // pcmBuffer.
                        buf.get(pcmBuffer, carried, info.size);
                        ((Buffer) buf).clear();
                        // An empty output buffer, such as one carrying only a flag, is released
                        // without writing anything.
                        if (info.size > 0) {
                            int blockLength = info.size;
                            
                            if (channelCount != 2) {
                                // The returned length replaces blockLength, so every later step
                                // uses the converted size.
                                blockLength = AOAPlayerActivity.convertChannels(channelCount, pcmBuffer, carried, blockLength);
                            }
                            // Runs only when the source rate differs from 44100 Hz; blockLength
                            // then becomes the resampled length.
                            if (sampleRate != 44100) {
                                // resample bytes
                                if (rateRatio > 1) {
                                    // The 4 bytes held in lastFrame go in front of the block,
                                    // which is why extBuffer is 4 bytes longer than pcmBuffer. One
                                    // frame of 16-bit stereo is 4 bytes.
                                    System.arraycopy(lastFrame, 0, extBuffer, 0, 4);
                                    // The block is placed at offset 4, right behind the copied
                                    // frame, while blockLength passed on still counts only the
                                    // block itself.
                                    System.arraycopy(pcmBuffer, carried, extBuffer, 4, blockLength);
                                    blockLength = activity.resampleUp(rateRatio, extBuffer, blockLength,
                                            resampleBuffer, resampleBuffer.length, lastFrame);
                                }
                                // Compress bytes
                                if (rateRatio < 1)
                                    blockLength = AOAPlayerActivity.resampleDown(rateRatio, pcmBuffer, carried, blockLength,
                                            resampleBuffer, resampleBuffer.length);
                                
                                // The resampled bytes are copied back into pcmBuffer after the
                                // carried bytes, so local playback and the chunked sink path read
                                // from the same place whether or not resampling ran.
                                System.arraycopy(resampleBuffer, 0, pcmBuffer, carried, blockLength);
                            }
                            // If playLocally is false while playing, the same PCM goes to sink
                            // and secondarySink instead of the AudioTrack.
                            // play locally only when nothing is being streamed out
                            final boolean playLocally = activity.app.playing
                                            && activity.app.downloads.size() <= 0
                                            && (activity.app.cachedDownloads.size() <= 0 || !activity.app.hasVideo)
                                            && activity.app.audioBuffer.size() <= 0
                                            && activity.app.overlayBuffer.size() <= 0;
                            // Only the new block is written, starting after any carried bytes;
                            // carried bytes are not played on this path and carried is not
                            // changed.
                            if (playLocally) {
                                audioTrack.write(pcmBuffer, carried, blockLength);
                            } else if (activity.app.playing) {
                                
                                // s is declared outside the loop because its final value, the
                                // number of chunks sent, sets the new carried count.
                                int s;
                                // The decoded block is sent out in 1408-byte chunks, counted from
                                // the start of pcmBuffer, so carried-over bytes go out first. With
                                // carried 0 and blockLength 3000, chunks start at 0 and 1408; the
                                // loop stops at s 2 because 3000 < 4224.
                                for (s = 0; carried + blockLength >= (s + 1) * 1408
                                        && activity.app.playing; s++) {
                                    
                                    try {
                                        // Rechecked inside the loop so a stop from another thread
                                        // ends sending between two chunks.
                                        if (!activity.app.playing)
                                            break;
                                        try {
                                            if (activity.app.sink != null) {
                                                // Each chunk starts at s * 1408 in pcmBuffer; the
                                                // third argument is the negation of firstChunk, and
                                                // the sink is flushed after every chunk.
                                                activity.app.sink.write(pcmBuffer, s * 1408,
                                                        !activity.app.firstChunk);
                                                activity.app.sink.flush();
                                            }
                                            if (activity.app.secondarySink != null) {
                                                // secondarySink gets the same chunk offset, and it
                                                // gets it even when sink is null.
                                                activity.app.secondarySink.write(pcmBuffer, s * 1408);
                                            }
                                        } catch (NullPointerException e) {
                                            // best effort. Don't crash.
                                            e.printStackTrace();
                                        }
                                    } catch (RuntimeException e) {
                                        // A failure on one chunk is logged and the loop moves on
                                        // to the next chunk.
                                        e.printStackTrace();
                                    }
                                }
                                // keep the bytes that did not fill a whole chunk
                                carried = carried + blockLength - s * 1408;
                                // When the loop ends on its size condition, the remainder is
                                // always below 1408, so it fits in outBuff (44 * 32 = 1408 bytes).
                                // The remainder is moved through outBuff to the front of pcmBuffer.
                                // If playing was cleared mid-loop, the remainder can be larger and
                                // the copy is skipped.
                                if (carried <= 1408) {
                                    // With carried 0 and blockLength 3000, two chunks go out and
                                    // carried becomes 3000 - 2 * 1408 = 184; those 184 bytes move
                                    // to the front, and the next block is appended at offset 184.
                                    System.arraycopy(pcmBuffer, s * 1408, outBuff, 0, carried);
                                    System.arraycopy(outBuff, 0, pcmBuffer, 0, carried);
                                }
                            }
                        }
                        // Returns the buffer to the codec without rendering; only non-negative
                        // indexes are released, as the status codes below name no buffer.
                        codec.releaseOutputBuffer(outputBufIndex, false /* render */);
                        
                    } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        
                        // Indexes returned from now on refer to the new array, so the old one must
                        // not be used.
                        codecOutputBuffers = codec.getOutputBuffers();
                        
                    } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // The decoder's actual output rate and channel count replace the values
                        // read from the extractor's format, and the resampling ratio follows them.
                        format = codec.getOutputFormat();
                        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        rateRatio = 44100.0f / sampleRate;
                    }
                }
            }
            // Normal end of decoding: tags are blanked, progress updates stopped, and track and
            // codec released and nulled so the final cleanup does not release them again.
            try {
                activity.app.nowTitle = "";
                activity.app.nowArtist = "";
                activity.app.nowAlbum = "";
                activity.app.nowCover = null;
                activity.handler
                        .removeCallbacks(activity.progressTask);
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
                if (codec != null) {
                    try {
                        codec.stop();
                    } catch (IllegalArgumentException iae) {
                        iae.printStackTrace();
                    }
                    try {
                        codec.release();
                    } catch (IllegalArgumentException iae) {
                        iae.printStackTrace();
                    }
                    codec = null;
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            
            // The lock is released here, before any completion wait, so the next task may start
            // while this one still sends its broadcast.
            activity.app.playing = false;
            activity.app.playbackLock.release();
            // Completion is reported only when the end-of-stream flag was queued and the song is
            // still the current one.
            if (sawEOS
                    && (activity.app.keepAlive || activity.app.currentIndex == activity.app.playingIndex)) {
                // Waits for writerBusy to clear, 20 ms at a time, before resetting the position.
                while (!Thread.interrupted() && activity.app.writerBusy) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
                // Both positions are zeroed so the next play of a song starts from its beginning.
                activity.app.positionMs = 0;
                activity.app.pendingSeekMs = 0;
                activity.runOnUiThread(new SeekResetUiTask(this));
                // allow time for a seek
                
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                    e.printStackTrace();
                }
                Intent intent = new Intent();
                intent.setAction("onPlaySongCompletion");
                intent.putExtra("completedSongIndex", activity.app.playingIndex);
                // The title is only added when playingIndex is still inside the list; the index
                // itself is always sent.
                if (activity.app.playingIndex < activity.app.songList.size()) {
                    intent.putExtra("songTitle", activity.app.songList.get(
                            activity.app.playingIndex).get("songTitle"));
                }
                activity.app.broadcaster.send(intent);
                
            } else {
                // Reached after a stop, a replacement or a failed read; the caches are stopped
                // unless the same song is still current and its path resolves to the same source.
                try {
                    // A null from resolveSource or an out-of-range playingIndex throws a
                    // RuntimeException here, which is logged and skips the stop steps.
                    if (!((activity.app.keepAlive || activity.app.currentIndex == activity.app.playingIndex) && activity.app.currentSource.path
                            .equals(AppAOA.resolveSource(activity.app.songList.get(
                                    activity.app.playingIndex).get(
                                    "songPath")).path))) {
                        if (activity.app.videoCache != null && activity.app.cachedDownloads.size() > 0) {
                            activity.app.videoCache.stop();
                        }
                        
                        if (activity.app.cacheB != null && activity.app.overlayBuffer.size() > 0) {
                            activity.app.cacheB.stop();
                        }
                        // cacheA is stopped twice with a 50 ms pause between the calls.
                        if (activity.app.audioBuffer.size() > 0) {
                            if (activity.app.cacheA != null) {
                                activity.app.cacheA.stop();
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    try {
                                        Thread.sleep(25);
                                    } catch (InterruptedException ie) {
                                        ie.printStackTrace();
                                    }
                                    e.printStackTrace();
                                }
                                activity.app.cacheA.stop();
                            }
                        }
                        
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e2) {
                                e2.printStackTrace();
                            }
                            e.printStackTrace();
                        }
                        // Posted only after the caches were stopped and the 200 ms pause has
                        // passed.
                        activity.runOnUiThread(new PlaybackStopUiTask(this));
                        
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        } catch (IllegalArgumentException e) {
            // Covers the IllegalArgumentException that the AudioTrack constructor throws for
            // parameters it rejects, among others; the position is reset and completion is
            // broadcast.
            e.printStackTrace();
            activity.app.playing = false;
            while (!Thread.interrupted() && activity.app.writerBusy) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                    break;
                }
            }
            activity.app.positionMs = 0;
            activity.app.pendingSeekMs = 0;
            activity.runOnUiThread(new RuntimeErrorUiTask(this));
            try {
                Thread.sleep(200);
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
            Intent intent = new Intent();
            intent.setAction("onPlaySongCompletion");
            intent.putExtra("completedSongIndex", activity.app.playingIndex);
            if (activity.app.playingIndex < activity.app.songList.size()) {
                intent.putExtra("songTitle", activity.app.songList.get(
                        activity.app.playingIndex).get("songTitle"));
            }
            activity.app.broadcaster.send(intent);
        } catch (IllegalStateException e) {
            // Covers the IllegalStateException that codec or AudioTrack calls throw when made in
            // the wrong state; this wait for writerBusy is the only one here that does not also
            // stop on a pending interrupt.
            e.printStackTrace();
            activity.app.playing = false;
            while (activity.app.writerBusy) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                    break;
                }
            }
            activity.app.positionMs = 0;
            activity.app.pendingSeekMs = 0;
            activity.runOnUiThread(new StateErrorUiTask(this));
            try {
                Thread.sleep(200);
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
            Intent intent = new Intent();
            intent.setAction("onPlaySongCompletion");
            intent.putExtra("completedSongIndex", activity.app.playingIndex);
            if (activity.app.playingIndex < activity.app.songList.size()) {
                intent.putExtra("songTitle", activity.app.songList.get(
                        activity.app.playingIndex).get("songTitle"));
            }
            activity.app.broadcaster.send(intent);
        } catch (IndexOutOfBoundsException e) {
            // Reached when a decoded or resampled block does not fit in pcmBuffer; unlike the two
            // handlers above, no completion broadcast is sent.
            e.printStackTrace();
            activity.app.playing = false;
            while (!Thread.interrupted() && activity.app.writerBusy) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                    break;
                }
            }
            activity.app.positionMs = 0;
            activity.app.pendingSeekMs = 0;
            activity.runOnUiThread(new IndexErrorUiTask(this));
            try {
                Thread.sleep(200);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        } catch (NullPointerException npe) {
            // Covers getInteger on a missing key after a format change, among others; only the
            // shared cleanup below follows.
            npe.printStackTrace();
        }
        // Every path that does not return early ends here. An exception thrown while decoding
        // skipped the release after the decode loop, so the track, codec and lock are released
        // here; after a normal end they are null and the lock is no longer this task's.
        if (audioTrack != null)
            audioTrack.release();
        // Null after a normal end or when the decoder was never created.
        if (codec != null)
            codec.release();
        activity.app.playbackLock.release();
        if (activity.app.extractor != null) {
            activity.app.extractor.release();
            activity.app.extractor = null;
        }
        // playThread is cleared before onSongFinished is called, in the same order as the early
        // exits above.
        activity.app.playThread = null;
        activity.onSongFinished();
        activity.app.currentTitle = "";
    }
}
