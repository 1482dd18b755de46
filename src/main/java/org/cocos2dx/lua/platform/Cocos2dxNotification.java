/*
 * Posts a status-bar notification that, when tapped, opens the activity class whose name the
 * caller passes in. The single static method builds the notification with NotificationCompat and
 * hands it to the system NotificationManager under the caller's id.
 */
package org.cocos2dx.lua.platform;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class Cocos2dxNotification {
	
	public static void doNotify(Context context, String strClazz, String strTitle, String strContent, String strTicker ,int notifyId) {
		// getIdentifier returns 0 when the app has no drawable named notification_icon, so the
		// small icon is then set to resource id 0.
		int iconId = context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName());
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		NotificationCompat.Builder ncBuilder = new NotificationCompat.Builder(context);
        ncBuilder.setSmallIcon(iconId);
        ncBuilder.setContentTitle(strTitle);
        ncBuilder.setContentText(strContent);
        ncBuilder.setTicker(strTicker);
        ncBuilder.setAutoCancel(true);
        try {
        	Log.v("MyService", strClazz);
        	Log.v("MyService", Class.forName(strClazz).toString());
            // The class is looked up by name. If the lookup fails, ClassNotFoundException skips
            // everything below, so no notification is posted and only a stack trace is printed.
            Intent intent = new Intent(context, Class.forName(strClazz));
            // CLEAR_TOP together with SINGLE_TOP brings back an existing instance of the target
            // activity instead of stacking a new one on top of it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT); 
            ncBuilder.setContentIntent(pendingIntent);
            Notification notify = ncBuilder.build(); 
            // The defaults are set on the built Notification, so this first assignment replaces
            // any defaults the builder chose before sound, vibration and lights are added.
            notify.defaults = Notification.DEFAULT_SOUND;
            notify.defaults = notify.defaults | Notification.DEFAULT_VIBRATE;
            notify.defaults = notify.defaults | Notification.DEFAULT_LIGHTS;
            // Posting again with the same notifyId replaces the earlier notification.
            notificationManager.notify(notifyId, notify);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
	}

	
}
