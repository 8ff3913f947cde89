/*
 * Drives the notification code end to end under Robolectric: local entries queued through
 * NativeNotificationPlatform, the AlarmManager alarm that fires them, pushes handed to
 * PRPGFirebaseMessagingService, and the preferences both sides share. The queue file holds pending
 * entries keyed by id as "time:Title_Text", plus removal records and the next alarm time. The
 * saved file holds the lines already shown as "time:line", all listed in the one notification, id
 * 1. Each test sets up preferences or messages, fires the alarm or sends the push as Android
 * would, then checks the notification and both files.
 */
package com.prirevik.androidnative;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest
{
    private static final String PACKAGE = "com.prirevik.androidnative";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86_400_000L;

    private PBUnityActivity game;
    private Context context;
    private NotificationManager notifications;
    private SharedPreferences queue;
    private SharedPreferences saved;

    @Before
    public void startProcess()
    {
        // Android creates the manifest's providers at process start; Robolectric doesn't.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, PACKAGE + ".firebaseinitprovider");
        // Created but never started: the game is in the background.
        game = Robolectric.buildActivity(PBUnityActivity.class).create().get();
        context = game.getApplicationContext();
        notifications = context.getSystemService(NotificationManager.class);
        queue = context.getSharedPreferences("mj_notifs_queue", Context.MODE_PRIVATE);
        saved = context.getSharedPreferences(PushNotificationManager.SAVED_NOTIFICATIONS, Context.MODE_PRIVATE);
    }

    private ShadowAlarmManager alarms()
    {
        return shadowOf(context.getSystemService(AlarmManager.class));
    }

    private long armedTime()
    {
        // Exactly one alarm must be armed, so re-arming has to replace the earlier alarm rather
        // than add another.
        assertEquals(1, alarms().getScheduledAlarms().size());
        return alarms().peekNextScheduledAlarm().triggerAtTime;
    }

    /** Fires the armed alarm as Android does: its PendingIntent sent with EXTRA_ALARM_COUNT. */
    private void fireAlarm() throws PendingIntent.CanceledException
    {
        alarms().getNextScheduledAlarm().operation.send(context, 0, new Intent().putExtra(Intent.EXTRA_ALARM_COUNT, 1));
        // The receiver runs on the main looper, which has to be drained before results are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification shown()
    {
        // Every shown entry shares notification id 1, so a second notification would mean lines
        // were not merged into one.
        assertEquals(1, shadowOf(notifications).size());
        return shadowOf(notifications).getNotification(1);
    }

    private static String title(Notification notification)
    {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static String text(Notification notification)
    {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private PRPGFirebaseMessagingService push(String... keysAndValues)
    {
        Map<String, String> data = new HashMap<>();
        // Arguments must come in key, value pairs.
        for (int i = 0; i < keysAndValues.length; i += 2)
        {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // A fresh service per call, so nothing carries over in the service object between pushes.
        PRPGFirebaseMessagingService service = Robolectric.setupService(PRPGFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build());
        return service;
    }

    @Test
    public void startupCreatesTheChannelClearsShownNotificationsAndRearmsTheStoredAlarm()
    {
        long next = System.currentTimeMillis() + 60_000;
        queue.edit().putLong("next_notif_time", next).commit();
        saved.edit().putString("DailyCheckIn", "1000:Old").commit();
        notifications.notify(1, new Notification());

        // Constructing the platform is the start-up step: it must create the "default" channel,
        // cancel what is showing, empty the saved lines and arm the alarm at the stored
        // next_notif_time.
        new NativeNotificationPlatform(game);

        assertEquals("default", notifications.getNotificationChannel("default").getId());
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(saved.getAll().isEmpty());
        assertEquals(next, armedTime());
    }

    @Test
    public void queueStoresTheEntryAndArmsTheEarliestTime()
    {
        NativeNotificationPlatform platform = new NativeNotificationPlatform(game);
        long t = System.currentTimeMillis() + 60_000;

        platform.queueNotification("DailyCheckIn", t, "Title_Text");
        platform.queueNotification("DailyCheckIn:later", t + 60_000, "Later_Text");

        // Only the entry stored under this exact id is checked here: its value is the time and the
        // text joined by a colon.
        assertEquals(t + ":Title_Text", queue.getString("DailyCheckIn", null));
        // The later entry doesn't move the alarm, which stays at the earliest time, t.
        assertEquals(t, armedTime());
    }

    @Test
    public void removedEntryShowsNothingWhenTheAlarmFires() throws Exception
    {
        NativeNotificationPlatform platform = new NativeNotificationPlatform(game);
        platform.queueNotification("DailyCheckIn", System.currentTimeMillis() - 1000, "Title_Removed");
        platform.queueNotification("DailyCheckIn:kept", System.currentTimeMillis() - 1000, "Title_Kept");

        // Removal deletes only the entry with this exact id; the one under "DailyCheckIn:kept"
        // still fires.
        platform.removeQueuedNotification("DailyCheckIn");
        fireAlarm();

        // "Title_Kept" is split at the underscore, so the body is "Kept".
        assertEquals("Kept", text(shown()));
    }

    @Test
    public void alarmShowsDueEntriesAsOneInboxNotificationAndRearms() throws Exception
    {
        NativeNotificationPlatform platform = new NativeNotificationPlatform(game);
        long later = System.currentTimeMillis() + 3_600_000;
        platform.queueNotification("DailyCheckIn", System.currentTimeMillis() - 1000, "Title_Text");
        platform.queueNotification("DailyCheckIn:later", later, "Later_Text");

        // Only the entry already due is shown; the one an hour ahead stays queued and becomes the
        // next alarm time.
        fireAlarm();

        Notification notification = shown();
        assertEquals("Title", title(notification));
        assertEquals("Text", text(notification));
        assertFalse(queue.contains("DailyCheckIn"));
        assertTrue(queue.contains("DailyCheckIn:later"));
        // Showing an entry leaves a removal record "id:time:extra" holding the id, a time one day
        // ahead and, here, the text "null".
        String[] removal = queue.getString("Removal:DailyCheckIn", "").split(":");
        assertEquals("DailyCheckIn", removal[0]);
        // Compared within 10 seconds, since now is read after the alarm ran.
        assertEquals(System.currentTimeMillis() + DAY, Long.parseLong(removal[1]), 10_000);
        assertEquals("null", removal[2]);
        assertEquals(later, armedTime());

        // Several saved lines: the title counts them and the lines come newest first.
        saved.edit().putString("Invalid", "1000:Older line").commit();
        // The Invalid line's time, 1000, is far older than this entry's, which is why it is listed
        // second.
        platform.queueNotification("DailyCheckIn", System.currentTimeMillis() - 1000, "Again_Newest line");
        fireAlarm();
        notification = shown();
        // The title is the newest entry's title with the line count in brackets: 2 lines give
        // "Again (2)".
        assertEquals("Again (2)", title(notification));
        assertArrayEquals(new CharSequence[] {"Newest line", "Older line"}, notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
    }

    @Test
    public void expiredRemovalDropsItsLineThenRefreshesOrCancels() throws Exception
    {
        // fireAlarm takes the armed alarm, so this test relies on one being armed after
        // construction and again after the first firing; the removal records below are what each
        // firing acts on.
        new NativeNotificationPlatform(game);
        long past = System.currentTimeMillis() - 1000;
        saved.edit().putString("DailyCheckIn", "2000:Daily line").putString("Invalid", "1000:Other line").commit();
        // The record's time is already past, so the firing deletes the saved line under its id.
        queue.edit().putString("Removal:DailyCheckIn", "DailyCheckIn:" + past + ":null").commit();

        fireAlarm();

        assertFalse(saved.contains("DailyCheckIn"));
        // With one line left, the notification is rebuilt to show just that line.
        assertEquals("Other line", text(shown()));

        queue.edit().putString("Removal:Invalid", "Invalid:" + past + ":null").commit();
        fireAlarm();

        assertTrue(saved.getAll().isEmpty());
        // With no saved lines left, the notification is cancelled rather than shown empty.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void disabledTypesAndPlayersShowNothing() throws Exception
    {
        // The player-preferences file: an int of 0 under a Notif key turns that kind of
        // notification off.
        SharedPreferences playerPrefs = context.getSharedPreferences(PACKAGE + ".v2.playerprefs", Context.MODE_PRIVATE);
        // NotifDailyCheckIn = 0 stops queued DailyCheckIn entries from showing when their alarm
        // fires.
        playerPrefs.edit().putInt("PrireVik.MathClicker.Prefs.NotifDailyCheckIn", 0).commit();
        NativeNotificationPlatform platform = new NativeNotificationPlatform(game);
        platform.queueNotification("DailyCheckIn", System.currentTimeMillis() - 1000, "Title_Text");
        fireAlarm();
        assertEquals(0, shadowOf(notifications).size());

        UUID player = UUID.fromString("123e4567-e89b-12d3-a456-426614174000");
        // The per-player key puts the player's UUID, without dashes, between the prefix and
        // NotifAll; 0 silences pushes carrying that userID.
        playerPrefs.edit().putInt("PrireVik.MathClicker.Prefs.123e4567e89b12d3a456426614174000.NotifAll", 0).commit();
        push("messageType", "Invalid", "message", "Hello", "userID", player.toString());
        assertEquals(0, shadowOf(notifications).size());
        // Without a userID, the per-player switch doesn't apply and the push shows.
        push("messageType", "Invalid", "message", "Hello");
        assertEquals("Hello", text(shown()));
    }

    @Test
    public void nothingIsShownOrSavedWhileTheGameIsStarted() throws Exception
    {
        // Set up only here among these tests, because isAppRunning has to follow the started
        // activity.
        Robolectric.setupContentProvider(InitializationProvider.class, PACKAGE + ".androidx-startup");
        ActivityController<PBUnityActivity> started = Robolectric.buildActivity(PBUnityActivity.class).setup();
        assertTrue(PushNotificationManager.isAppRunning(context));

        push("messageType", "DailyCheckIn", "message", "Come back");
        assertEquals(0, shadowOf(notifications).size());
        // A push while the game runs is dropped outright: it is neither shown nor saved for a
        // later list.
        assertTrue(saved.getAll().isEmpty());

        started.pause().stop();
        // isAppRunning turns false only once the main looper has run on past the stop; a second of
        // looper time is enough here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(PushNotificationManager.isAppRunning(context));
        push("messageType", "DailyCheckIn", "message", "Come back");
        assertEquals("Come back", text(shown()));
    }

    @Test
    public void malformedQueueEntryIsDroppedAndTheScanGoesOn() throws Exception
    {
        NativeNotificationPlatform platform = new NativeNotificationPlatform(game);
        // The time doesn't parse as a number; the firing must delete this entry and still show the
        // others.
        queue.edit().putString("DailyCheckIn:broken", "soon:Bad_Entry").commit();
        platform.queueNotification("DailyCheckIn", System.currentTimeMillis() - 1000, "Title_Text");

        fireAlarm();

        assertFalse(queue.contains("DailyCheckIn:broken"));
        assertEquals("Text", text(shown()));
    }

    @Test
    public void pushShowsWithItsTitleAndOpensTheGameWithItsExtras()
    {
        String user = "123e4567-e89b-12d3-a456-426614174000";
        // eventID arrives as text and userID as a UUID string; both are converted for the launch
        // intent.
        push("messageType", "DailyCheckIn", "customTitle", "Bonus!", "message", "Come back", "eventID", "42", "userID", user);

        Notification notification = shown();
        assertEquals("Bonus!", title(notification));
        assertEquals("Come back", text(notification));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PBUnityActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("DailyCheckIn", open.getStringExtra(PACKAGE + ".type"));
        assertEquals(42L, open.getLongExtra(PACKAGE + ".event", 0));
        // userID is put on the intent as a Serializable UUID, not as the raw string.
        assertEquals(UUID.fromString(user), open.getSerializableExtra(PACKAGE + ".userID"));
    }

    @Test
    public void pushVariants()
    {
        // A blank customTitle counts as missing, so the default title is used.
        push("messageType", "DailyCheckIn", "customTitle", " ", "message", "Default title");
        assertEquals("Math Jam", title(shown()));
        // Cleared between cases so that shown() sees a single notification each time.
        PushNotificationManager.clearCurrentNotifications(context);

        push("messageType", "DailyCheckIn", "customTitle", "No message");
        // Without a message, nothing is shown.
        assertEquals(0, shadowOf(notifications).size());

        push("messageType", "NewFeature", "message", "Unknown type");
        Notification notification = shown();
        assertEquals("Unknown type", text(notification));
        // An unknown messageType is still shown and passed on as the launch type.
        assertEquals("NewFeature", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra(PACKAGE + ".type"));
        PushNotificationManager.clearCurrentNotifications(context);

        // A push marked with origin carries its text under alert instead of message.
        push("origin", "helpshift", "alert", "Support replied");
        assertEquals("Support replied", text(shown()));
        PushNotificationManager.clearCurrentNotifications(context);

        // The same support push delivered as a broadcast to the receiver.
        context.sendOrderedBroadcast(new Intent(context, PushNotificationManager.class)
                .putExtra("origin", "helpshift").putExtra("alert", "Support replied again"), null);
        // Drains the ordered broadcast so the receiver has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Support replied again", text(shown()));
    }

    @Test
    public void newTokenIsStoredAndAnsweredAsTheRegistrationId()
    {
        NativeNotificationPlatform fresh = new NativeNotificationPlatform(game);
        // With no token yet, the answer is null, not an empty string.
        assertNull(fresh.getRegistrationID());

        Robolectric.setupService(PRPGFirebaseMessagingService.class).onNewToken("token-123");

        // A new platform sees the token, so onNewToken stores it outside any one instance.
        assertEquals("token-123", new NativeNotificationPlatform(game).getRegistrationID());
    }

    @Test
    public void dismissingTheNotificationStartsANewList() throws Exception
    {
        push("messageType", "DailyCheckIn", "customTitle", "Daily", "message", "First");
        push("messageType", "Invalid", "customTitle", "News", "message", "Second");
        // Two pushes of different types share one notification, titled with the latest title and
        // the line count.
        assertEquals("News (2)", title(shown()));

        // The delete intent is what Android sends when the user dismisses the notification.
        shown().deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        // Dismissal empties the saved lines, so the next push starts a list of one with no count
        // in the title.
        assertTrue(saved.getAll().isEmpty());
        push("messageType", "Invalid", "customTitle", "News", "message", "Third");
        assertEquals("News", title(shown()));
    }
}
