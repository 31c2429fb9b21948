/*
 * Plays local media on a Google Cast receiver by serving it over HTTP from a local media server
 * and telling the device to fetch it. connect finds or registers a CastManager through the service
 * registry, takes the manager's MediaServer and app context, looks the device up, and then builds
 * and starts the Cast API client with fresh listeners. play decides whether the source is streamed
 * as it is or through a WAV or PCM transcode, opens a MediaStream, registers a MediaHandler for it
 * on the media server under a new stream name, and hands the device a media description on a
 * background PlayTask. pause, seek and stop use the same client readiness check and run their work
 * on new threads. disconnect undoes connect. Both take their locks in the order this, castManager,
 * mediaServer.
 */
package com.taltatia.aoaplayer;

import android.net.Uri;
import android.util.Log;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.images.WebImage;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Each instance drives at most one cast device. The fields that connect fills are cleared together
 * by disconnect. Every playback command needs apiClient and castChannel to be non-null and
 * apiClient.i() to return true, and each runs its device work on a new thread so the caller
 * returns at once.
 */
public final class ChromeCastController implements CachedDownload {
    /**
     * Built with this controller. disconnect clears its active flag before taking any lock.
     */
    ConnectionHelper connectionHelper = new ConnectionHelper(this);
    /**
     * Volatile, so getDeviceName and isConnected can read it from any thread. connect sets it from
     * the media server's device lookup and disconnect sets it back to null.
     */
    volatile CastDevice castDevice = null;
    /**
     * Volatile. It is non-null from early in a successful connect until disconnect. Its monitor is
     * the second lock taken, after this and before mediaServer.
     */
    private volatile CastManager castManager = null;
    /**
     * Volatile. connect takes it from castManager. It holds the stream handlers that play
     * registers, and its monitor is the innermost lock in both connect and disconnect.
     */
    private volatile MediaServer mediaServer = null;
    /**
     * Taken from mediaServer in connect. play reads device settings, transcode paths and
     * now-playing text from it, so play depends on a prior connect.
     */
    AppAOA appContext = null;
    /**
     * connect, stop and disconnect reset it to the empty string, and nothing in this class gives
     * it any other text.
     */
    String statusText = "";
    /**
     * Created by connect only when a device was found. It is one of the values isConnected
     * requires to be non-null, and disconnect clears it.
     */
    private com.google.android.gms.cast.j channelListener = null;
    /**
     * Non-null only after connect found a device. Each command checks it together with castChannel
     * and apiClient.i() before starting its task.
     */
    com.google.android.gms.common.api.m apiClient = null;
    /**
     * Set back to false by disconnect. isConnected does not read it.
     */
    boolean connected = false;
    /**
     * Must be non-null, together with a ready apiClient, before pause, seek, play or stop will
     * start their task. disconnect sets it to null.
     */
    com.google.android.gms.cast.ah castChannel = null;
    /**
     * Created per connect and passed to the client builder, then dropped by disconnect.
     */
    ConnectionListener connectionListener = null;
    /**
     * Created per connect alongside connectionListener and passed to the same builder, then
     * dropped by disconnect.
     */
    ResultListener resultListener = null;
    /**
     * The stream currently being served. Each play replaces it, and stop closes it. Its path
     * ending decides whether pause turns into a stop and whether seek does anything.
     */
    MediaStream mediaStream = null;
    /**
     * Set through setRegistry. connect uses it to find or register the manager, and setSessionId,
     * getSessionId and getDeviceAddress lock on it. It must be set before any of these is called,
     * or they fail with a NullPointerException.
     */
    private ServiceHandle registry;
    /**
     * The last value setVolume sent without an exception, kept on the caller's scale rather than
     * the scaled value sent to the device. It is 0 until a set succeeds.
     */
    private float volume;
    /**
     * Read and written only while holding registry's monitor.
     */
    private String sessionId;
    /**
     * Pool of background images for non-video casts. play picks one entry from the current clock
     * reading, so the image usually changes between plays.
     */
    String[] imageUrls = {
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/a/user01/07/l/1437649504gwle0.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/h/user02/09/l/1410712764ijmwo.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/a/user01/10/l/1414002734e614m.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/p/user03/10/l/14123140342fu7k.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/m/user04/09/l/1443234652f2h2s.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/j/user05/02/l/1424700772zgvho.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/n/user06/10/l/1413917304ivyrz.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/f/user07/09/l/14102455537vzwh.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/h/user08/12/l/1419864619paqiy.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/n/user06/10/l/14146739023ibec.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/k/user09/04/l/1429314218gvofk.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/a/user10/02/l/1424761754kfkrz.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/h/user08/12/l/1419862860n1b3u.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/z/user11/01/l/1420117003bgx4t.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/a/user12/08/l/1407944151i8l4a.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/k/user13/04/l/1430144889iqn3v.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/r/user14/12/l/1418065172mzyyp.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/p/user15/09/l/1411888645lyp2v.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/p/user03/10/l/1413519660oses8.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/a/user16/12/l/14176682585g9dj.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/n/user06/10/l/14139214160gz8e.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/m/user17/11/l/1417202762b4gfr.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/h/user08/10/l/1414320297ife2c.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/p/user03/10/l/14142870612d1mf.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/d/user18/01/l/1420734848ldimh.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/f/user07/09/l/1412111447dzz84.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/p/user19/01/l/1420812570j2ciu.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/r/user20/11/l/1414988966kcqzp.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/m/user21/09/l/1411307843mqdwj.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/a/user01/08/l/1406989676sjqt4.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/b/user22/09/l/1411386676dn7af.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/g/user23/03/l/1426346639lz97f.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/d/user24/01/l/1422732534mm81x.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/g/user23/10/l/1412510127j7ccm.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/m/user25/01/l/14223846667qhpt.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/j/user26/02/l/14242959234504t.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/n/user06/10/l/1414673955la8wn.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/n/user06/10/l/1413919912e42ld.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/n/user06/10/l/1413910960p4nyc.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/t/user27/08/l/1407187483x1em4.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/l/user28/02/l/14248702399ui00.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/g/user23/01/l/142037319337mbm.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/i/user29/01/l/14208994276gqs7.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/r/user30/07/l/1404258890suexh.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/a/user31/02/l/1423984263tn55q.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/k/user13/11/l/1416382746rzkrl.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/r/user32/09/l/1411882683nkpwz.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/r/user20/10/l/1414386260iireu.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/j/user33/09/l/1410406854w183a.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/j/user34/08/l/1409432994j5hn8.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/k/user13/02/l/1423674166r14kn.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/h/user08/02/l/1424789742udkkk.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/e/user35/02/l/14236241522vxuo.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/n/user06/10/l/1414424682ufjj1.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/m/user36/09/l/1411322565qnv5j.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/j/user37/06/l/1403509639i2z6h.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/k/user13/03/l/1426094745zc99g.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/b/user22/05/l/1431956020325w5.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/e/user38/01/l/1421146994qwxq7.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/e/user38/01/l/14211469466tf32.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/c/user39/12/l/1418343760v6o70.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/l/user40/11/l/141694360311ekg.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/r/user32/09/l/1411882266zkbq2.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/b/user41/09/l/14114907165erfq.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/p/user03/06/l/1403229090y1261.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/s/user42/12/l/1417468069gy14k.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/m/user43/01/l/14221415261im6h.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/m/user44/09/l/141145709902ubw.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/a/user45/06/l/1403195719ujb1h.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/a/user01/07/l/1405338234l688j.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/e/user46/12/l/1418913463stlyx.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/m/user47/08/l/1407378275wg2id.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/h/user48/08/l/1407812485g5wfc.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/r/user49/07/l/1406617569hnb1s.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/h/user02/07/l/1406512960fov3t.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/k/user13/02/l/1424710459o5diu.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/t/user50/07/l/143648547575iox.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/k/user13/08/l/14392915304wyby.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/b/user22/11/l/1416755229dvjtj.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/n/user06/10/l/14139111534noz2.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/n/user06/10/l/1413919035753a1.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/j/user51/01/l/1422705598l83tt.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/d/user52/01/l/1420969535ysejw.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/k/user13/03/l/1425568091856wy.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/s/user53/12/l/1418980997ti5h5.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/k/user09/12/l/1417742771kkh04.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/k/user13/03/l/1427266914e9qmd.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/n/user06/10/l/1413916943sgpbs.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/n/user06/10/l/141391044730y67.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/n/user06/10/l/1414585797qflnn.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/l/user54/11/l/14170984536puiw.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/l/user55/04/l/14298546357ppux.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/j/user56/04/l/1430262462hj6uu.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/m/user57/09/l/14417656344qa6f.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/k/user13/02/l/14236695430jf1k.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/k/user13/04/l/1428477352hxtfq.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/t/user58/09/l/14119546591zs8h.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/l/user59/06/l/1434980908p1lfj.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/d/user18/01/l/14203181150q32k.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/n/user06/01/l/142020504341704.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/k/user13/10/l/14452462501grdc.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/m/user60/09/l/14413985855bxoj.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/i/user61/04/l/1430094884mn9mv.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/d/user62/02/l/1424453324stytc.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/s/user63/12/l/1418271317kwlf0.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/t/user58/12/l/1417579398qhujb.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/k/user13/12/l/1418921678vygmv.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/j/user64/01/l/14210577158nmuu.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/l/user40/03/l/14267096815ihfm.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/e/user38/01/l/142114637710puj.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/p/user65/12/l/1418813260d4g4m.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/i/user66/08/l/1408879171genkd.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/i/user67/06/l/1435059624l5xly.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/k/user13/07/l/1435947672wu2re.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/t/user68/05/l/1432165653p1g5u.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/n/user06/10/l/1414588295qxfcu.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/h/user69/12/l/14196316251g9gc.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/j/user70/12/l/1417898020d72v5.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/n/user06/01/l/1420202596fwtxp.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/t/user68/05/l/1432165704igh6q.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/c/user71/05/l/1431477481hpobm.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/n/user06/10/l/1413913806cejd8.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/c/user72/10/l/14440352510bssc.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/m/user73/08/l/1439600010h2rty.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/d/user74/07/l/14062700785bai7.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/g/user75/05/l/1432244277rfexi.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/s/user76/05/l/1430676941sebt2.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/b/user22/11/l/1417217089hxl6s.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/r/user77/04/l/14290728414j5ip.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/m/user04/10/l/1444959763qz2te.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/a/user78/06/l/143359724776xi9.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/d/user24/01/l/14227327796g20l.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/s/user63/12/l/1418270750htdrl.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/k/user13/02/l/14237333896tbko.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/a/user79/04/l/1430157433u2780.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/j/user80/11/l/14170001760gq0s.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/g/user23/06/l/1435316742lbbbj.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/l/user81/01/l/1422641593s6atw.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/c/user82/08/l/1439375937e1p5v.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/k/user13/11/l/1417282060a9dgg.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/n/user06/10/l/14139097037whi8.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/i/user67/03/l/14271946292mwcq.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/i/user61/04/l/1430098162pjiac.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/n/user06/01/l/14202046065hgb1.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/d/user83/12/l/1419421182jxow5.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/n/user06/10/l/1414423493v374c.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/y/user84/02/l/14234099861hpui.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/n/user06/10/l/1414179607eelpn.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/m/user85/06/l/14026442231hkyd.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/m/user86/11/l/1448870023sekd7.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/m/user87/09/l/1441752425ncxry.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/s/user88/10/l/14126216831g09b.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/a/user89/08/l/14403576318bp6m.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/i/user61/04/l/14299504977ip2z.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/l/user81/02/l/1424372355jahzu.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/m/user04/10/l/1444012203of66x.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/j/user56/03/l/14259947195wy2k.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/p/user90/11/l/14167206520hu39.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/j/user91/10/l/1413950820xy7br.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/b/user22/11/l/1416755090803ei.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/k/user13/02/l/14247114716oo5c.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/r/user92/09/l/1411071060tsn2i.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/i/user93/02/l/14236530780yyoc.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/k/user13/10/l/1445973862g8z1r.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/r/user32/11/l/1447202118jpssp.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/m/user73/08/l/1438970277j9g26.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/g/user23/10/l/14456859829bh8n.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/a/user01/10/l/1444744891imj2z.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/l/user81/02/l/1424010861bwyud.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/h/user94/08/l/1440212298u6unm.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/a/user01/09/l/1443391207dvcsu.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/j/user95/12/l/1449797617apu5u.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/m/user96/01/l/1421511492nx690.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/c/user97/11/l/1448470072qezct.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/r/user32/11/l/1447121028e3s1c.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/a/user01/01/l/1452693126irx7o.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/x/user98/12/l/1449178127wmdig.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/k/user99/10/l/1446344004zdgfx.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/m/user73/12/l/1450295629bbrfl.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/n/user06/10/l/14139103847vvro.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/d/user24/01/l/14227326580rmvx.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/n/user06/10/l/1413910676mhkdz.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/j/user100/06/l/14025842386n2v4.jpg"),
            new String(
                    "http://cdn.morguefile.com/imageData/public/files/i/user66/08/l/1408732553838g5.jpg"),
            new String("http://cdn.wallpapersafari.com/3/58/DnHT2x.jpg"),
            new String(
                    "https://lh3.googleusercontent.com/ATIlWDZJDw9TTHisqVjQUqrrwDZAbgkeGW0kqP-hrgwZqT9pwYnPM8gh_eKObGbFNmcWBZYAAiA=w1920-h1080-no"),
            new String(
                    "https://lh3.googleusercontent.com/OueVvFzU4iNmPSfJYQTyDsdSMUAAn1giG4nNS-jKPkGkH7W6ZHjBuOm9ZI_lUA_W18HqM231RIw=w1920-h1080-no"),
            new String(
                    "https://photos.smugmug.com/Portfolio/i-PDWKHDz/0/X2/Sample-Artist-China-2013-acbd-X2.jpg"),
            new String(
                    "https://s-media-cache-ak0.pinimg.com/originals/37/e1/b9/37e1b9f6de5c82e15f5da67f52fa46f8.jpg"),
            new String(
                    "http://designyoutrust.com/wp-content/uploads7/2743779079_4d8c1a338f_o.jpg"),
            new String(
                    "http://farm3.static.flickr.com/2865/9718910712_ebe525ee9c.jpg"),
            new String(
                    "http://sample-photography.example/blog/wp-content/uploads/2015/05/110514-7996-CityLtsMunPr.jpg"),
            new String(
                    "http://sample-photography.example/blog/wp-content/uploads/2015/05/110728-8881-45SecAtHanalei.jpg"),
            new String(
                    "http://sample-photography.example/blog/wp-content/uploads/2015/05/110429-7971-Faultlines.jpg"),
            new String(
                    "https://c4.staticflickr.com/7/6129/5916495923_f0dc42b7bb_b.jpg"),
            new String("http://i.imgur.com/gZa6XJs.jpg"),
            new String(
                    "https://farm7.staticflickr.com/6112/6225184976_acf9b90abf_b.jpg"),
            new String(
                    "http://stunningplaces.net/wp-content/uploads/2014/04/5-Boracay-Philippines.-Photo-by-Sample-Photographer-flickr.jpg"),
            new String(
                    "https://camo.githubusercontent.com/48d95f0ebdc7ffa7a04572aec1b659db4fc6c0cb/68747470733a2f2f6c68332e676f6f676c6575736572636f6e74656e742e636f6d2f2d38716c684956757a6537672f546e50646d75695a6942492f41414141414141414763492f6e4934574a4234734e73302f73313238302d77313238302d632d683732302d6b2d6e6f2f5361754d6f726e322d313932302e6a7067"),
            new String(
                    "https://c1.staticflickr.com/5/4011/4566993532_e425dbfa35_z.jpg"),
            new String(
                    "https://c1.staticflickr.com/7/6136/5999790193_f92562824d_b.jpg"),
            new String(
                    "https://farm2.staticflickr.com/1321/5151398150_380e84f1cd_b.jpg"),
            new String(
                    "https://photos.smugmug.com/Landscapes/San-Francisco-City-Scapes-and/i-8NFZBs9/0/L/San-Francisco-Skyline-Golden-Gate-Bridge-at-Night_Transamerica-Pyramid-Coit-Tower-Alcatraz-Angel-Island-D8X4400-web-L.jpg"),
            new String(
                    "https://inspirationfeeed.files.wordpress.com/2013/06/5044270569_77e973516b_b1.jpg"),
            new String(
                    "https://farm4.static.flickr.com/3096/2853487352_fdd265e490.jpg"),
            new String(
                    "http://images.nationalgeographic.com/wpf/media-live/photos/000/485/overrides/big-sur-california-beach_48534_600x450.jpg"),
            new String(
                    "https://c8.staticflickr.com/6/5148/5644417055_bf4059c99c_z.jpg"),
            new String(
                    "http://s5.favim.com/610/52/Favim.com-another-artist-photography-nature-474893.jpg"),
            new String(
                    "https://c8.staticflickr.com/6/5216/5497837887_6ae44b4960_z.jpg"),
            new String(
                    "https://s-media-cache-ak0.pinimg.com/originals/30/6e/f5/306ef5473978ef5803b78c5d42c5c67e.jpg"),
            new String(
                    "https://lh3.googleusercontent.com/-lBgjxT3DjCM/VUFfkgJRNPI/AAAAAAAAgWE/qZ2_3MjJb4E/w1800-h1200/Hanalei_Taro_fields.jpg"),
            new String(
                    "http://i.huffpost.com/gen/2536968/original.jpg"),
            new String(
                    "https://lh4.googleusercontent.com/-6Q_axn2JHM4/Uv2moqLcFNI/AAAAAAAAc-o/YievcMIVHcc/w3000-h2000/050516-1092-TaroFields.jpg"),
            new String(
                    "https://c2.staticflickr.com/4/3701/11443452143_8107751561_b.jpg"),
            new String(
                    "https://lh5.googleusercontent.com/-icxfSWCdca0/Ulc-bdE4s2I/AAAAAAAAOcc/EBbQR8PNBSY/s2560/BeautyCreek.jpg"),
            new String(
                    "https://lh5.googleusercontent.com/-rF8zodn1xAI/U_yjoZyDgcI/AAAAAAAB-38/U62D7hi4-NU/s1920-w1920-h1080-c/20140204_Iceland_0234_5_6_32bit.jpg"),
            new String(
                    "https://photos.smugmug.com/California-Santa-Barbara/i-FgChvKH/0/XL/071121-3891-MontcitoMorn-XL.jpg"),
            new String(
                    "http://www.psdeluxe.com/wp-content/uploads/2010/08/landscape/red_heart_autumn_landscape.jpg"),
            new String(
                    "https://pbs.twimg.com/media/B4bjLhSCYAIlGNN.jpg"),
            new String(
                    "http://chromecastbg.example/images/1080_sample-artist-road-to-paradise.jpg"),
            new String(
                    "https://lh3.googleusercontent.com/--VKbLJS63tY/Vkuu09O8G3I/AAAAAAAAN-o/bBgaPU6YVnc/w800-h800/glen-coe-chromecast-wallpaper-4k.jpg"),
            new String(
                    "https://camo.githubusercontent.com/440f5b97767e548e90f088f86264ab8e33fdc431/68747470733a2f2f6c68362e676f6f676c6575736572636f6e74656e742e636f6d2f2d757470346f7576414f31302f5564366f6b5968323479492f41414141414141415972672f6652722d746e61717842492f73323536302f4453435f393634352d456469742d456469742d456469742e4a5047"),
            new String(
                    "https://lh6.googleusercontent.com/-Qu2nYL13MGs/UfZsqZLaElI/AAAAAAACwSY/MpKxwRHpNEE/w1280-h720/background9.jpg"),
            new String(
                    "https://camo.githubusercontent.com/708c591a4971c73d369bd466e58a2f45380b7f90/68747470733a2f2f6c68352e676f6f676c6575736572636f6e74656e742e636f6d2f2d68574b5f317a78443555772f556d6e5a434c6a666d78492f41414141414141415562302f5156694639544c5543444d2f73313932302d77313932302d68313038302d632f486572626572744c616b652d322e6a7067"),
            new String(
                    "https://static-s.aa-cdn.net/img/gp/20600004554676/O1X-UJTYyg9Xf1R4C30ez6PrE9XB7kASO05Ra4n1RVLCN9h_sISaMRu47Xht0OxJ9g=h900"),
            new String(
                    "https://a.travel-assets.com/findyours-php/viewfinder/images/res60/93000/93833-Northern-Vermont.jpg"),
            new String(
                    "https://a.travel-assets.com/findyours-php/viewfinder/images/res60/23000/23682-Houston-Arboretum-And-Nature-Center.jpg"),
            new String(
                    "http://4.bp.blogspot.com/_UeKpPmoedmk/TMg4lkbnEYI/AAAAAAAAAlk/WqzGuIhkb-E/s1600/Horse+Farm+Autumn+Wallp+TLG.png"),
            new String(
                    "http://www.hdiphonewallpapers.us/phone-wallpapers/phone/12963O4c0C30-33456.jpg"),
            new String(
                    "http://4.bp.blogspot.com/-Vo6tSjxYkw4/TkAhwIWFRuI/AAAAAAAAEJg/HxqmIpmFj4M/s1600/by%2Bsampleuser%2B%252835%2529.png"),
            new String(
                    "http://3.bp.blogspot.com/-lQ-aXvbHMSQ/TqaM7gAQ1gI/AAAAAAAAAFc/RZM_KlYj6Jk/s1600/Forest+Pond-09.png"),
            new String(
                    "https://s-media-cache-ak0.pinimg.com/originals/2b/1f/01/2b1f016315c2a7d8494e3a83ef7e7a59.png"),
            new String(
                    "http://www.loe.org/content/2013-02-08/bigstock-Beautiful-winter-landscape-wit-26902766.jpg"),
            new String(
                    "https://d1myqg1v1ynzrd.cloudfront.net/sites/default/files/wp-content/uploads/2014/03/HEDWIG_01_600.jpg"),
            new String(
                    "https://s-media-cache-ak0.pinimg.com/736x/6f/42/cb/6f42cbe0eda537e9e4b82b65e1652c51.jpg"),
            new String(
                    "http://www.funny-animalpictures.com/media/content/items/images/funnycats0041_O.jpg"),
            new String(
                    "http://www.funny-animalpictures.com/media/content/cats/images/funnycats0001_L.jpg"),
            new String(
                    "http://www.hayvansitesi.com/wp-content/uploads/komik-hayvanlar.jpg"),
            new String(
                    "https://i.ytimg.com/vi/tH4ecNPjgjE/hqdefault.jpg"),
            new String(
                    "http://www.seenox.org/wp-content/uploads/2014/04/Animals-Go-Crazy-05.jpg"),
            new String(
                    "http://www.funny-animalpictures.com/media/content/items/images/funnymonkeys0646_O.jpg"),
            new String(
                    "http://www.funny-animalpictures.com/media/content/items/images/funnylions0050_O.jpg"),
            new String(
                    "http://www.funny-animalpictures.com/media/content/items/images/funnylions0017_O.jpg"),
            new String(
                    "http://www.funny-animalpictures.com/media/content/items/images/funnydonkeys0012_O.jpg"),
            new String(
                    "http://www.funny-animalpictures.com/media/content/items/images/funnytigers0053_O.jpg"),
            new String(
                    "http://www.funny-animalpictures.com/media/content/items/images/funnyfrogs0055_O.jpg"),
            new String(
                    "https://lh3.googleusercontent.com/proxy/PtXcml6cgMNeBiVvLjcr27qSJ0c8pYuoP5jBPpIHCT2PE8HoQLfnqyGuQPnW4u8W6VbQOb0q5PCi1E6JzebFu6E1EOSbrbEAarBbBDb8YPEYiDDYcMrR=s1280-w1280-h720-p-k-no-nd-mv"),
            new String(
                    "http://3.bp.blogspot.com/-DHhBI3_2Wvk/TnsPF-5EdxI/AAAAAAAAFVs/mbB-GewZ8pI/s1600/nature+wallpaper+hd-3.jpg"),
            new String(
                    "http://wallpapercave.com/wp/ubrunF0.jpg"),
            new String(
                    "http://2.bp.blogspot.com/-PFgrGWxYlzY/Um4rlj_OF9I/AAAAAAAAAP8/7HoLchRcmVg/s1600/gtttttt.jpg"),
            new String(
                    "http://wallpaper.zone/img/3308585.jpg"),
            new String(
                    "http://ihdimages.com/wp-content/uploads/2014/11/bikes_for_girls_with_basket_wallpaper_cool_hd.jpg"),
            new String(
                    "http://eskipaper.com/images/meadow-background-2.jpg"),
            new String(
                    "http://www.splendidwallpaper.com/wp-content/uploads/2012/01/spring-flowers-1280x1024-wallpaper.jpg"),
            new String(
                    "http://wallpaper.zone/img/4019481.jpg"),
            new String(
                    "http://2.bp.blogspot.com/-SpMNH7Wslok/Tdk8v5-1coI/AAAAAAAAAHY/zJSzxmb7hHw/s1600/tulipas-2328.jpg"),
            new String(
                    "http://wallpapercave.com/wp/Yan8cXD.jpg"),
            new String(
                    "http://i1-win.softpedia-static.com/screenshots/nfsFlowersPaint2_1.jpg"),
            new String(
                    "http://wallpapercave.com/wp/Fg0Q9Rv.jpg"),
            new String(
                    "https://sample-blog.example/2015/05/colorful-beautiful-flower-garden-wallpapers-1920x1200.jpg"),
            new String(
                    "http://cdn.pcwallart.com/images/beautiful-nature-flowers-garden-wallpaper-4.jpg"),
            new String(
                    "http://wallpapercave.com/wp/eaFUfBE.jpg"),
            new String(
                    "http://t.wallpaperweb.org/wallpaper/nature/1920x1080/Autumn_1.jpg"),
            new String(
                    "http://wallfon.com/walls/nature/beautiful-river-bridge-and-trees.jpg"),
            new String(
                    "http://www.hdwidewallpaper.com/wp-content/uploads/2016/07/bird-kingfisher-full-screen-desktop-wallpaper.jpg"),
            new String(
                    "https://s-media-cache-ak0.pinimg.com/736x/1d/6b/36/1d6b36999879e595f024548602007a3f.jpg"),
            new String(
                    "http://www.amazingwallpaperz.com/wp-content/uploads/Fishing-Widescreen-HD-Wallpapers.jpg"),
            new String(
                    "http://architectureimg.com/wp-content/uploads/2016/06/bridges-bridge-river-floating-stream-grassy-park-mountain-water-nice-nature-trees-cabin-reflection-beautiful-lovely-field-cottage-house-riverbank-shore-background-images-1366x768.jpg"),
            new String(
                    "http://cdn.paper4pc.com/images/beautiful-yosemite-wallpaper-3.jpg"),
            new String(
                    "http://architectureimg.com/wp-content/uploads/2016/06/bridges-romantic-bridge-autumn-flowers-attractions-dreams-photography-creative-pre-fall-seasons-outdoor-trees-bridges-architecture-gardening-love-wallpaper-pictures-hd-1366x768.jpg"),
            new String(
                    "http://www.sample-site.example/NHCoveredBridgeRescan1024.jpg"),
            new String(
                    "https://dncache-mauganscorp.netdna-ssl.com/thumbseg/1219/1219208-bigthumbnail.jpg"),
            new String(
                    "http://cdn.litlepups.net/2016/04/14/wallpapers-puffin-wallpapers-bird-scorpion-wallpaper-cute-lemur.jpg"),
            new String(
                    "http://www.pageresource.com/wallpapers/wallpaper/wild-animals-wide-screen_403643.jpg"), new String(""), new String(""),
            new String("")

    };

