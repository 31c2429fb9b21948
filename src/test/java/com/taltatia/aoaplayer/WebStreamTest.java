/*
 * Exercises the web-stream download path against a local HTTP server started for each test. The
 * request path picks the reply: "big" gives 150000 bytes instead of 1000, "missing" a 404,
 * "/type/x/y/" the content type, and "unsized" a body with no length. Tests either play a playlist
 * entry through the player and a WebViewActivity, or run a StreamDownloader directly. They then
 * check the downloaded file, the app's URL and title maps, the cookies and request count the
 * server saw, and the error path.
 */
package com.taltatia.aoaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.webkit.CookieManager;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class WebStreamTest {
    /**
     * Counts every request in the test; cookie holds the Cookie header of the latest request, or
     * null when it carried none.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private final AtomicReference<String> cookie = new AtomicReference<>();
    private HttpServer server;
    private String base;
    private AppAOA app;
    private AOAPlayerActivity player;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which base reads back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            cookie.set(exchange.getRequestHeaders().getFirst("Cookie"));
            String path = exchange.getRequestURI().getPath();
            byte[] body = new byte[path.contains("big") ? 150000 : 1000];
            if (path.contains("missing")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                // "/type/audio/mp4/..." chooses the content type; an "unsized" stream sends no length
                exchange.getResponseHeaders().set("Content-Type",
                        path.startsWith("/type/") ? path.split("/")[2] + "/" + path.split("/")[3] : "audio/mpeg");
                // With length 0 the server sends the body chunked, so the client sees no
                // Content-Length. Above, "/type/audio/mp4/clip.mp4" splits into "", "type",
                // "audio", "mp4", "clip.mp4", giving audio/mp4.
                exchange.sendResponseHeaders(200, path.contains("unsized") ? 0 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = (AppAOA) RuntimeEnvironment.getApplication();
        // Lets the extractor find tmp_online_content_ downloads under the DOWNLOAD key.
        TestMedia.install();
    }

    @After
    public void tearDown() throws InterruptedException {
        // Song tasks are joined before the server stops, so their posted work finishes within this
        // test.
        TestMedia.awaitSongTasks();
        server.stop(0);
    }

    /**
     * Counts completion broadcasts over a copy of the list, because song threads may add to it
     * meanwhile.
     */
    private int completions() {
        int count = 0;
        for (Intent intent : TestMedia.broadcasts(app))
            if ("onPlaySongCompletion".equals(intent.getAction()))
                count++;
        return count;
    }

    /** Taps the only song and hands its web source to a WebViewActivity, as the system would. */
    private void playFromList() throws Exception {
        ((ListView) player.findViewById(R.id.song_list)).performItemClick(null, 0, 0);
        ShadowActivity shadow = shadowOf(player);
        // Waits until the tap has started an activity for a result and app.playThread is null.
        TestMedia.await(() -> shadow.peekNextStartedActivityForResult() != null && app.playThread == null);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(1000, started.requestCode);
        // setup runs the WebViewActivity's lifecycle with the intent the player sent.
        Robolectric.buildActivity(WebViewActivity.class, started.intent).setup();
    }

    private static int downloadFiles() {
        // list returns null when the folder can't be read, which counts as zero files.
        String[] names = new File(System.getProperty("java.io.tmpdir")).list((dir, name) -> name.startsWith("tmp_online_content_"));
        return names == null ? 0 : names.length;
    }

    @Test
    public void streamPlaysWhileItDownloadsAndIsReusedByTitle() throws Exception {
        String url = base + "/big/song.mp3";
        File music = app.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        // A one-line playlist; its URL is later found under the title radio, the file name without
        // .m3u.
        Files.write(new File(music, "radio.m3u").toPath(), (url + "\n").getBytes());
        // Registered under DOWNLOAD, this track serves any download file the app opens, whatever
        // its random name.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(TestMedia.DOWNLOAD), TestMedia.audio(44100, 2), TestMedia.pcm(4096));
        player = Robolectric.buildActivity(AOAPlayerActivity.class).setup().get();

        playFromList();
        TestMedia.await(() -> completions() == 1);
        // The file holds the full 150000 bytes and is recorded under both its URL and the title.
        File first = new File(app.currentSource.path);
        assertTrue(app.currentSource.live);
        assertTrue(first.getName().endsWith(".mp3"));
        assertEquals(150000, first.length());
        assertEquals(first.getAbsolutePath(), app.urlFiles.get(url));
        assertEquals(url, app.titleUrls.get("radio"));

        int files = downloadFiles();
        playFromList();
        TestMedia.await(() -> completions() == 2);
        assertEquals(first.getAbsolutePath(), app.currentSource.path);
        assertEquals(files, downloadFiles());
        // The server saw two requests across both plays, while the replay used the same file and
        // added no download file.
        assertEquals(2, requests.get());
    }

    /** Runs one download on the test's thread, for a WebViewActivity that plays nothing itself. */
    private WebViewActivity download(String pageUrl) {
        if (player == null)
            player = Robolectric.buildActivity(AOAPlayerActivity.class).setup().get();
        // Left without setup; the test sets state by hand instead.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class).get();
        web.state = app;
        // run is called directly, so the download finishes before the assertions.
        new StreamDownloader(web, pageUrl, pageUrl).run();
        return web;
    }

    @Test
    public void extensionComesFromThePageUrlBeforeTheMimeType() {
        // An .mp3 in the URL beats a video type, and the query is ignored. An .mp4 URL served as
        // audio/mp4 becomes .m4a, video/webm with no extension gives .mp4, and text/plain gives
        // .tmp.
        download(base + "/type/video/mp4/show.mp3?x=1");
        assertTrue(app.currentFile.path.endsWith(".mp3"));
        download(base + "/type/audio/mp4/clip.mp4");
        assertTrue(app.currentFile.path.endsWith(".m4a"));
        download(base + "/type/video/mp4/clip.mp4");
        assertTrue(app.currentFile.path.endsWith(".mp4"));
        download(base + "/type/video/webm/clip");
        assertTrue(app.currentFile.path.endsWith(".mp4"));
        download(base + "/type/text/plain/page");
        assertTrue(app.currentFile.path.endsWith(".tmp"));
    }

    @Test
    public void onlyCompleteSizedDownloadsAreReusedAndSomeStationsNeverReuse() {
        app.currentTitle = "song";
        // A reply without a length is never recorded, so each download of it gets a new file.
        download(base + "/unsized.mp3");
        assertTrue(app.urlFiles.isEmpty());
        String unsized = app.currentFile.path;
        download(base + "/unsized.mp3");
        assertNotEquals(unsized, app.currentFile.path);

        // A sized reply is recorded under its URL, and the next download reuses that path unless
        // the station type is Nova.
        download(base + "/sized.mp3");
        String sized = app.currentFile.path;
        assertEquals(sized, app.urlFiles.get(base + "/sized.mp3"));
        download(base + "/sized.mp3");
        assertEquals(sized, app.currentFile.path);
        app.stationType = StationType.Nova;
        download(base + "/sized.mp3");
        assertNotEquals(sized, app.currentFile.path);
    }

    @Test
    public void streamRequestsCarryOnlyTheCookiesOfTheStreamsHost() {
        CookieManager.getInstance().setCookie(base, "session=page");
        download(base + "/song.mp3");
        assertEquals("session=page", cookie.get());
        // a page on this host whose stream is on another host
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class).get();
        web.state = app;
        new StreamDownloader(web, base + "/page", base.replace("127.0.0.1", "localhost") + "/song.mp3").run();
        assertEquals(2, requests.get());
        assertNull(cookie.get());
    }

    /** How many descriptors this process holds open on the file. */
    private static int openDescriptors(String path) throws Exception {
        // Link targets in /proc/self/fd are resolved paths, so the file's path is made canonical
        // before comparing.
        String target = new File(path).getCanonicalPath();
        int count = 0;
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    if (Files.readSymbolicLink(fd).toString().equals(target))
                        count++;
                } catch (IOException e) {
                    // closed while the folder was read
                }
            }
        }
        return count;
    }

    @Test
    public void aStreamWithNoAudioTrackIsProbedChunkAfterChunkWithoutKeepingFilesOpen() throws Exception {
        // No track is added for DOWNLOAD in this test, so the extractor finds none. The whole
        // 150000 bytes still arrive, and no descriptor stays open on the file.
        download(base + "/big/noise.mp3");
        assertEquals(150000, new File(app.currentFile.path).length());
        assertEquals(0, openDescriptors(app.currentFile.path));
    }

    @Test
    public void missingOrRefusedStreamsEndWithTheErrorToastAndNoPlayback() throws Exception {
        // Binding a socket and then closing it leaves a port where connections are refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        for (String url : new String[]{base + "/missing.mp3", "http://127.0.0.1:" + closed.getLocalPort() + "/a.mp3"}) {
            // Cleared for each URL so that the wait below sees this URL's toast.
            ShadowToast.reset();
            WebViewActivity web = download(url);
            TestMedia.await(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Sorry, something wrong with your network or OS", ShadowToast.getTextOfLatestToast());
            // Both failures leave the app stopping and not downloading, with no stream input and
            // no play thread.
            assertTrue(app.stopping);
            assertFalse(app.downloading);
            assertNull(web.streamData.input);
            assertNull(app.playThread);
        }
    }
}
