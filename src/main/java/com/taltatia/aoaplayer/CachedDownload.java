/*
 * Declares the calls the player makes on a remote cast player: connection, playback, volume, mute
 * and session. Its two defaults route ServiceObject's bind and getHandle through setRegistry and
 * getRegistry, so an implementation stores the handle once.
 */
package com.taltatia.aoaplayer;

import java.io.IOException;
import java.net.InetAddress;

/**
 * A remote player. It is registered as a service, and the handle it is bound to is its registry.
 */
interface CachedDownload extends ServiceObject {
    void pause();

    void setVolume(float volume);

    void seek(long position);

    void setRegistry(ServiceHandle registry);

    void setAppId(String appId);

    void play(String path, long startPosition);

    void setMuted(boolean muted);

    ServiceHandle getRegistry();

    void setSessionId(String sessionId);

    void stop();

    String getDeviceName();

    boolean isPaused();

    Exception getLastError();

    /**
     * toggleCast calls this after registering the controller and reports an IOException with a
     * toast.
     */
    void connect() throws IOException;

    void disconnect();

    boolean isConnected();

    float getVolume();

    boolean supportsVolume();

    String getSessionId();

    InetAddress getDeviceAddress();

    int getDuration();

    @Override
    default void bind(ServiceHandle handle) {
        setRegistry(handle);
    }

    @Override
    default ServiceHandle getHandle() {
        return getRegistry();
    }
}
