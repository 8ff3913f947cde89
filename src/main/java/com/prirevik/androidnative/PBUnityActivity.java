/*
 * Hosts the game and keeps two things current for the plug-in. As the window applies insets, it
 * writes the display cutout's top and bottom safe insets into the shared NativeDeviceInfo. Each
 * intent delivered while it runs becomes its intent, so the notification code reads the latest
 * tap.
 */
package com.prirevik.androidnative;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

/**
 * The game's activity, the one Unity's player runs in. Unity isn't part of this plug-in, so this
 * plain stand-in holds only what the plug-in's code needs of it: the notch heights for
 * NativeDeviceInfo, and the intent of a tapped notification for NativeNotificationPlatform.
 */
public class PBUnityActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Taken once here so the listener below writes to this instance; the tests show that
        // NativeDeviceInfo.init(activity) later returns the heights this listener stored.
        final NativeDeviceInfo deviceInfo = NativeDeviceInfo.init(this);
        // The display cutout's safe insets, from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener()
            {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets insets)
                {
                    DisplayCutout cutout = insets.getDisplayCutout();
                    // Without a cutout the heights are left as they were.
                    if (cutout != null)
                    {
                        deviceInfo.setNotchHeight(cutout.getSafeInsetTop());
                        deviceInfo.setBottomNotchHeight(cutout.getSafeInsetBottom());
                    }
                    // Handing the insets back to the view keeps its default inset handling, which
                    // setting a listener would otherwise replace.
                    return view.onApplyWindowInsets(insets);
                }
            });
        }
    }

    /**
     * A tapped notification reaches the running activity here (FLAG_ACTIVITY_SINGLE_TOP). It becomes
     * the activity's intent, so that NativeNotificationPlatform reads its type and extras.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
    }
}
