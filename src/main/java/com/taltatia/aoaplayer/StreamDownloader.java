/*
 * Downloads a remote media stream on a background thread into a temporary file, and starts
 * playback once enough bytes have arrived and a media probe finds an audio track. run() holds
 * activity.downloadLock for the whole transfer. Progress is kept in activity.state fields such as
 * downloading, downloadDone, downloadPaused, downloadThread and currentFile, which the activity
 * reads and changes from other threads; clearing downloading or interrupting downloadThread ends
 * the read loop. A page whose file was already fully saved for the current title can be replayed
 * from disk instead. Exits report back through onDownloadFinished or onDownloadError.
 */
package com.taltatia.aoaplayer;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;

final class StreamDownloader implements Runnable {
    /**
     * The address actually fetched; pageUrl, not this, keys the caches, guides the extension
     * choice and is passed to playFile.
     */
    private final String url;

    private final String pageUrl;

    /**
     * Checked before each playFile call in run; as a final true value it lets both calls go ahead.
     */
    private final boolean startPlayback = true;

    final WebViewActivity activity;

    StreamDownloader(WebViewActivity webViewActivity, String pageUrl, String url) {
        activity = webViewActivity;
        this.pageUrl = pageUrl;
        this.url = url;
    }

    @Override
    public final void run() {
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        FileInputStream fileInputStream = null;
        // These two calls run before the lock is taken, so they happen even while an earlier
        // download still holds it; this thread then waits for that download to leave its block.
        activity.state.resetPlayer();
        activity.prepareDownload();
        // Holding the lock for the whole body makes downloads run one at a time in the order they
        // obtain it.
        synchronized (activity.downloadLock) {
			// Samples from the sample-host prefix all get one fixed title, so they share a single
			// titleUrls entry.
			if(activity.state.stationType == StationType.BeatPort) {
				if (pageUrl.startsWith("https://geo-samples.beatport")) {
					activity.state.currentTitle = "beatport sample";
				}
			}
            // Recording the thread lets other code interrupt it, which the loop condition checks;
            // the three flags are reset for the new transfer.
            activity.state.downloadThread = Thread.currentThread();
            activity.state.downloading = true;
            activity.state.downloadDone = false;
            activity.state.downloadPaused = false;
            // Carries the mime type, encoding, input stream and ready flag for the player; error
            // paths set ready with a null input.
            final StreamData streamData = new StreamData(activity);
            URL url;
            try {
                url = new URL(this.url);
                // The cookies the WebView holds for the stream URL go on the stream request, so a
                // page's cookies never reach a stream on another host.
                final String cookies = CookieManager.getInstance().getCookie(this.url);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                if(cookies != null) {
                	connection.setRequestProperty("Cookie", cookies);
                }
                // The connect timeout is 15 s and the read timeout 13 s; a read that times out
                // surfaces as an IOException in the read loop below.
                connection.setDefaultUseCaches(true);
                connection.setInstanceFollowRedirects(true);
                connection.setReadTimeout(13000);
                connection.setConnectTimeout(15000);
                // getResponseCode sends the request; with instance redirects on, HttpURLConnection
                // follows same-protocol redirects itself, so a 301, 302 or 303 mostly reaches here
                // on a protocol change such as http to https.
                int status = connection.getResponseCode();
                boolean redirected = false;
                if (status != HttpURLConnection.HTTP_OK) {
                    if (status == HttpURLConnection.HTTP_MOVED_TEMP || status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_SEE_OTHER) {
                        redirected = true;
                    }
                }
                // Only one redirect hop is handled by hand. The new request carries the server's
                // Set-Cookie value instead of the WebView cookies, and a missing Location makes
                // new URL throw MalformedURLException, handled below.
                if (redirected) {
                    String newUrl = connection.getHeaderField("Location");
                    String cookie = connection.getHeaderField("Set-Cookie");
                    connection = (HttpURLConnection) new URL(newUrl).openConnection();
                    connection.setRequestProperty("Cookie", cookie);
                    connection.setReadTimeout(13000);
                    connection.setConnectTimeout(15000);
                }
                // A ProtocolException from the HTTP stack switches to a hand-written request on a
                // plain socket, whose input then includes the server's response header lines.
                try {inputStream = connection.getInputStream();}
                catch (ProtocolException e) {
                    inputStream = null;
                    // Retry as a raw ICY request over a socket
                    try {
                        // Host, port and path come from the first URL; a URL that gives no port
                        // uses its protocol's default, and one with no path asks for "/".
                        final Socket socket = new Socket(url.getHost(), url.getPort() < 0 ? url.getDefaultPort() : url.getPort());
                        final String userAgent = "WinampMPEG/5.09";
                        socket.getOutputStream().write(("GET " + (url.getFile().isEmpty() ? "/" : url.getFile()) + " HTTP/1.0\r\nuser-agent: " + userAgent + "\r\nIcy-MetaData: 1\r\n" + "Connection: keep-alive\r\n\r\n").getBytes());
                        inputStream = socket.getInputStream();
                    }
                    catch(UnknownHostException e2) {
                        // On any of these failures inputStream stays null, so the download ends in
                        // the "Stream is null" branch below.
                        e.printStackTrace();
                    }
                    catch(IOException ex) {
                    	e.printStackTrace();
                    }
                    catch(IllegalArgumentException iae) {
                    	e.printStackTrace();
                    }
                }
                if (inputStream != null) {
                	streamData.mimeType = connection.getContentType();
                	streamData.contentEncoding = connection.getContentEncoding();
     				// A missing content type becomes audio/mpeg, which the extension choice below
     				// maps to .mp3 through its "audio" test.
     				if(streamData.mimeType == null) { 
                		Log.d("Downloading AFTER", "mime type = NULL, manually set to audio/mpeg");
                		streamData.mimeType = "audio/mpeg";
                	}
                	// AAC streams end here at once for every station type but one, and ASF streams
                	// end after a toast; both close the stream and report finished, not error.
                	if (streamData.mimeType.contains("aac") && activity.state.stationType != StationType.Kuwo) {
                		activity.state.downloadThread = null;
                		activity.state.statusText = "";
                        activity.state.downloading = false;
                        activity.state.downloadDone = true;
                		activity.onDownloadFinished();
                		inputStream.close();
                		return;
                	}
                	else if(streamData.mimeType.contains("asf")) {
                		activity.runOnUiThread(new Runnable() {
                			public void run() {
                				Toast.makeText(activity, "This station use ASF format, that currently is not support in this app, try others", Toast.LENGTH_LONG).show();
                			}
                		});
                		activity.state.downloadThread = null;
                		activity.state.statusText = "";
                        activity.state.downloading = false;
                        activity.state.downloadDone = true;
                		activity.onDownloadFinished();
                		inputStream.close();
                		return;
                	}
                	// The page URL is tried first, then the mime type. Example: a page URL
                	// containing ".mp4" with type "audio/mp4" skips the .mp4 case because the type
                	// holds "audio", and then maps to ".m4a". If nothing matches, the extension
                	// stays null and createTempFile uses ".tmp".
                	String streamExtension = null;
                	if (pageUrl.endsWith(".mp3") || pageUrl.contains(".mp3")) {streamExtension = ".mp3";}
                	else if ((pageUrl.endsWith(".mp4") || pageUrl.contains(".mp4")) && !streamData.mimeType.contains("audio")) {streamExtension = ".mp4";}
                	else if (pageUrl.endsWith(".m4a") || pageUrl.contains(".m4a")) {streamExtension = ".m4a";}
                	else {
                		if (streamData.mimeType.contains("mp3")) {streamExtension = ".mp3";}
                		else if(streamData.mimeType.contains("audio/mp4") || streamData.mimeType.contains("mp4a")) {streamExtension = ".m4a";}
                		else if(streamData.mimeType.contains("mp4")) {streamExtension = ".mp4";}
                		else if(streamData.mimeType.contains("audio")) {streamExtension = ".mp3";}
                		else if(streamData.mimeType.contains("video")) {streamExtension = ".mp4";}
                	}
                    // titleUrls maps a title to the page URL last downloaded for it; urlFiles maps
                    // a page URL to a file path and is filled only when a download completes. A
                    // cached file is looked up when the page URL matches, or for some station
                    // types whatever the page URL; the listed live station types never use it.
                    String cachedPageUrl = activity.state.titleUrls.get(activity.state.currentTitle);
                    String cachedFile = null;
                    if(cachedPageUrl != null) {
						if((cachedPageUrl.equals(pageUrl) || activity.state.stationType == StationType.Youtube || activity.state.stationType == StationType.SoundCloud || (activity.state.stationType == StationType.BeatPort && !pageUrl.startsWith("https://geo-samples.beatport"))) && activity.state.stationType != StationType.Nova && activity.state.stationType != StationType.FIFM && activity.state.stationType != StationType.FM && activity.state.stationType != StationType.TamilRadios && activity.state.stationType != StationType.IndianRadios && activity.state.stationType != StationType.SkunkRadio && activity.state.stationType != StationType.ABACast) {
							cachedFile = activity.state.urlFiles.get(cachedPageUrl);
						}
					}
                    // Reuse is also skipped for one station type and for one exact title of
                    // another type.
                    if(cachedFile != null && activity.state.stationType != StationType.SkunkRadio && (activity.state.stationType != StationType.KoolDogMusic || !activity.state.currentTitle.equals("彩铃列表 - 酷狗音乐"))) {
                        final File sampleFile = new File(cachedFile);
                        // Reuse needs the file on disk and a server length above 1; an unknown
                        // length is -1, so streams without a length are fetched again. If the file
                        // is gone, the code falls through to a fresh download.
                        if(sampleFile.exists() && connection.getContentLength() > 1) {
                        	streamData.input = new FileInputStream(sampleFile);
                        	streamData.ready = true;
                        	activity.state.currentFile = new StreamFile(sampleFile.getAbsolutePath(), connection.getContentLength(), streamData.mimeType);
                            activity.state.downloading = false;
                            activity.state.downloadDone = true;
                        	if(this.startPlayback) {
                                activity.state.loadedTitle = activity.state.currentTitle;
                                activity.playFile(sampleFile, pageUrl, true);
                        	}
                        	// The reused file is complete, so the player may end at its last sample.
                        	activity.onDownloadFinished();
                    		activity.state.downloadThread = null;
                    		activity.state.statusText = "";
                    		inputStream.close();
                        	return;
                        }
                    }
                    else {
                    	// In radio mode, a page already recorded for this title but with no
                    	// reusable file is not fetched again; the download ends as finished.
                    	if(activity.state.radioMode && cachedPageUrl != null && cachedPageUrl.equals(pageUrl)) {
                    		activity.state.downloadThread = null;
                    		activity.state.statusText = "";
                            activity.state.downloading = false;
                            activity.state.downloadDone = true;
                    		activity.onDownloadFinished();
                    		inputStream.close();
                    		return;
                    	}
                    }
                    // The file is opened in append mode and grows as chunks arrive.
                    File sampleFile = File.createTempFile("tmp_online_content_", streamExtension);
                    fileOutputStream = new FileOutputStream(sampleFile, true);
                    // An empty titleUrls means nothing is recorded yet, so the title history is
                    // cleared to match.
                    if(activity.state.titleUrls.size() == 0) {
                    	activity.state.titleHistory.clear();
                    }
                	// The title is mapped to this page before any data arrives, while urlFiles
                	// gets the file only on completion.
                	activity.state.titleUrls.put(activity.state.currentTitle, pageUrl);
                    activity.state.loadedTitle = activity.state.currentTitle;
                	// totalLength comes from getContentLength, which is -1 when the server gives
                	// no length; the loop treats a negative length as a stream with no end.
                	activity.state.currentFile = new StreamFile(sampleFile.getAbsolutePath(), connection.getContentLength(), streamData.mimeType);
                    
                    final byte[] buffer = new byte[8192];
                    // tries is one counter shared by read errors and probe errors, and no
                    // successful read resets it. Example: after 20 failed probes, 5 read errors
                    // reach the read limit of 25.
                    int length, tries = 0;
                    boolean playable = false;
                    activity.state.downloadPaused = false;
                    
                    // Keep downloading while a player is attached and the file is incomplete
                    do {
                    	// While paused, the loop sleeps 200 ms per pass without reading. continue
                    	// still evaluates the loop condition, so a stop request works during a
                    	// pause; an interrupt is set again so that the condition sees it.
                    	if(activity.state.downloadPaused) {
                    		try {
                    			Thread.sleep(200);
                    		}
                    		catch(InterruptedException e) {
                    			e.printStackTrace();
                    			Thread.currentThread().interrupt();
                    		}
                    		continue;
                    	}
                        try {
                            length = inputStream.read(buffer, 0, buffer.length);
                        }
                        catch(IOException e) {
                            e.printStackTrace();
                            tries++;
                            // Up to 24 read errors are retried with a 1 s pause each; the 25th
                            // stops the download.
                            if(tries < 25) {
                            	Log.d("Get Data Source", "Looks like there's a network error, continue");
                            	try {
                    				Thread.sleep(1000);
                    			}
                    			catch(InterruptedException ie) {
                    				ie.printStackTrace();
                    				Thread.currentThread().interrupt();
                    			}
                            	continue;
                            }
                            // This path clears radioMode and autoNext and calls onDownloadError;
                            // the break then still reaches onDownloadFinished after the loop.
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(activity.getBaseContext(), "Sorry, something wrong with your network while downloading, the Radio/Show will stop", Toast.LENGTH_LONG).show();
                                }
                            });
                            activity.state.statusText = "";
                            activity.state.downloading = false;
                    		activity.state.radioMode = false;
                    		activity.state.autoNext = false;
            				activity.onDownloadError();
                            break;
                        }
                        // read returns -1 at end of stream, ending the loop, and 0 when no bytes
                        // came, which takes the short sleep branch.
                        if (length < 0) {
                            break;
                        }
                        else if (length > 0) {
                            fileOutputStream.write(buffer, 0, length);
                            fileOutputStream.flush();
                            // Probing starts once the file passes 102400 bytes, or 144000 for two
                            // station types. Until a probe succeeds, every later chunk opens the
                            // file again and probes once more.
                            int probeSize = 102400;
                            if(activity.state.stationType == StationType.MixCloud || activity.state.stationType == StationType.PromoDJ) { probeSize = 144000; }
                            if (!playable && sampleFile.length() > probeSize) {
                            	// The reader is given to streamData before probing, so a
                            	// successful probe leaves the player an open stream on the file
                            	// still being written.
                            	fileInputStream = new FileInputStream(sampleFile);
                            	streamData.input = fileInputStream;
                            	streamData.ready = true;
                                final MediaExtractor probe = new MediaExtractor();
                                try {
                                    // The file counts as playable only if at least one track's
                                    // mime type starts with "audio/"; a video-only file keeps
                                    // being probed.
                                    probe.setDataSource(fileInputStream.getFD());
                                    boolean hasAudio = false;
                                    for(int i = 0; i < probe.getTrackCount(); i++) {
                                    	MediaFormat trackFormat = probe.getTrackFormat(i);
                                    	String trackMime = trackFormat.getString(MediaFormat.KEY_MIME);
                                    	if(trackMime.startsWith("audio/")) {hasAudio = true;}
                                    }
                                    if(hasAudio) {
                                    	// Once playable is set no further probe runs, and the
                                    	// finally block leaves this reader open for streamData.
                                    	playable = true;
                        				if(this.startPlayback) {
                                    		activity.playFile(sampleFile, pageUrl, true);
                        				}
                                    }
                                }
                                catch(IOException ex) {
                                    // An interrupt during the 100 ms pause closes the streams and
                                    // leaves the loop; the code after the loop closes them again.
                                    try {Thread.sleep(100);}
                                    catch(InterruptedException e) {
                                        e.printStackTrace();
                                        inputStream.close();
                        	            fileOutputStream.close();
                                        fileInputStream.close();
                                        break;
                                    }
                                    fileInputStream.close();
                                	tries++;
                                	ex.printStackTrace();
                                	// A known-length download gives up once more than one eighth
                                	// of it is on disk without a successful probe. Example: with a
                                	// length of 8,000,000 it stops past 1,000,000 bytes. Otherwise
                                	// it stops at 200 shared tries.
                                	if(activity.state.currentFile.totalLength > 0 && sampleFile.length() > (activity.state.currentFile.totalLength/8)) {
                                        Log.d("Download datasource 1", "More 10% of file downloaded with Exception, Quit Download! ");
                                    	activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                Toast.makeText(activity.getBaseContext(), "Sorry, something wrong with your network while downloading, the Radio/Show will stop", Toast.LENGTH_LONG).show();
                                            }
                                        });
                                        break;
                                	}
                                	if(tries >= 200) {
                                        Log.d("Download datasource", "More Than 200 IOException, Quit Download! ");
                                    	activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                Toast.makeText(activity.getBaseContext(), "Sorry, something wrong with your network while downloading, the Radio/Show will stop", Toast.LENGTH_LONG).show();
                                            }
                                        });
                                        break;
                                	}
                                }
                                catch(IllegalStateException e) {
                                    try {Thread.sleep(100);}
                                    catch(InterruptedException ie) {
                                        ie.printStackTrace();
                                        inputStream.close();
                        	            fileOutputStream.close();
                                        fileInputStream.close();
                                    	break;
                                	}
                                	tries++;
                                	e.printStackTrace();
                                	// Same one-eighth rule as for IOException, but this error type
                                	// stops at 100 shared tries, and its reader is closed by the
                                	// finally block.
                                	if(activity.state.currentFile.totalLength > 0 && sampleFile.length() > (activity.state.currentFile.totalLength/8)) {
                                        Log.d("Download datasource 2", "More 10% of file downloaded with IllegalStateException, Quit Download! ");
                                    	activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                Toast.makeText(activity.getBaseContext(), "Sorry, something wrong with your network while downloading, the Radio/Show will stop", Toast.LENGTH_LONG).show();
                                            }
                                        });
                                        break;
                                	}
                                	if(tries >= 100) {
                                        Log.d("Download datasource", "More Than 100 IllegalStateException, Quit Download! ");
                                    	activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                Toast.makeText(activity.getBaseContext(), "Sorry, something wrong with your network while downloading, the Radio/Show will stop", Toast.LENGTH_LONG).show();
                                            }
                                        });
                                        break;
                                	}
                                }
                                finally {
                                    // A probe that found no audio track leaves no stream open for
                                    // the next chunk's probe, and every probe's extractor is released.
                                    if (!playable) {fileInputStream.close();}
                                    probe.release();
                                }
                            }
                        }
                        else {
                            // When read returns no bytes, a 300 ms pause keeps the loop from
                            // spinning.
                            try {Thread.sleep(300);}
                            catch(InterruptedException e) {
                                e.printStackTrace();
                                inputStream.close();
                	            fileOutputStream.close();
                                if(fileInputStream != null) {fileInputStream.close();}
                                break;
                            }
                        }
                    } while (activity.state.player != null && activity.state.downloading && !Thread.interrupted()
                            && (sampleFile.length() < activity.state.currentFile.totalLength || activity.state.currentFile.totalLength < 0));
                    activity.state.downloadDone = true;
                    activity.state.downloading = false;
                    // Only a file whose size equals the server length is recorded for reuse; a -1
                    // length never matches, so such streams are never cached.
                    if(sampleFile.length() == activity.state.currentFile.totalLength) {
                    	activity.state.urlFiles.put( pageUrl, sampleFile.getAbsolutePath());
                    }
                    inputStream.close();
                    fileOutputStream.close();
                    if(fileInputStream != null) {fileInputStream.close();}
                    // Reached after the read-error break as well, so that path gets both the error
                    // and the finished callback.
                    activity.onDownloadFinished();
                }
                else {
                	// Reached when the socket fallback failed; the download reports finished, not
                	// error.
                	activity.state.downloadThread = null;
                	activity.state.statusText = "";
                    Log.d("download url or play", "Stream is null");
                    activity.state.downloading = false;
                    activity.state.downloadDone = true;
                	activity.onDownloadFinished();
                	return;
                }
            } 
            catch (MalformedURLException e) {
            	streamData.input = null;
            	streamData.ready = true;
    			if(inputStream != null) {
    				try{inputStream.close();}
    				catch(IOException ioe) {ioe.printStackTrace();}
    			}
    			if(fileOutputStream != null) {
    				try{fileOutputStream.close();}
    				catch(IOException ioe) {ioe.printStackTrace();}
    			}
    			if(fileInputStream != null) {
    				try{fileInputStream.close();}
    				catch(IOException ioe) {ioe.printStackTrace();}
    			}
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(activity.getBaseContext(), "Sorry, something wrong with your network", Toast.LENGTH_LONG).show();
                    }
                });
                e.printStackTrace();
                activity.state.statusText = "";
                activity.state.downloading = false;
				activity.state.downloadDone = true;
	    		activity.state.radioMode = false;
	    		activity.state.autoNext = false;
                activity.onDownloadError();
            } 
            catch (FileNotFoundException e) {
            	streamData.input = null;
            	streamData.ready = true;
    			if(inputStream != null) {
    				try{inputStream.close();}
    				catch(IOException ioe) {ioe.printStackTrace();}
    			}
    			if(fileOutputStream != null) {
    				try{fileOutputStream.close();}
    				catch(IOException ioe) {ioe.printStackTrace();}
    			}
    			if(fileInputStream != null) {
    				try{fileInputStream.close();}
    				catch(IOException ioe) {ioe.printStackTrace();}
    			}
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(activity.getBaseContext(), "Sorry, something wrong with your network or OS", Toast.LENGTH_LONG).show();
                    }
                });
                e.printStackTrace();
                activity.state.statusText = "";
                activity.state.downloading = false;
    			activity.state.downloadDone = true;
	    		activity.state.radioMode = false;
	    		activity.state.autoNext = false;
                activity.onDownloadError();
            }
            catch (IOException e) {
            	streamData.input = null;
            	streamData.ready = true;
    			if(inputStream != null) {
    				try{inputStream.close();}
    				catch(IOException ioe) {ioe.printStackTrace();}
    			}
    			if(fileOutputStream != null) {
    				try{fileOutputStream.close();}
    				catch(IOException ioe) {ioe.printStackTrace();}
    			}
    			if(fileInputStream != null) {
    				try{fileInputStream.close();}
    				catch(IOException ioe) {ioe.printStackTrace();}
    			}
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(activity.getBaseContext(), "Sorry, something wrong with your network or OS", Toast.LENGTH_LONG).show();
                    }
                });
                e.printStackTrace();
                activity.state.statusText = "";
                activity.state.downloading = false;
    			activity.state.downloadDone = true;
	    		activity.state.radioMode = false;
	    		activity.state.autoNext = false;
                activity.onDownloadError();
            }
            // Reached after normal completion and after every handler above; the return paths
            // inside the block skip it, each having set these fields already.
            activity.state.downloading = false;
			activity.state.downloadDone = true;
            activity.state.downloadThread = null;
        }
    }
}