    /**
     * Paths ending in .pcm or .wav are stopped rather than paused. Every other case, including
     * having no current stream at all, goes to the pause task.
     */
    @Override
    public final void pause() {

        // A null mediaStream takes this branch as well. So pause still reaches the device when
        // play never built a stream, which seek does not do.
        if ((mediaStream == null)
                || (!mediaStream.path.endsWith(".pcm") && !mediaStream.path
                .endsWith(".wav"))) {
            // This is the same readiness check that every command uses. If it fails, a debug line
            // naming the device is logged and nothing is sent.
            if ((apiClient == null) || (castChannel == null)
                    || !apiClient.i()) {
                Log.d("ChromeController",
                        "error on pauseDEV, mApiClient == null, devname = "
                                + getDeviceName());

            } else {

                // The task receives this controller and runs on a new thread, so pause returns
                // before the device has acted.
                new Thread(new PauseTask(this)).start();
            }
        } else {
            // For a raw PCM or WAV stream, pause becomes a full stop. That also closes mediaStream
            // and clears statusText.
            stop();
        }
    }

    /**
     * The volume is sent only when isConnected and the client check both pass. Otherwise the call
     * is dropped and the stored volume is unchanged.
     */
    @Override
    public final void setVolume(float volume) {

        if (isConnected() && (apiClient != null) && apiClient.i()) {
            try {
                // The device receives volume / 33.0f. For example, 16.5 is sent as 0.5 and 33 is
                // sent as 1.0.
                com.google.android.gms.cast.a_2.b.a(apiClient,
                        volume / 33.0f);
                // The field is assigned only after the send returns, so getVolume reports the last
                // value that did not throw.
                this.volume = volume;
            } catch (Exception e) {
                // Any exception is logged with the requested value and is not rethrown. The stored
                // volume keeps its earlier value.
                Log.e("DisplayChrome", "unable to set volume to " + volume, e);
            }
        }
    }


