/*
 * The constructor opens the source by file descriptor, selects its first audio track, creates the
 * output file in the cache directory, writes a provisional header for wav, publishes the path on
 * the app and only then starts the decoding thread. run feeds the extractor's samples to a
 * MediaCodec decoder and appends each decoded buffer to the output. The finished flag that run
 * sets at the end is what writes reports, so a MediaStream serving the file keeps waiting for more
 * bytes until then. For wav the header is rewritten with the real length once decoding ends.
 */
package com.taltatia.aoaplayer;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Decodes a source's audio to 16-bit PCM on its own thread, into a file that is served while it
 * grows: "wav" puts a wav header in front, "pcm" writes the bare samples. The output path is in
 * the app's wavPath or pcmPath once the constructor returns.
 */
final class TranscodeSession implements Runnable {
    private final String outputPath;
    private final boolean wav;
    private final MediaExtractor extractor = new MediaExtractor();
    private final MediaFormat format;
    private final FileOutputStream output;
    private volatile boolean finished;

    TranscodeSession(AppAOA app, String kind, SongSource source) throws IOException {
        wav = kind.equals("wav");
        try (FileInputStream input = new FileInputStream(source.path)) {
            extractor.setDataSource(input.getFD());
        }
        MediaFormat audio = null;
        // The loop stops at the first track whose MIME type begins with "audio/"; any later audio
        // tracks are ignored.
        for (int i = 0; i < extractor.getTrackCount() && audio == null; i++) {
            if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                extractor.selectTrack(i);
                audio = extractor.getTrackFormat(i);
            }
        }
        // Without an audio track no output file is made and neither wavPath nor pcmPath changes.
        if (audio == null) {
            extractor.release();
            throw new IOException("No audio track in " + source.path);
        }
        format = audio;
        // Any kind other than "wav" gets bare samples; the kind only names the suffix, as in
        // ".pcm".
        File file = File.createTempFile("transcode_", "." + kind, app.getCacheDir());
        outputPath = file.getAbsolutePath();
        output = new FileOutputStream(file);
        // The placeholder data size is 0xffffffff - 36, so the RIFF size field, data size plus 36,
        // comes out as 0xffffffff.
        if (wav) {
            // the sizes are unknown until decoding ends; players stream a wav with maximal sizes
            output.write(wavHeader(format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                    format.getInteger(MediaFormat.KEY_CHANNEL_COUNT), 0xffffffffL - 36));
            app.wavPath = outputPath;
        } else {
            app.pcmPath = outputPath;
        }
        // Started last, so run sees the format, the open output and the published path.
        new Thread(this, "TranscodeSession").start();
    }

    /** Whether path is this session's output and still being written. */
    boolean writes(String path) {
        // Once finished is set this is false even for the session's own path, so MediaStream.read
        // stops sleeping and returns -1 at end of file.
        return !finished && outputPath.equals(path);
    }

    @Override
    public void run() {
        MediaCodec codec = null;
        long dataLength = 0;
        try {
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            // Each turn offers at most one input buffer, until end of stream is queued, and takes
            // at most one output buffer; negative dequeue results such as a timeout are passed
            // over, and the loop ends only on an output buffer flagged end of stream.
            while (true) {
                if (!inputDone) {
                    int in = codec.dequeueInputBuffer(10000);
                    if (in >= 0) {
                        int size = extractor.readSampleData(codec.getInputBuffer(in), 0);
                        // readSampleData returns a negative size once the track has no more
                        // samples; that turn queues an empty buffer flagged end of stream, hence
                        // the Math.max below.
                        inputDone = size < 0;
                        codec.queueInputBuffer(in, 0, Math.max(size, 0), extractor.getSampleTime(),
                                inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        extractor.advance();
                    }
                }
                int out = codec.dequeueOutputBuffer(info, 10000);
                if (out >= 0) {
                    ByteBuffer buffer = codec.getOutputBuffer(out);
                    // Only info.size bytes from info.offset are copied, so a buffer of size 0,
                    // such as a bare end-of-stream buffer, writes nothing.
                    byte[] samples = new byte[info.size];
                    buffer.position(info.offset);
                    buffer.get(samples);
                    output.write(samples);
                    dataLength += samples.length;
                    codec.releaseOutputBuffer(out, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                        break;
                }
            }
            // The stream is closed before the header is rewritten; writes still reports true until
            // the finally block runs.
            output.close();
            if (wav) {
                // Mode "rw" keeps the file's contents and the write starts at offset 0, so only
                // the 44 header bytes change: for 4096 data bytes the RIFF size becomes 4132.
                try (RandomAccessFile file = new RandomAccessFile(outputPath, "rw")) {
                    file.write(wavHeader(format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                            format.getInteger(MediaFormat.KEY_CHANNEL_COUNT), dataLength));
                }
            }
        } catch (IOException | RuntimeException e) {
            // On this path a wav header keeps its placeholder sizes.
            Log.d("TranscodeSession", "transcoding stopped", e);
        } finally {
            if (codec != null)
                codec.release();
            extractor.release();
            // Set on every exit, success or failure, so readers waiting on the growing file always
            // reach an end.
            finished = true;
        }
    }

    /**
     * A 44-byte PCM wav header in little-endian order; the RIFF size counts the 36 header bytes
     * after that field plus the data. For 44100 Hz stereo the byte rate is 44100 * 2 * 2 = 176400
     * and the block align is 4.
     */
    private static byte[] wavHeader(int sampleRate, int channels, long dataLength) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt((int) (dataLength + 36)).put("WAVE".getBytes());
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels);
        header.putInt(sampleRate).putInt(sampleRate * channels * 2).putShort((short) (channels * 2))
                .putShort((short) 16);
        header.put("data".getBytes()).putInt((int) dataLength);
        return header.array();
    }
}
