/*
 * Exercises the static NativeProxy facade against a Robolectric AppActivity. It covers splash
 * removal, Lua callbacks, network and memory queries, device and package info, hashing, intents,
 * alarms, exit paths, GL format and the embedded page. Most results are read through Robolectric
 * shadows. Lua calls are checked through the log lines the Lua bridge writes under its tag, and
 * exits through expectExit, which turns System.exit into an exception. start rebuilds the activity
 * and resets a static counter, since NativeProxy state is static.
 */
package org.cocos2dx.lua.platform;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.security.Permission;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lua.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NativeProxyTest {

    private AppActivity activity;

    @Before
    public void start() {
        // startShowsSplashUntilThirdAppVersion needs this count to begin at zero.
        ReflectionHelpers.setStaticField(NativeProxy.class, "s_getAppVersionCount", 0);
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity is built from the package's launch intent, as a launcher would start it.
        // setup runs onCreate, which registers the activity with NativeProxy.
        activity = Robolectric.buildActivity(AppActivity.class, launch).setup().get();
    }

    private int surfaceFormat() {
        // Robolectric's fake holder records the pixel format last requested on the GL view.
        return ((ShadowSurfaceView.FakeSurfaceHolder) activity.getGLSurfaceView().getHolder()).getRequestedFormat();
    }

    // runs what ends the process, with the JVM kept alive: System.exit(0) throws instead
    private static void expectExit(Runnable r) {
        // checkPermission allows everything, so installing the manager and other calls still work;
        // only checkExit throws, carrying the status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            r.run();
            // fail throws an AssertionError, not a SecurityException, so it escapes the catch.
            fail("the process did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Removed in finally so that later tests run without the manager.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void startShowsSplashUntilThirdAppVersion() {
        assertSame(activity, NativeProxy._activity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The GL view is the first child, and the splash, added by addContentView, is the second.
        assertSame(activity.getGLSurfaceView(), content.getChildAt(0));
        assertTrue(content.getChildAt(1) instanceof ImageView);
        NativeProxy.getAppVersion();
        NativeProxy.getAppVersion();
        shadowOf(Looper.getMainLooper()).idle();
        // Two calls leave the splash in place.
        assertEquals(2, content.getChildCount());
        NativeProxy.getAppVersion();
        shadowOf(Looper.getMainLooper()).idle();
        // The third call removes the splash once the posted removal runs.
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void luaCallbackGoesToRegisteredFunctionAsJson() {
        NativeProxy.init();
        NativeProxy.registerScriptHandler(7);
        assertEquals(7, NativeProxy.getScriptHandler());
        NativeProxy.defaultCallback("pay", 1, "order");
        NativeProxy.unregisterScriptHandler();
        assertEquals(0, NativeProxy.getScriptHandler());
        // With the handler unregistered, this callback logs nothing, so there are three lines in
        // all.
        NativeProxy.defaultCallback("pay", 2, "lost");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge");
        assertEquals(3, logs.size());
        assertEquals("retainLuaFunction 7", logs.get(0).msg);
        // The event, return code and parameter reach Lua as one JSON string.
        assertEquals("callLuaFunctionWithString 7 {\"event\":\"pay\",\"ret\":1,\"param\":\"order\"}", logs.get(1).msg);
        assertEquals("releaseLuaFunction 7", logs.get(2).msg);
    }

    @Test
    public void hasNetworkFollowsActiveNetwork() {
        assertTrue(NativeProxy.hasNetwork());
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as no network.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(NativeProxy.hasNetwork());
    }

    @Test
    public void usedMemoryIsHeapInKilobytes() {
        Runtime rt = Runtime.getRuntime();
        // The 1024 kB tolerance covers heap changes between the two reads.
        assertEquals((rt.totalMemory() - rt.freeMemory()) / 1024, NativeProxy.getUsedMemory(), 1024);
    }

    @Test
    public void deviceInfo() {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.totalMem = 3L * 1024 * 1024 * 1024;
        shadowOf(am).setMemoryInfo(mi);
        // 3 GiB of total memory is reported as 3,145,728 kB.
        assertEquals("3145728", NativeProxy.getDeviceMemory());
        assertEquals(Build.MODEL, NativeProxy.getDeviceType());
        // Tests run on the host JVM, so the frequency is digits only if the host has this sysfs
        // file, and empty otherwise.
        String freq = new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq").canRead() ? "\\d+" : "";
        assertTrue(NativeProxy.getDeviceCpu().matches(freq));
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c0e9a1b3d7c64");
        assertEquals("5f2c0e9a1b3d7c64", NativeProxy.getDeviceId());
    }

    @Test
    public void packageInfo() {
        assertEquals("org.cocos2dx.lua", NativeProxy.getPackageName());
        assertEquals("1.0", NativeProxy.getAppVersion());
        assertTrue(NativeProxy.isPackageNameExist("org.cocos2dx.lua"));
        assertFalse(NativeProxy.isPackageNameExist("no.such.package"));
    }

    @Test
    public void platformShaderIsMd5HexOfEachSignature() {
        // No signatures give an empty string.
        assertEquals("", NativeProxy.getPlatformShader());
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("org.cocos2dx.lua").signatures =
                new Signature[] { new Signature("abcd"), new Signature("0102") };
        // Two signatures give two 32-digit hex digests joined in signature order.
        assertEquals("7838496fd0586421bbb500bb6f472f13" + "0cb988d042a7f28dd5fe2b55b3f5ac7a", NativeProxy.getPlatformShader());
    }

    @Test
    public void md5AndSignature() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", NativeProxy.md5("abc"));
        Map<String, Object> map = new HashMap<>();
        map.put("b", 2);
        map.put("a", "1");
        assertEquals("1488f6cf86c2c06244edab11c946973b", NativeProxy.singnature(map));
    }

    @Test
    public void openUrlStartsViewIntent() {
        NativeProxy.openURL("https://example.com/news");
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://example.com/news", i.getDataString());
    }

    @Test
    public void restartSetsLaunchAlarmThenExits() {
        long before = System.currentTimeMillis();
        // System.exit happens inside restartGameActivity, so the alarm is inspected afterwards.
        expectExit(NativeProxy::restartGameActivity);
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        // The relaunch is set for at least 100 ms after the test began.
        assertTrue(alarm.triggerAtTime >= before + 100);
        assertEquals(AppActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void quitFinishesActivityThenExits() {
        expectExit(NativeProxy::onExitGame);
        assertTrue(activity.isFinishing());
        // start gives a fresh activity that has not been finished.
        start();
        NativeProxy.exit_final();
        // exit_final does not exit at once; the exit comes only when the main looper is idled.
        expectExit(() -> shadowOf(Looper.getMainLooper()).idle());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void glFormatAndEmbeddedPage() {
        NativeProxy.setGLFormatTranslucent(true);
        assertEquals(PixelFormat.TRANSLUCENT, surfaceFormat());
        NativeProxy.setGLFormatTranslucent(false);
        assertEquals(PixelFormat.RGB_565, surfaceFormat()); // what a SurfaceView makes of OPAQUE
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        LinearLayout page = new LinearLayout(activity);
        decor.addView(page);
        NativeProxy.embedLayout = page;
        // closeEmbedUrl detaches the page from its parent and clears the static field.
        NativeProxy.closeEmbedUrl();
        assertNull(page.getParent());
        assertNull(NativeProxy.embedLayout);
    }

    @Test
    public void serviceHooksRunAsGiven() {
        // Each hook is called once to check that none throws; idling then runs anything they
        // posted to the UI thread.
        NativeProxy.initSdk();
        NativeProxy.autoLoadAd();
        NativeProxy.autoLoadAd("game", "key");
        NativeProxy.autoPlayAd();
        NativeProxy.login();
        NativeProxy.logout();
        NativeProxy.pay("order", "user", "gems", "");
        NativeProxy.updateInfo("1", "0", "1", "1", "0", "r", "c", "p", "a", "n", "t", "p", "d", "c", "e", "2");
        NativeProxy.openUserCenter();
        NativeProxy.openFeedback();
        NativeProxy.showEvaluation("t", "m", "later", "ok");
        NativeProxy.logEvent("newUser");
        NativeProxy.onGameEvent("level", "{}");
        NativeProxy.exit();
        NativeProxy.test();
        NativeProxy.registerScriptHandler();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("morefun", NativeProxy.getPackageTag());
        assertFalse(NativeProxy.hasExitBoxFun());
    }
}
