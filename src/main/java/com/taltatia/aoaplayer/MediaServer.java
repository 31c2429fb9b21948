package com.taltatia.aoaplayer;

import android.util.Log;

import com.google.android.gms.cast.CastDevice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The HTTP server that cast devices fetch media from: each entry of streams is served at
 * "/" + its name.
 */
final class MediaServer {
    private final AppAOA app;
    final Map<String, MediaHandler> streams = new ConcurrentHashMap<>();
    final HttpServer httpServer;
    /** The length of the source being cast, or -1 when a download sent none. */
    volatile long contentLength;

    MediaServer(AppAOA app) throws IOException {
        this.app = app;
        httpServer = new HttpServer();
    }

    AppAOA getApp() {
        return app;
    }

    /** The discovered device of that name, or null when discovery does not list it. */
    CastDevice findDevice(String name, CachedDownload controller) throws IOException {
        for (CastDevice device : CastDevice.discover()) {
            if (device.e().equals(name)) {
                app.foundDevices.put(name, device);
                return device;
            }
        }
        Log.d("MediaServer", "no device " + name + " for " + controller);
        return null;
    }

    /**
     * The address devices reach this server at: the setting media.host, else this machine's
     * first IPv4 network address.
     */
    static String getHostAddress() {
        String host = System.getProperty("media.host");
        if (host != null)
            return host;
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(network.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address)
                        return address.getHostAddress();
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    /** Accepts connections on an ephemeral port, each served on its own thread. */
    final class HttpServer implements Runnable {
        private final ServerSocket socket = new ServerSocket(0);

        HttpServer() throws IOException {
            Thread thread = new Thread(this, "MediaServer");
            thread.setDaemon(true);
            thread.start();
        }

        int getPort() {
            return socket.getLocalPort();
        }

        @Override
        public void run() {
            while (true) {
                try {
                    Socket client = socket.accept();
                    new Thread(() -> serve(client)).start();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }

        private void serve(Socket client) {
            try (Socket connection = client) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        connection.getInputStream(), StandardCharsets.ISO_8859_1));
                String[] request = String.valueOf(reader.readLine()).split(" ");
                // the headers are not needed
                for (String line = reader.readLine(); line != null && !line.isEmpty(); )
                    line = reader.readLine();
                OutputStream out = connection.getOutputStream();
                MediaHandler handler = request.length > 1 ? streams.get(request[1].substring(1)) : null;
                if (handler == null) {
                    out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                            .getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    handler.handle(out);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
