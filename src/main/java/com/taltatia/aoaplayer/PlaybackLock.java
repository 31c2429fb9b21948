package com.taltatia.aoaplayer;

/**
 * Held by a song task while it prepares and decodes. Some exits of a task release it without
 * having taken it, so release only clears the flag and never counts.
 */
final class PlaybackLock {
    private boolean held;

    synchronized void acquire() {
        boolean interrupted = false;
        while (held) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        held = true;
        if (interrupted)
            Thread.currentThread().interrupt();
    }

    synchronized void release() {
        held = false;
        notifyAll();
    }
}