    /**
     * Seeking applies only to a current stream whose path ends in neither .pcm nor .wav. With no
     * stream, or with such a stream, the call does nothing.
     */
    @Override
    public final void seek(long openDelay) {

        try {
            if ((mediaStream != null)
                    && (!mediaStream.path.endsWith(".pcm") && !mediaStream.path
                    .endsWith(".wav"))) {
                // If this check fails, the seek is only logged.
                if ((apiClient == null) || (castChannel == null)
                        || !apiClient.i()) {
                    Log.d("ChromeController",
                            "error on seekDEV, mApiClient == null, devname = "
                                    + getDeviceName());
                } else {

                    // openDelay is passed unchanged to the task, which runs on its own thread.
                    new Thread(new SeekTask(this, openDelay)).start();
                }
            }
        } catch (NullPointerException ex) {
            // A NullPointerException raised by the checks above is printed and not rethrown.
            ex.printStackTrace();
        }
    }

    @Override
    public final void setRegistry(ServiceHandle registry) {
        // Locks this, the same monitor that connect and disconnect hold for their whole run.
        synchronized (this) {
            this.registry = registry;
        }
    }

    @Override
    public final void setAppId(String appId) {
    }

    /**
     * Returns without any effect unless a media server is held and isConnected is true. Otherwise
     * it picks passthrough or transcode, builds mediaStream and a mime type, registers a handler,
     * and starts PlayTask. An IOException while opening a stream is printed and ends the call
     * before anything is registered or sent.
     */
    @Override
    public final void play(String path, long startPosition) {

        String mimeType = "";
        MediaHandler mediaHandler = null;
        String streamName = "";
        // Set by the chain of checks below. It only selects the WAV branch for option 0 and forces
        // startPosition to 0 later.
        boolean transcode;

        // mediaServer is null before connect and after disconnect.
        if (mediaServer == null) {
            return;
        }

        // This needs a device, a channel listener and a ready client, exactly as isConnected
        // checks them.
        if (!isConnected()) {
            return;
        }

        // The extension comes from the app context, not from path. The transcode decision can
        // therefore look at a different name than the mime type choice further down, which uses
        // path.
        String extension = appContext.getFileExtension();
        String name = getDeviceName();
        // transcodingOption chooses which kind of stream is built. transcodingSetting, read next
        // from the same entry, chooses whether transcoding happens at all.
        int transcodingOption = appContext.getDeviceSettings(name).get(
                "Transcoding");
        if (transcodingOption == 1) {
            // the PCM option is served as WAV
            transcodingOption = 2;
        }

        // Read again so that a stored 1 still counts as a forced transcode, even though the option
        // above was changed to 2.
        int transcodingSetting = appContext.getDeviceSettings(name).get(
                "Transcoding");
        // Setting 3 turns transcoding off for every format.
        if (transcodingSetting == 3) {
            transcode = false;
        } else if ((transcodingSetting == 1)
                || (transcodingSetting == 2)) {
            // Settings 1 and 2 force transcoding.
            transcode = true;
        } else if (extension.equalsIgnoreCase(".m4a")) {
            // With any other setting, .m4a input is always transcoded.
            transcode = true;
        } else if ((mediaServer.contentLength < 0)
                && extension
                .equalsIgnoreCase(".mp3")) {
            // An .mp3 is transcoded when the media server's contentLength is negative.
            transcode = true;
        } else {

            // The remaining formats are judged by the device model name.
            String model = appContext.getDeviceModel(name);
            // The ChromeSpeaker model passes through only MP3, FLAC and WAV, so an .mp4 on it is
            // transcoded.
            if (model.equals("ChromeSpeaker")) {

                if (!extension.equalsIgnoreCase(".mp3")
                        && !extension
                        .equalsIgnoreCase(".flac")
                        && !extension
                        .equalsIgnoreCase(".wav")) {
                    transcode = true;
                } else {
                    transcode = false;
                }
            } else {

                // Other models also pass through MP4, 3GP and WebM. An .ogg file is transcoded on
                // either kind of model.
                if (extension.equalsIgnoreCase(".mp3")
                        || extension.equalsIgnoreCase(".flac")
                        || extension.equalsIgnoreCase(".wav")
                        || extension.equalsIgnoreCase(".mp4")
                        || extension.equalsIgnoreCase(".3gp")
                        || extension.equalsIgnoreCase(".webm")) {
                    transcode = false;
                } else {
                    transcode = true;
                }
            }
        }

        // Option 0 with transcode true always serves WAV. For example, setting 0 on a model other
        // than ChromeSpeaker with extension .ogg lands here. The same setting with .mp4 falls
        // through to the final branch and streams the file directly.
        if ((transcodingOption == 0) && transcode) {

            String pcmStreamPath = appContext.pcmPath;

            // A null wavPath means no WAV exists yet. A session is started from currentSource
            // before wavPath is read.
            if (appContext.wavPath == null) {
                // make a wav
                try {
                    // The session is stored on the app context, where the later branches look for
                    // an existing one.
                    appContext.transcodeSession = new TranscodeSession(
                            appContext, "wav",
                            appContext.currentSource);
                    // wavPath is read only after the session has been constructed.
                    mediaStream = new MediaStream(
                            appContext,
                            appContext.wavPath);
                    mimeType = "audio/wav";
                } catch (IOException e) {

                    // Ends play with no handler registered and no task started. mediaStream still
                    // holds whatever stream the previous play left.
                    e.printStackTrace();
                    return;

                }

            } else {

                // we've already transcoded this
                try {
                    // An existing WAV is reused without starting a new session.
                    mediaStream = new MediaStream(
                            appContext,
                            appContext.wavPath);
                    mimeType = "audio/wav";
                } catch (IOException e1) {

                    e1.printStackTrace();
                    return;
                }

            }

        } else if (transcodingOption == 1) {

            try {
                if (appContext.pcmPath == null) {
                    appContext.transcodeSession = new TranscodeSession(
                            appContext, "pcm",
                            appContext.currentSource);
                }

                mediaStream = new MediaStream(
                        appContext, appContext.pcmPath);
                mimeType = "audio/L16";
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

        } else if (transcodingOption == 2) {

            // Reached for a stored setting of 2, and for a stored 1 through the change above. A
            // WAV session is started only when wavPath is null, and the result is streamed as
            // audio/wav.
            try {
                if (appContext.wavPath == null) {
                    appContext.transcodeSession = new TranscodeSession(
                            appContext, "wav",
                            appContext.currentSource);
                }

                mediaStream = new MediaStream(
                        appContext, appContext.wavPath);
                mimeType = "audio/wav";
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

        } else {

            // Reached for option 0 without transcoding and for any option other than 0, 1 or 2,
            // such as 3. Here the ending of path, not the app context extension, picks the stream.
            if (path.endsWith(".pcm") || path.endsWith(".PCM")) {

                try {
                    // Unlike the branches above, which test the output path, this one starts a
                    // session only when the app context has no session at all.
                    if (appContext.transcodeSession == null) {
                        appContext.transcodeSession = new TranscodeSession(
                                appContext, "pcm",
                                appContext.currentSource);
                    }

                    mediaStream = new MediaStream(
                            appContext,
                            appContext.pcmPath);
                    mimeType = "audio/L16";
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }

            } else if (path.endsWith(".wav") || path.endsWith(".WAV")) {

                try {
                    // The same rule applies for WAV: a session is created only when the app
                    // context holds none, and the stream is then read from wavPath.
                    if (appContext.transcodeSession == null) {
                        appContext.transcodeSession = new TranscodeSession(
                                appContext, "wav",
                                appContext.currentSource);
                    }
                    mediaStream = new MediaStream(
                            appContext,
                            appContext.wavPath);

                    mimeType = "audio/wav";

                } catch (IOException e) {

                    e.printStackTrace();
                    return;
                }

            } else {

                try {
                    // Any other path is opened and streamed directly as it is.
                    mediaStream = new MediaStream(
                            appContext, path);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }

                // Endings are matched in all lower case or all upper case only. Mixed case such as
                // .Mp4 matches none of them and gets audio/mpeg. The video checks have no leading
                // dot, so a name ending in "xmp4" also counts as MP4.
                if (path.endsWith("mp4") || path.endsWith("MP4")) {
                    mimeType = "video/mp4";
                } else if (path.endsWith("3gp")
                        || path.endsWith("3GP")) {
                    mimeType = "video/3gpp";
                } else if (path.endsWith("webm")
                        || path.endsWith("WEBM")) {
                    mimeType = "video/webm";
                } else if (path.endsWith("flac") || path.endsWith("FLAC")) {
                    mimeType = "audio/flac";
                } else if (path.endsWith(".m4a")
                        || path.endsWith(".M4A")) {
                    mimeType = "audio/m4a-latm";
                } else {
                    // Everything else, MP3 included, is sent as audio/mpeg.
                    mimeType = "audio/mpeg";
                }

            }

        }

        // disconnect sets this volatile field to null, so it is checked again here before the
        // stream is registered.
        if (mediaServer != null) {

            // The name counts the handlers already registered. With two present, this stream
            // becomes chrome_stream_2.
            streamName = "chrome_stream_"
                    + mediaServer.streams.size();

            // The device fetches the stream over HTTP from this host's address on the media
            // server's port, with the stream name as the path.
            final String streamUrl = "http://"
                    + MediaServer.getHostAddress() + ":"
                    + mediaServer.httpServer.getPort() + "/"
                    + streamName;

            if (mediaStream != null) {

                // The handler is registered before the device is given the URL, so the stream is
                // already being served when the device asks for it.
                mediaHandler = new MediaHandler(
                        Objects.requireNonNull(mediaServer), mediaStream, mimeType);

                mediaServer.streams.put(streamName, mediaHandler);
                // transcoded streams always start from the beginning
                if (transcode) {
                    // The caller's position applies only to untranscoded streams.
                    startPosition = 0;
                }

                // 1 for a video mime type, 3 for an audio one, 0 otherwise. For example,
                // audio/m4a-latm gives 3.
                int mediaType = 0;

                if (mimeType.contains("video")) {
                    mediaType = 1;
                } else if (mimeType.contains("audio")) {
                    mediaType = 3;
                }

                // A clock reading of 1000 ms gives index 1000 − 3 × 274 = 178.
                long time = new Date().getTime();
                // pick one of the 274 non-empty image URLs
                int index = (int) (time % 274L);

                // The metadata is built with mediaType, then filled with TITLE, ARTIST and
                // ALBUM_TITLE from the app context's now-playing values.
                com.google.android.gms.cast.aa mediaMetadata = new com.google.android.gms.cast.aa(mediaType);

                mediaMetadata.a(
                        "com.google.android.gms.cast.metadata.TITLE",
                        appContext.nowTitle);
                mediaMetadata.a(
                        "com.google.android.gms.cast.metadata.ARTIST",
                        appContext.nowArtist);
                mediaMetadata
                        .a("com.google.android.gms.cast.metadata.ALBUM_TITLE",
                                appContext.nowAlbum);

                try {
                    // attach a background image for non-video streams when the device reports capability 1
                    if (!mediaStream.path.endsWith("mp4")
                            && !mediaStream.path.endsWith("3gp")
                            && !mediaStream.path.endsWith("webm")) {
                        // && binds tighter than ||. So this needs a non-null device,
                        // castDevice.a(1) returning true, and either a stream path not ending in
                        // wav or pcm, or an original path not ending in a video extension. An .ogg
                        // transcoded to WAV fails the first alternative but passes the second, so
                        // it still gets an image.
                        if (castDevice != null
                                && castDevice.a(1)
                                && (!mediaStream.path.endsWith("wav") && !mediaStream.path
                                .endsWith("pcm")
                                || !path.endsWith("mp4")
                                && !path.endsWith("3gp") && !path
                                .endsWith("webm"))) {
                            mediaMetadata.a(new WebImage(
                                    Uri.parse(imageUrls[index])));
                        }
                    }

                } catch (IllegalArgumentException e) {
                    // A failure while adding the image is printed and play continues without an
                    // image.
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }

                // 1 by default. It becomes 2 when there is a live source or the mime type is raw
                // PCM or WAV. So audio/wav gives 2, and audio/mpeg with no live source gives 1.
                int streamingType = 1;

                if (appContext.liveSource != null
                        || (mimeType.contains("L16") || mimeType
                        .contains("wav"))) {
                    streamingType = 2;
                }

                // The builder chain sets the stream URL, the mime type, the streaming type and the
                // metadata.
                final com.google.android.gms.cast.y mediaInfo = new com.google.android.gms.cast.z(
                        streamUrl)
                        .a(mimeType).a(streamingType)
                        .a(mediaMetadata).a();

                // When the client is not ready, the handler stays registered on the media server
                // but the device is never told about it.
                if ((apiClient == null) || (castChannel == null) || !apiClient
                        .i()) {
                    Log.d("ChromeController",
                            "error on play DEV, mApiClient == null, devname = "
                                    + getDeviceName());
                } else {

                    // The task gets the original path, the possibly reset start position, and the
                    // built media info, and runs on its own thread.
                    new Thread(new PlayTask(this,
                            path, startPosition,
                            mediaInfo)).start();
                }

            }
        }
    }

    @Override
    public final void setMuted(boolean muted) {
    }

    @Override
    public final ServiceHandle getRegistry() {

        // Read without a lock, unlike setRegistry, which holds this while assigning.
        return registry;
    }

    @Override
    public final void setSessionId(String sessionId) {

        // Locks registry, so setRegistry must already have run.
        synchronized (registry) {
            this.sessionId = sessionId;
        }
    }

    /**
     * Unlike the commands, stop closes mediaStream and clears statusText even when the device is
     * not ready.
     */
    @Override
    public final void stop() {

        // The readiness check here only decides whether the device is told to stop.
        if ((apiClient == null) || (castChannel == null)
                || !apiClient.i()) {
            Log.d("ChromeController",
                    "error on stopDEV, mApiClient == null, devname = "
                            + getDeviceName());
        } else {

            // The task is only started here, so the stream close below may happen before the task
            // runs.
            new Thread(new StopTask(this)).start();
        }
        if (mediaStream != null) {
            try {
                // The closed stream object stays in the field until the next play replaces it. A
                // later stop closes it again.
                mediaStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        statusText = "";
    }

    @Override
    public final String getDeviceName() {
        // Returns an empty string when no device is held, which is what the log lines show before
        // connect or after disconnect.
        String result = "";
        if (castDevice != null) {
            // The name comes from castDevice.e(). play uses it as the key for the device settings
            // and the model lookup.
            result = castDevice.e();
        }
        return result;
    }

    @Override
    public final boolean isPaused() {
        // Reports false in every state, even after pause.
        return false;
    }

    @Override
    public final Exception getLastError() {
        synchronized (registry) {

        }
        return null;
    }

    /**
     * Holds this for the whole call, so it cannot interleave with disconnect or setRegistry.
     * registry must be set first. A failed device lookup undoes the partial setup and then throws
     * IOException.
     */
    @Override
    public final void connect() throws IOException {
        synchronized (this) {
            // Cleared at the start of every attempt.
            statusText = "";
            // A manager kept from an earlier connect is reused without searching the registry
            // again.
            if (castManager == null) {
                // Searches with a filter on the name property. A new manager is registered only
                // when the search finds none.
                castManager = registry.findService(CastManager.class,
                        "name='chromecontroller.CloudBreak'");
                if (castManager == null) {
                    Map<String, String> properties = new HashMap<>();
                    properties.put("name", "chromecontroller.CloudBreak");
                    properties.put("playername", "CloudBreak");
                    // The new manager is registered with both properties, so a later search with
                    // the same filter finds it.
                    ServiceHandle handle = registry.registerService(
                            new Class[]{CastManager.class},
                            new CastManager(), properties);
                    // The handle is activated before getService is read back, and that returned
                    // object is what this controller keeps.
                    handle.activate();
                    castManager = (CastManager) handle
                            .getService();
                }
            }

            // The lock order this, castManager, mediaServer is the same one disconnect uses, so
            // the two cannot deadlock each other.
            synchronized (castManager) {
                mediaServer = castManager.getMediaServer();
                // appContext is tied to this server, so play's settings and transcode lookups
                // follow the current connect.
                appContext = mediaServer.getApp();
                synchronized (mediaServer) {

                    try {
                        // The device is looked up by the registry's name property, and this
                        // controller is passed along with it.
                        castDevice = mediaServer
                                .findDevice(registry.getProperty("name"),
                                        this);
                    } catch (IOException e) {

                        // disconnect drops the manager and server set above. The new IOException
                        // keeps the message but not the original cause.
                        disconnect();
                        throw new IOException(e.getMessage());
                    }

                    // Added whether or not a device was found. disconnect removes it again.
                    castManager.addController(this);
                }

                // With no device, connect returns normally and isConnected stays false.
                if (castDevice != null) {

                    // Listeners are created fresh on every connect and each holds this controller.
                    channelListener = new ChannelListener(this);

                    // Built from the device and the channel listener. Its a() result is handed to
                    // the client builder as the API options.
                    com.google.android.gms.cast.i config = new com.google.android.gms.cast.i(
                            castDevice, channelListener);

                    connectionListener = new ConnectionListener(this);

                    resultListener = new ResultListener(this);

                    // The client is built from the app context, the Cast API with those options,
                    // and both listeners.
                    apiClient = new com.google.android.gms.common.api.n(
                            appContext)
                            .a(com.google.android.gms.cast.a_2.a,
                                    config.a())
                            .a(connectionListener)
                            .a(resultListener).a();

                    // Called only after all listener fields and apiClient have been assigned.
                    apiClient.e();
                }
            }
        }
    }

    /**
     * Clears connectionHelper.active before taking the lock, so the helper sees the change without
     * waiting for a connect or disconnect in progress. The rest of the teardown runs whenever
     * connect has got the manager, so a client that is still connecting or failed to connect is
     * disconnected and dropped too; otherwise every field is left as it was.
     */
    @Override
    public final void disconnect() {

        connectionHelper.active = false;
        synchronized (this) {

            // Does nothing when no manager is held, for example on a second disconnect or one made
            // before any connect.
            if (castManager != null) {
                synchronized (castManager) {

                    synchronized (mediaServer) {

                        if (apiClient != null) {
                            // The client is shut down through g() before its reference is dropped.
                            apiClient.g();
                        }

                        apiClient = null;
                        castChannel = null;
                        statusText = "";

                        // The controller is removed from the manager while the manager reference
                        // is still held, and the reference is dropped only afterwards.
                        castManager.removeController(this);

                        castDevice = null;

                        castManager = null;
                        mediaServer = null;
                        Log.d("SpeakerImpl Close: RemoveSpeaker",
                                "Close Completed, Done ....");

                    }
                }

                channelListener = null;

                if ((apiClient != null) && apiClient.i()) {
                    apiClient.g();
                }

                apiClient = null;
                connectionListener = null;
                resultListener = null;

                // connected is reset only here, and only when a manager was held.
                connected = false;
            }
        }

    }

    @Override
    public final boolean isConnected() {

        // All five conditions must hold. A built client that has not finished connecting, so that
        // i() returns false, still reports not connected.
        if ((castManager != null)
                && (channelListener != null)
                && (castDevice != null)
                && (apiClient != null)
                && apiClient.i()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final float getVolume() {

        // This is the caller's scale from setVolume, not the scaled value sent to the device.
        return volume;

    }

    @Override
    public final boolean supportsVolume() {

        // Reports true even while disconnected, when setVolume drops its calls.
        return true;
    }

    @Override
    public final String getSessionId() {

        String result = "";
        // Locks registry like setSessionId. The result is null until a session id has been set.
        synchronized (registry) {
            result = sessionId;
        }
        return result;

    }

    @Override
    public final InetAddress getDeviceAddress() {
        InetAddress result = null;
        // Locks registry. The result is null when no device is held, and otherwise comes from
        // castDevice.d().
        synchronized (registry) {
            if (castDevice != null) {
                result = castDevice.d();
            }
        }
        return result;
    }

    @Override
    public final int getDuration() {

        // Returns -1 whatever is playing.
        return -1;
    }
}
