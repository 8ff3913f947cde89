/*
 * Walks the plug-in through one session under Robolectric and prints what each call returns. A
 * notification tap cold-starts the game, and Unity-side calls read device info, launch data, the
 * push token, analytics logs and video state. Local notifications are then queued, the game goes
 * to the background and the alarm fires, and finally a push arrives. Order matters: the providers
 * come first, and the activity must exist before NativeDeviceInfo.init and
 * NativeNotificationPlatform. The game is stopped before the alarm and the push, since a push
 * reaching a running game is dropped.
 */
package com.prirevik.androidnative;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The start: runs the plug-in as Android and Unity would, with Robolectric as the Android host.
 * Android starts the activity, the receivers and the Firebase service; this example does Unity's
 * part by calling the plug-in classes as Unity's C# scripts do, and prints each result.
 * Left out of the test run; README: mvn -B -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    private static final String PACKAGE = "com.prirevik.androidnative";

    @Test
    public void run() throws Exception
    {
        Context app = RuntimeEnvironment.getApplication();
        // Process start: Android creates the manifest's providers.
        Robolectric.setupContentProvider(InitializationProvider.class, PACKAGE + ".androidx-startup");
        Robolectric.setupContentProvider(FirebaseInitProvider.class, PACKAGE + ".firebaseinitprovider");

        // 1. A tapped notification launches the game.
        Intent tap = new Intent(app, PBUnityActivity.class).putExtra(PACKAGE + ".type", "DailyCheckIn").putExtra(PACKAGE + ".event", 42L);
        // setup() runs create, start and resume, so the game counts as running until it is stopped
        // below.
        ActivityController<PBUnityActivity> game = Robolectric.buildActivity(PBUnityActivity.class, tap).setup();
        PBUnityActivity activity = game.get();

        // 2. Unity's scripts.
        NativeDeviceInfo device = NativeDeviceInfo.init(activity);
        // init returns the instance the activity made in onCreate, so the notch values here are
        // whatever its inset listener stored.
        print("device", "unique id=" + device.getUniqueIdentifier() + ", carrier=" + device.getCarrierName()
                + ", network=" + device.getNetworkType() + ", SSID=" + device.getAPSSID()
                + ", language=" + device.getLanguageCode() + ", country=" + device.getCountry()
                + ", Singular country=" + device.getSingularCountry() + ", Android " + device.getSystemVersion()
                + " (SDK " + device.getSystemSDKVersion() + "), time zone=" + device.getTimeZone()
                + " (" + device.getTimeZoneOffset() + " ms), data restriction=" + device.getDataRestriction()
                + ", notch=" + device.getNotchHeight() + "/" + device.getBottomNotchHeight()
                + ", signature='" + device.getSignature() + "'");
        // The advertising id is looked up off this thread; this waits up to 500 × 10 ms, five
        // seconds, for it.
        for (int i = 0; i < 500 && !device.isAdvertisingIDInitialized(); i++)
        {
            Thread.sleep(10);
        }
        print("device", "advertising id=" + device.getAdvertisingIdentifier() + ", limit ad tracking=" + device.limitAdTracking());

        NativeNotificationPlatform notifs = new NativeNotificationPlatform(activity);
        print("launch", "type=" + notifs.getLaunchNotifType() + ", event=" + notifs.getLaunchExtra(PACKAGE + ".event"));
        // Read before onNewToken, so it prints null; the same object prints the token afterwards
        // because the token is stored outside the instance.
        print("token", "registration id before Firebase delivers one=" + notifs.getRegistrationID());
        PRPGFirebaseMessagingService firebase = Robolectric.setupService(PRPGFirebaseMessagingService.class);
        firebase.onNewToken("example-fcm-token");
        print("token", "registration id=" + notifs.getRegistrationID());

        AnalyticsTracker analytics = new AnalyticsTracker(activity);
        analytics.eventOccurred("level_complete");
        analytics.trackPurchase(1.99, "USD", "coins_500", "500 Coins", "currency");
        analytics.onLogin("player-1");
        // The calls show up as log messages under the "Singular" tag, read back in call order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Singular"))
        {
            print("Singular", item.msg);
        }

        VideoProvider video = new VideoProvider(activity);
        video.init("game-id");
        print("video", "reward video available=" + video.isRewardVideoAvailable());

        // True here, because the activity was set up and not yet stopped.
        print("game", "running=" + PushNotificationManager.isAppRunning(app));

        // 3. Local notifications: one due, one later, and a third removed. The game goes to the
        // background and Android fires the armed alarm.
        long now = System.currentTimeMillis();
        // Texts have the form Title_Text: the part before the underscore becomes the title.
        notifs.queueNotification("DailyCheckIn", now - 1000, "Daily bonus_Your daily reward is waiting");
        notifs.queueNotification("DailyCheckIn:tomorrow", now + 86_400_000L, "Tomorrow_Come back tomorrow");
        notifs.queueNotification("DailyCheckIn:cancelled", now - 1000, "Cancelled_Never shown");
        // Only the cancelled entry is removed, by its exact id.
        notifs.removeQueuedNotification("DailyCheckIn:cancelled");
        game.pause().stop();
        // A second of looper time lets isAppRunning see the stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        print("game", "running=" + PushNotificationManager.isAppRunning(app));
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // The alarm sits at the earliest remaining entry, which is already a second past, so the
        // printed offset is about -1000.
        print("alarm", "armed for " + (shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime - now) + " ms from now");
        // Sent the way AlarmManager delivers it, with EXTRA_ALARM_COUNT; the main looper is then
        // drained so the receiver runs.
        shadowOf(alarms).getNextScheduledAlarm().operation.send(app, 0, new Intent().putExtra(Intent.EXTRA_ALARM_COUNT, 1));
        shadowOf(Looper.getMainLooper()).idle();
        printShown(app, "local");
        // The due entry is gone from the queue, the tomorrow entry stays, and the alarm now points
        // at it, about 86,400,000 ms ahead.
        print("queue", "left=" + PushNotificationManager.getNotificationData(app).getAll().keySet()
                + ", alarm re-armed for " + (shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime - now) + " ms from now");

        // 4. Firebase delivers a push message.
        Map<String, String> data = new HashMap<>();
        data.put("messageType", "DailyCheckIn");
        data.put("customTitle", "Tournament");
        data.put("message", "A new tournament has started");
        data.put("eventID", "7");
        // The game is in the background, so the push is shown, and eventID 7 becomes the launch
        // intent's event extra.
        firebase.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build());
        printShown(app, "push");
    }

    /**
     * Prints every posted notification with its title, text, inbox line count (0 when it has no
     * lines) and the extras of the intent that opens the game.
     */
    private static void printShown(Context app, String step)
    {
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
        {
            CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
            Bundle opens = shadowOf(n.contentIntent).getSavedIntent().getExtras();
            StringBuilder extras = new StringBuilder();
            for (String key : opens.keySet())
            {
                extras.append(' ').append(key).append('=').append(opens.get(key));
            }
            print(step, "shown: title='" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "', text='"
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "', lines=" + (lines == null ? 0 : lines.length)
                    + ", opens the game with" + extras);
        }
    }

    private static void print(String step, String result)
    {
        System.out.println("[" + step + "] " + result);
    }
}
