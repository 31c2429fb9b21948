package com.taltatia.aoaplayer;

/**
 * Held by a song task while it prepares and decodes. Some exits of a task release it without
 * having taken it, so release frees it only for the thread that holds it and never counts; and a
 * task that ended on an error path without releasing it no longer holds it.
 */
final class PlaybackLock {
    private Thread owner;

    synchronized void acquire() {
        boolean interrupted = false;
        while (owner != null && owner.isAlive()) {
            try {
                wait(100);
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        owner = Thread.currentThread();
        if (interrupted)
            Thread.currentThread().interrupt();
    }

    synchronized void release() {
        // an exit that never took the lock must not free it for the song that holds it
        if (owner != Thread.currentThread())
            return;
        owner = null;
        notifyAll();
    }
}
