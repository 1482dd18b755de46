/*
 * Turns a fired alarm into a notification titled with the app's label and showing the "msg" extra,
 * opening AppActivity. The "id" extra, 0 when absent, is passed through as the last argument.
 */
package org.cocos2dx.lua.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String msg = intent.getStringExtra("msg");
        String title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        Cocos2dxNotification.doNotify(context, "org.cocos2dx.lua.AppActivity", title, msg, msg, intent.getIntExtra("id", 0));
    }
}
