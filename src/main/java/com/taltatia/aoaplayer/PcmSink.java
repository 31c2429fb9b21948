package com.taltatia.aoaplayer;

/** An output that takes decoded PCM in 1408-byte chunks; this program holds none. */
interface PcmSink {
    void write(byte[] data, int offset, boolean append);

    void write(byte[] data, int offset);

    void flush();
}
