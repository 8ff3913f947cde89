/*
 * Links the app's activity to push and local notifications. The constructor first reads the launch
 * intent's extras and asks for an FCM token if none is stored. It then creates the
 * PushNotificationManager that queues and removes local notifications, sets up channels and clears
 * any notifications on screen. The static helpers parse user IDs, map a NotificationType to a
 * duration, split "title_text" extras and build preference keys. The token is read from
 * preferences, where the messaging service's onNewToken saves it, or else from the field that the
 * async token callback fills.
 */
package com.prirevik.androidnative;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class NativeNotificationPlatform
{
    /**
     * Preference key for the FCM token: PRPGFirebaseMessagingService writes it in onNewToken and
     * getRegistrationID reads it.
     */
    static final String PUSH_NOTIF_TOKEN = "pushToken";

    static final String DELIMITER = ":";

    static final String NOTIF_TYPE_TAG = "type";

    static final String NOTIF_EVENT_TAG = "event";

    static final String NOTIF_PREFS = "NativeNotifPrefs";

    /**
     * This and the next four keys name fields of the server's data payload, which
     * PRPGFirebaseMessagingService reads.
     */
    static final String SERVER_MESSAGE_KEY = "message";

    static final String SERVER_USER_ID_KEY = "userID";

    static final String SERVER_TYPE_KEY = "messageType";

    static final String SERVER_TITLE_KEY = "customTitle";

    static final String SERVER_EVENT_ID_KEY = "eventID";

    static final String USER_ID = "userID";

    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long ONE_DAY = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
    private static final String PREFERENCE_PREFIX = "PrireVik.MathClicker.Prefs.";
    private static final String TEXT_EXTRA_DELIMITER = "_";

    private Context context;
    private Bundle launchExtras;
    private String launchNotifType;
    private PushNotificationManager notificationManager;

    public NativeNotificationPlatform(Activity activity)
    {
        context = activity;
        queryLaunchIntent(activity);
        requestRegistrationID();

        notificationManager = new PushNotificationManager(context);

        PushNotificationManager.initChannels(context);

        // Clear the notifications that are currently showing (if any)
        PushNotificationManager.clearCurrentNotifications(context);
    }

    private void queryLaunchIntent(Activity activity)
    {
        Intent launchIntent = activity.getIntent();
        if (launchIntent != null)
        {
            Bundle extras = launchIntent.getExtras();
            if (extras != null)
            {
                // The type extra is keyed by the package name plus ".type", as in
                // "<package>.type".
                launchNotifType = extras.getString(activity.getPackageName() + "." + NOTIF_TYPE_TAG);
                // The whole bundle is kept so that hasLaunchExtra and getLaunchExtra can answer
                // any key later.
                launchExtras = extras;
            }
        }
    }

    /**
     * Filled in by the async token callback; it stays null until that callback runs and stays null
     * if the task fails.
     */
    private String registrationID;

    private void requestRegistrationID()
    {
        SharedPreferences prefs = context.getSharedPreferences(NOTIF_PREFS, Context.MODE_PRIVATE);
        // Firebase is asked only when no token is saved, and the result goes only into the field,
        // not into preferences.
        if (prefs.contains(PUSH_NOTIF_TOKEN) == false)
        {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>()
            {
                @Override
                public void onComplete(@NonNull Task<String> task)
                {
                    if (!task.isSuccessful())
                    {
                        return;
                    }

                    // Get new FCM registration token
                    String token = task.getResult();
                    registrationID = token;
                }
            });
        }
    }

    /**
     * Prefers the saved token and falls back to the field, which is null if the request has not
     * completed.
     */
    public String getRegistrationID()
    {
        SharedPreferences prefs = context.getSharedPreferences(NOTIF_PREFS, Context.MODE_PRIVATE);
        if (prefs.contains(PUSH_NOTIF_TOKEN))
        {
            return prefs.getString(PUSH_NOTIF_TOKEN, null);
        }
        else
        {
            return registrationID;
        }
    }

    public String getLaunchNotifType()
    {
        return launchNotifType;
    }

    public boolean hasLaunchExtra(String key)
    {
        // Without launch extras, every key reports absent.
        return launchExtras == null ? false : launchExtras.containsKey(key);
    }

    public String getLaunchExtra(String key)
    {
        if (hasLaunchExtra(key))
        {
            // Any value type is turned into a string with toString; a null value gives null.
            return Objects.toString(launchExtras.get(key), null);
        }
        return null;
    }

    public void queueNotification(String tag, long timeToFire, String info)
    {
        // Delegates to the manager created in the constructor, passing the activity as context.
        notificationManager.addNotification(context, tag, timeToFire, info);
    }

    public void removeQueuedNotification(String tag)
    {
        notificationManager.removeNotification(context, tag);
    }

    /**
     * Returns null for every type.
     */
    @Nullable
    static UUID getUserId(@Nonnull NotificationType type, @Nonnull String notifExtra)
    {
        // No notification type carries a user ID in its extra
        notifExtra.split(DELIMITER);

        return null;
    }

    /**
     * Treats null, "" and the literal "null" as no ID. Any other string goes to UUID.fromString,
     * which throws IllegalArgumentException if it is malformed, so callers must catch.
     */
    @Nullable
    static UUID parseUUID(@Nullable String uuid)
    {
        if (uuid == null || uuid.isEmpty() || uuid.equals("null"))
        {
            return null;
        }

        return UUID.fromString(uuid);
    }

    /**
     * Only DailyCheckIn has a duration, one day; Invalid and Removal give -1.
     */
    static long getNotificationDuration(@Nonnull NotificationType type)
    {
        switch (type)
        {
            case DailyCheckIn :
                return ONE_DAY;
        }

        return -1;
    }

    /**
     * "Hello_World" gives "Hello" here and "World" from getTextFromExtra, and "Hi" gives "Hi" and
     * "". A lone "_" splits into no parts, which is why the length is checked.
     */
    static String getTitleFromExtra(String messageExtra)
    {
        String[] split = messageExtra.split(TEXT_EXTRA_DELIMITER);
        if (split.length == 0)
        {
            return "";
        }

        return split[0];
    }

    static String getTextFromExtra(String messageExtra)
    {
        String[] split = messageExtra.split(TEXT_EXTRA_DELIMITER);
        if (split.length < 2)
        {
            return "";
        }

        return split[1];
    }

    /**
     * The key depends only on the type and ignores playerID, e.g. DailyCheckIn gives
     * "PrireVik.MathClicker.Prefs.NotifDailyCheckIn".
     */
    @Nonnull
    static String getPreferenceKey(@Nonnull NotificationType type, @Nullable UUID playerID)
    {
        return PREFERENCE_PREFIX + "Notif" + type.name();
    }

    /**
     * Returns null for no player. Otherwise the key is the prefix plus the UUID's 32 hex digits
     * without dashes plus ".NotifAll".
     */
    static String getAllNotifsKey(UUID playerID)
    {
        if (playerID == null)
        {
            return null;
        }

        return PREFERENCE_PREFIX + playerID.toString().replace("-", "") + ".NotifAll";
    }
}
