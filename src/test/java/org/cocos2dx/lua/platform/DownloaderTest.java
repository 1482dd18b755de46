/*
 * Checks NativeProxy.download against a local HTTP server in four cases. In the success case the
 * APK lands on external storage and an install intent starts; in each of three failure cases the
 * progress dialog closes with a toast. Storage state and free space are faked through Robolectric
 * shadows, and finish drives the UI thread while the download runs on its own thread.
 */
package org.cocos2dx.lua.platform;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.cocos2dx.lua.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    private static final byte[] APK = new byte[5000];

    private HttpServer server;
    private String base;
    private AppActivity activity;

    @Before
    public void setUp() throws Exception {
        // A nonzero last byte lets the byte comparison catch a truncated or unwritten file.
        APK[4999] = 42;
        // Port 0 picks a free port, and base reads it back. Only /game.apk is served, so other
        // paths get 404.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/game.apk", exchange -> {
            exchange.sendResponseHeaders(200, APK.length);
            exchange.getResponseBody().write(APK);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 100 available blocks leave room for the 5000-byte APK.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    // lets the download thread run, handling what it posts to the UI thread, until it is done
    private Intent finish() throws InterruptedException {
        Intent started = null;
        // Stops after 400 rounds of 25 ms, about 10 s, or as soon as an activity starts or a toast
        // shows. Idling the main looper runs what the download thread posted.
        for (int i = 0; i < 400 && started == null && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(activity).getNextStartedActivity();
        }
        // The progress dialog must be closed whether the run ended in an install or an error.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return started;
    }

    @Test
    public void downloadSavesApkAndStartsInstall() throws Exception {
        NativeProxy.download(base + "/game.apk");
        // The dialog is already shown when download returns.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Intent install = finish();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(Environment.getExternalStorageDirectory(), "download/org.cocos2dx.lua.apk");
        assertEquals(apk.getPath(), install.getData().getPath());
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void errorsCloseDialogWithToast() throws Exception {
        NativeProxy.download(base + "/missing.apk");
        assertNull(finish());
        assertEquals("下载失败,请检查网络", ShadowToast.getTextOfLatestToast());

        // Without the reset, the previous toast would end finish's loop at once.
        ShadowToast.reset();
        // With Robolectric's 4096-byte blocks, 1 available block is fewer bytes than the 5000-byte
        // APK.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 1, 1);
        NativeProxy.download(base + "/game.apk");
        assertNull(finish());
        assertEquals("sd卡存储空间不足", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        NativeProxy.download(base + "/game.apk");
        assertNull(finish());
        assertEquals("sd卡不存在", ShadowToast.getTextOfLatestToast());
    }
}
