/*
 * Static bridge called from Lua scripts into the Android app, holding the game activity and one
 * registered Lua callback id as shared state. setActivity must run before most other calls,
 * because they dereference _activity without checking it. Results go back to Lua through
 * defaultCallback, which wraps an event, a code and a parameter in JSON and calls the registered
 * function on the GL thread. Other methods read device and package details, hash strings and the
 * app's signing certificates with MD5, schedule local notifications through AlarmManager, start
 * the Downloader, and exit or restart the process. Several methods only log a message or have
 * empty bodies.
 */
package org.cocos2dx.lua.platform;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;

public class NativeProxy {
    
    private static int _inited  = 0;

    /**
     * Zero means no Lua function is registered. A nonzero id stays retained in the bridge until
     * unregisterScriptHandler releases it.
     */
    private static int _luaFunctionId = 0;
    public static AppActivity _activity;

    /**
     * Counts calls to getAppVersion, which hides the splash screen on the third call.
     */
    private static int s_getAppVersionCount = 0;
    public static void init() {
        if (_inited == 0)
        {
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {

                }
            });
        }else{
            // When _inited is nonzero, the result goes back to Lua as event "init" with ret 1 and
            // an empty param.
            defaultCallback("init", 1, "");
        }
        System.out.println("================init");
    }

    /**
     * Does nothing when no activity is set. Otherwise it queues the work on the activity's GL
     * thread, so the Lua function runs there rather than on the calling thread. For example,
     * ("init", 1, "") becomes a JSON object with event "init", ret 1 and param "".
     */
    public static void defaultCallback(final String event, final int ret, final String param) {
        if (_activity != null) {
            _activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Log.v("cocos2d-x", "callback running..");
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("event", event);
                        obj.put("ret", ret);
                        obj.put("param", param);
                        Log.v("cocos2d-x", obj.toString());
                        // With no registered handler, the event is logged and dropped.
                        if (_luaFunctionId != 0) {
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(_luaFunctionId, obj.toString());
                        } else {
                            Log.v("cocos2d-x", "no lua callback found");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Returns the MD5 digest of the given bytes as 32 characters, two per digest byte with the
     * high nibble first. It returns an empty string if hashing throws.
     */
    private static final String getMessagePlatformShader(byte[] sig) {
        char hexDigits[] = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100,
                101, 102 };
        try {
            MessageDigest localMessageDigest = MessageDigest.getInstance("MD5");
            localMessageDigest.update(sig);
            byte[] arrayOfByte = localMessageDigest.digest();
            char[] arrayOfChar = new char[32];
            int i = 0;
            for(int j=0; j<16; j++) {
                int k = arrayOfByte[j];
                // Shift binds tighter than the mask, so this reads (k >>> 4) & 0xF. For example,
                // byte 0xAB becomes int -85, which yields indexes 10 and 11.
                arrayOfChar[(i++)] = hexDigits[(0xF & k >>> 4)];
                arrayOfChar[(i++)] = hexDigits[(k & 0xF)];
            }
            return new String(arrayOfChar);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns null for a null or empty name or an unknown package. Otherwise it returns the
     * signatures reported with GET_SIGNATURES.
     */
    private static Signature[] getRawPlatformShader(Context context, String packageName) {
        if ((packageName == null) || (packageName.length() == 0)) {
            return null;
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo =null;
        try {
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        if (packageInfo == null) {
            return null;
        }
        return packageInfo.signatures;
    }

    /**
     * Returns false when no activity is set or when there is no active network.
     */
    public static boolean hasNetwork() {
        if (_activity != null) {
            ConnectivityManager manager = (ConnectivityManager) _activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            // 获取网络状态
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info != null) {
                return info.isAvailable();
            }
        }
        return false;
    }

    public static void autoPlayAd()
    {

    }
    public static void autoLoadAd(String gameId, String key)
    {

    }

    public static void autoLoadAd()
    {
    }

    public static void initSdk()
    {
    }

    public static int getUsedMemory()
    {
        // Used heap is total minus free memory, returned in kilobytes. For example, 8,388,608 −
        // 3,145,728 = 5,242,880 bytes returns 5120.
        long mem = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        Log.v("cocos2d-x", "usedMemory:" + mem);
        return (int)(mem/1024);
    }

    public static boolean hasExitBoxFun()
    {
        return false;
    }

    /**
     * Schedules the app's launch intent 100 ms ahead on the alarm clock and then ends the process,
     * so the alarm starts the app again. It returns quietly if the package manager or the launch
     * intent is null.
     */
    public static void restartGameActivity()
    {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PackageManager pm = _activity.getPackageManager();
                if(pm == null)
                {
                    return;
                }
                Intent intent = pm.getLaunchIntentForPackage(_activity.getPackageName());
                if(intent == null)
                {
                    return;
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The fixed request code with FLAG_CANCEL_CURRENT replaces any restart intent
                // still pending from an earlier call.
                PendingIntent restartIntent = PendingIntent.getActivity(_activity, 22334411,
                        intent, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager mgr = (AlarmManager)_activity.getSystemService(Context.ALARM_SERVICE);
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, restartIntent); // 100毫秒后重启应用
                System.exit(0);
            }
        });
    }

    public static void onExitGame()
    {
        Log.d("cocos2d-x", "NativeProxy onExitGame");
        if (_activity == null) {
            Exception e = new Exception("cocos2d-x context is null");
            try {
                throw e;
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        // Finishes the activity and then ends the process, both on the UI thread.
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _activity.finish();
                System.exit(0);
            }
        });
    }

    public static void exit_final() {
        System.out.println("================exit_final");
        // Same shutdown as onExitGame, but posted to the main looper through a Handler.
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                _activity.finish();
                System.exit(0);
            }
        });
    }

    public static void exit() {
        System.out.println("================exit");
    }

    public static void logout() {
        System.out.println("================logout 1");
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                System.out.println("================logout 2");
            }
        });
    }

    public static void login() {
        Handler h = new Handler(Looper.getMainLooper());
        System.out.println("================loginlogin");
        h.post(new Runnable() {
            @Override
            public void run() {
                System.out.println("================loginlogin111");
            }
        });
    }

    public static void test() {
        System.out.println("================test");
    }
    public static void pay(final String order_id, final String user_id, final String product_name, final String other_info) {

        Handler h = new Handler(Looper.getMainLooper());
        System.out.println("================pay");
        h.post(new Runnable() {
            @Override
            public void run() {
                System.out.println("================pay");
            }
        });
    }

    public static void onGameEvent(String event, String data) {
        Log.v("cocos2d-x", "onGameEvent:" + event);
    }

    public static void updateInfo(String roleid, String money, String level, String serverid, String vipLevel, String rolename, String rolecareer,
                                  String professionName, String acid, String nickname, String typeInfo, String pro, String danWei, String consortiaName, String extendInfo, String freeTruth) {
        if (freeTruth.equals("1") || freeTruth.equals("0")) {

        } else if (freeTruth.equals("2")) {

        }
    }

    public static String getPackageTag() {
        return "morefun";
    }


    /**
     * Hex-encodes the MD5 digest of the string's bytes in the platform default charset. Values
     * below 16 get a leading "0" so every byte takes two characters; for example, 0x0A becomes
     * "0a". Returns an empty string on failure.
     */
    public static String md5(String string) {
        String re_md5 = new String();
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] byteArray = md.digest(string.getBytes());
            for (int i = 0; i < byteArray.length; ++i) {
                int v = byteArray[i] & 0xFF;
                if (v < 16)
                    re_md5 += 0;
                re_md5 += Integer.toHexString(v);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return re_md5;
    }

    /**
     * Sorts the map keys, which must be mutually comparable or Arrays.sort throws. It joins the
     * values in key order with no separators, appends a fixed string and hashes the result with
     * md5. For example, {b=2, a=1} hashes "12" plus that suffix.
     */
    public static String singnature(Map<String, Object> map) {
        Object[] key_arr = map.keySet().toArray();
        Arrays.sort(key_arr);
        String sign = "";
        for(int i=0; i<key_arr.length; i++){
            sign = sign + map.get(key_arr[i]);
        }
        sign = sign + "YOUR_SIGN_SECRET";
        sign = md5(sign);
        return sign.toLowerCase();
    }

    public static void closeEmbedUrl() {
        if (_activity == null) {
            return;
        }
        // The view change runs on the UI thread. Nulling embedLayout afterwards makes a second
        // call a no-op.
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (embedLayout != null) {
                    ViewGroup vg = (ViewGroup)_activity.getWindow().getDecorView();
                    vg.removeView(embedLayout);
                    embedLayout = null;
                }
            }
        });
    }

    public static LinearLayout embedLayout = null;
    /**
     * Call this before other methods, since it dereferences the activity right away to make the GL
     * surface opaque.
     */
    public static void setActivity(AppActivity app) {
        _activity = app;
        NativeProxy.setGLFormatTranslucent(false);

    }

    public static void registerScriptHandler() {
        Log.v("cocos2d-x", "jv-NativeProxy:  registerScriptHandler222");
    }

    /**
     * The id is retained in the bridge so Lua keeps the function alive for later defaultCallback
     * calls. Release it with unregisterScriptHandler.
     */
    public static void registerScriptHandler(int id) {
        Log.v("cocos2d-x", "jv-NativeProxy:  registerScriptHandler");
        _luaFunctionId = id;
        if(_luaFunctionId != 0)
        {
            Cocos2dxLuaJavaBridge.retainLuaFunction(_luaFunctionId);
        }
    }

    public static void unregisterScriptHandler() {
        Log.v("cocos2d-x", "jv-NativeProxy:  unregisterScriptHandler");
        // Releases the function and resets the id to 0, so defaultCallback stops forwarding
        // events.
        if(_luaFunctionId != 0) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(_luaFunctionId);
        }
        _luaFunctionId = 0;
    }

    public static int getScriptHandler() {
        return _luaFunctionId;
    }

    public static String getDeviceId() {
        Log.v("cocos2d-x", "jv-NativeProxy:  getDeviceId:");
        // Returns the ANDROID_ID value from secure settings.
        return Settings.Secure.getString(_activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceMemory() {
        Log.v("cocos2d-x", "jv-NativeProxy:  getDeviceMemory:");
        return DeviceUtils.getTotalMemory(_activity);
    }

    public static String getDeviceCpu() {
        Log.v("cocos2d-x", "jv-NativeProxy:  getDeviceCpu:");
        return DeviceUtils.getCurCpuFreq();
    }

    public static String getDeviceType() {
        Log.v("cocos2d-x", "jv-NativeProxy:  getDeviceType:");
        return DeviceUtils.getDeviceType();
    }

    public static String getPackageName() {
        String packageName = _activity.getPackageName();
        Log.v("cocos2d-x", "jv-NativeProxy:  getPackageName:" + packageName);
        return packageName;
    }

    public static String getAppVersion() {
        // The counter is checked before it is incremented, so calls one and two see 0 and 1, and
        // only the third call hides the splash.
        if(2 == s_getAppVersionCount) {
            AppActivity.hideSplash();
        }
        ++s_getAppVersionCount;

        PackageInfo pi=null;
        try {
            pi = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = "";
        // The version stays an empty string when the package lookup fails.
        if(pi != null) {
            version = pi.versionName;
        }
        Log.v("cocos2d-x", "jv-NativeProxy:  getAppVersion:" + version);
        return version;
    }

    /**
     * Concatenates the 32-character MD5 hex of each signing certificate. One certificate gives 32
     * characters, two give 64, and none gives an empty string.
     */
    public static String getPlatformShader()
    {
        String packageName = _activity.getPackageName();

        Signature[] sigs = getRawPlatformShader(_activity, packageName);
        String signature = "";
        if ((sigs != null) && (sigs.length != 0))
        {

            for (Signature sig : sigs) {
                byte[] sigBytes = sig.toByteArray();
                signature = signature + getMessagePlatformShader(sigBytes);
            }
            return signature;

        }
        return signature;
    }

    public static void openUserCenter() {
    }

    public static void openFeedback() {
    }

    public static void showEvaluation(String title, String message, String laterBtnTitle, String okBtnTitle) {
        System.out.println("================showEvaluationDialog 1");
        Log.i("showEvaluationDialog", "===showEvaluationDialog title:" + title);
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                System.out.println("================showEvaluationDialog 2");
            }
        });
    }

    /**
     * Counter for alarm request codes. Distinct request codes keep each scheduled broadcast from
     * replacing an earlier one.
     */
    public static int count = 0;
    public static void registerLocalNotification(int interval, String body) {
        AlarmManager am = (AlarmManager)_activity.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(_activity,AlarmReceiver.class);
        intent.putExtra("msg",body);
        intent.putExtra("id",count);
        // The extra "id" gets count before the increment and the request code gets it after. For
        // example, count 0 gives id 0 and request code 1.
        PendingIntent pi = PendingIntent.getBroadcast(_activity, ++count, intent,0);
        Calendar cal = Calendar.getInstance();
        // interval is in seconds. The 1000L multiplier keeps the product in long, so large values
        // such as 3,000,000 seconds do not overflow int.
        cal.setTimeInMillis(cal.getTimeInMillis()+interval*1000L);
        //指定时间
        am.set(AlarmManager.RTC, cal.getTimeInMillis(), pi);
    }
    /**
     * Resets the request-code counter to 1 and removes notifications already posted. This method
     * does not touch any alarms.
     */
    public static void unregisterAllLocalNotifications() {
        count = 1;
        NotificationManager m = (NotificationManager)_activity.getSystemService(Context.NOTIFICATION_SERVICE);
        m.cancelAll();
    }

    /**
     * Returns true only when the package manager finds the named package.
     */
    public static boolean isPackageNameExist(String packname) {
        PackageInfo info=null;
        try {
            info = _activity.getPackageManager().getPackageInfo(packname, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        if(info == null)
            return false;
        else
            return true;
    }

    public static void setGLFormatTranslucent(boolean isTranslucent) {
        if(isTranslucent) {
            // Setting alpha to window background
            _activity.getGLSurfaceView().getHolder().setFormat(PixelFormat.TRANSLUCENT);
        } else {
            // Selects the pixel format of the GL surface's holder.
            _activity.getGLSurfaceView().getHolder().setFormat(PixelFormat.OPAQUE);
        }
    }

    public static void download(final String url) {
        if (_activity != null) {
            // The Downloader is built on the UI thread because it creates a dialog and binds its
            // Handler to the thread that constructs it.
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Downloader downLoader = new Downloader(_activity, url);
                    downLoader.showDownloadDialog();
                }
            });
        }
    }

    public static void openURL(final String url) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Opens the URL with ACTION_VIEW, letting the system pick an app that handles it.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                _activity.startActivity(i);
            }
        });
    }

    public static void logEvent(final String eventId)
    {
        Log.v("cocos2d-x", "logEvent:==" + eventId);
        // Every id is logged once on entry, and every id except "newUser" is logged a second time.
        if("tutorial".equals(eventId)) {
            Log.v("cocos2d-x", "logEvent:" + eventId);
        } else if("newUser".equals(eventId)) {
            return;
        }
        else {
            Log.v("cocos2d-x", "logEvent:" + eventId);
        }
    }
}
