/*
 * Shows a full-screen splash image over the game view at startup and removes it when hideSplash is
 * called. onCreate hands the activity to NativeProxy first, because hideSplash posts its work
 * through NativeProxy._activity rather than through an instance.
 */
package org.cocos2dx.lua;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lua.platform.NativeProxy;

public class AppActivity extends Cocos2dxActivity {

    private static ImageView s_splash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NativeProxy.setActivity(this);
        s_splash = new ImageView(this);
        s_splash.setImageResource(R.drawable.splash);
        addContentView(s_splash, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static void hideSplash() {
        NativeProxy._activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // s_splash is null after the first removal, so later calls do nothing.
                if (s_splash != null) {
                    ((ViewGroup) s_splash.getParent()).removeView(s_splash);
                    s_splash = null;
                }
            }
        });
    }
}
