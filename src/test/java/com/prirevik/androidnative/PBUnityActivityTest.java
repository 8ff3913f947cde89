/*
 * Checks that a tapped notification's type and extras reach NativeNotificationPlatform both when
 * the tap launches the activity and when it arrives at one already running.
 */
package com.prirevik.androidnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PBUnityActivityTest
{
    private static final String PACKAGE = "com.prirevik.androidnative";

    @Before
    public void startProcess()
    {
        // Android creates the manifest's providers at process start; Robolectric doesn't.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, PACKAGE + ".firebaseinitprovider");
    }

    /**
     * The intent a notification tap delivers: PBUnityActivity with the type and a long event id as
     * extras.
     */
    private static Intent tappedNotification(String type, long event)
    {
        return new Intent(RuntimeEnvironment.getApplication(), PBUnityActivity.class)
                .putExtra(PACKAGE + ".type", type).putExtra(PACKAGE + ".event", event);
    }

    @Test
    public void coldLaunchFromANotificationReportsItsTypeAndEvent()
    {
        // Built with the tap as its starting intent, as on a cold start.
        PBUnityActivity activity = Robolectric.buildActivity(PBUnityActivity.class, tappedNotification("DailyCheckIn", 42L)).setup().get();

        NativeNotificationPlatform platform = new NativeNotificationPlatform(activity);
        assertEquals("DailyCheckIn", platform.getLaunchNotifType());
        // getLaunchExtra returns text, so the long 42 reads back as "42"; an absent extra gives
        // null.
        assertEquals("42", platform.getLaunchExtra(PACKAGE + ".event"));
        assertNull(platform.getLaunchExtra(PACKAGE + ".userID"));
    }

    @Test
    public void warmLaunchFromANotificationReachesTheRunningActivity()
    {
        ActivityController<PBUnityActivity> game = Robolectric.buildActivity(PBUnityActivity.class).setup();
        // Launched without extras, there is no launch type.
        assertNull(new NativeNotificationPlatform(game.get()).getLaunchNotifType());

        // newIntent goes through onNewIntent, which makes this the activity's intent, so a
        // platform built afterwards reads it.
        game.newIntent(tappedNotification("Invalid", 7L));

        NativeNotificationPlatform platform = new NativeNotificationPlatform(game.get());
        assertEquals("Invalid", platform.getLaunchNotifType());
        assertEquals("7", platform.getLaunchExtra(PACKAGE + ".event"));
    }
}
