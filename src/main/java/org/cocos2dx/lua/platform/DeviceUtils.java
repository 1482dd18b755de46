/*
 * Reads device facts as strings: the current frequency of the first CPU from sysfs, total RAM from
 * ActivityManager, and the model name.
 */
package org.cocos2dx.lua.platform;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;

public class DeviceUtils {

    // kHz, as the system reports it; "" when it can't be read
    public static String getCurCpuFreq() {
        try (BufferedReader br = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq"))) {
            // A missing file throws, and an empty file makes readLine return null so trim throws;
            // both cases end in the catch.
            return br.readLine().trim();
        } catch (Exception e) {
            return "";
        }
    }

    // kB, like NativeProxy.getUsedMemory()
    public static String getTotalMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // totalMem is in bytes: 3 GiB, 3221225472, gives 3145728.
        return String.valueOf(mi.totalMem / 1024);
    }

    public static String getDeviceType() {
        return Build.MODEL;
    }
}
