/*
 * Checks four things: a registered local notification becomes an alarm; firing that alarm posts a
 * notification built from the app label and the message; unregistering clears it; and an unknown
 * target activity posts nothing.
 */
package org.cocos2dx.lua.platform;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

    @Test
    public void alarmPostsNotificationUntilUnregistered() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        long before = System.currentTimeMillis();
        // The delay is in seconds. 600 gives a trigger time 600,000 ms after the call, bounded by
        // times read before and after it.
        NativeProxy.registerLocalNotification(600, "Your energy is full");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertTrue(alarm.triggerAtTime >= before + 600_000 && alarm.triggerAtTime <= System.currentTimeMillis() + 600_000);
        alarms.fireAlarm(alarm);
        // Idling runs the broadcast receiver that the fired alarm delivered to.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The title comes from the application label, not from text passed in.
        assertEquals("Lua Game", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your energy is full", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.notification_icon, n.getSmallIcon().getResId());
        assertEquals(AppActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        NativeProxy.unregisterAllLocalNotifications();
        assertEquals(0, shadowOf(nm).size());

        NativeProxy.registerLocalNotification(30 * 86400, "Come back");
        // 30 days is 2,592,000,000 ms, which is over Integer.MAX_VALUE, so the bound uses a long
        // literal.
        assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime >= before + 30 * 86400_000L);
    }

    @Test
    public void unknownActivityPostsNothing() {
        Context context = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Arguments after the class name are placeholders; only the unknown class matters here.
        Cocos2dxNotification.doNotify(context, "no.such.Activity", "t", "c", "c", 1);
        assertEquals(0, shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }
}
