/*
 * Replacement for an outside notification builder that no registry here serves, under the
 * obfuscated names the code uses (c_2.b_2). Only the members Cocos2dxNotification calls,
 * each handing on to android.app.Notification.Builder.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class c_2 {

    public static class b_2 {

        private final Notification.Builder mBuilder;

        public b_2(Context context) {
            mBuilder = new Notification.Builder(context);
        }

        public void a(int smallIcon) {
            mBuilder.setSmallIcon(smallIcon);
        }

        public void c(String title) {
            mBuilder.setContentTitle(title);
        }

        public void b(String text) {
            mBuilder.setContentText(text);
        }

        public void a(String ticker) {
            mBuilder.setTicker(ticker);
        }

        public void a(boolean autoCancel) {
            mBuilder.setAutoCancel(autoCancel);
        }

        public void a(PendingIntent contentIntent) {
            mBuilder.setContentIntent(contentIntent);
        }

        public Notification a() {
            return mBuilder.build();
        }
    }
}
