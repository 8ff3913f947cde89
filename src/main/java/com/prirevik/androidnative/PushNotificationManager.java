/*
 * Schedules local notifications from a SharedPreferences queue and shows them as one combined
 * system notification. Queue keys begin with a NotificationType name before the first ':' and
 * values are "time:extra"; the earliest due time is stored under NEXT_KEY and armed as an
 * RTC_WAKEUP alarm that broadcasts back to this receiver. On each alarm, onReceive scans the
 * queue, shows due entries, then re-arms for the earliest time still pending. Shown texts live in
 * a separate saved-notifications store, which generateNotification reads newest first to build an
 * inbox-style notification under one fixed id. Removal entries later drop a text from that store
 * and refresh or cancel the notification.
 */
package com.prirevik.androidnative;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.CheckForNull;

public class PushNotificationManager extends BroadcastReceiver {

    /**
     * Every notification from this class is posted under this one id, so each notify replaces the
     * previous combined notification and cancel removes all of it at once.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Prefs file of texts currently on display, keyed by type name with values "shownTime:text".
     */
    public static final String SAVED_NOTIFICATIONS = "mj_saved_notifications_v2";

    /**
     * Prefs file holding the pending queue entries and also the NEXT_KEY alarm time.
     */
    private static final String NOTIFICATION_QUEUE_KEY = "mj_notifs_queue";
    /**
     * Long holding the earliest armed alarm time; when absent, readers get Long.MAX_VALUE, meaning
     * nothing is scheduled.
     */
    private static final String NEXT_KEY = "next_notif_time";

    private static final String TAG = "PushNotificationManager";
    private static final String CHANNEL_ID = "default";

    // Newest first
    private static final Comparator<Pair<Long, String>> NOTIFICATION_COMPARATOR = new Comparator<Pair<Long, String>>() {
        @Override
        public int compare(Pair<Long, String> o1, Pair<Long, String> o2) {
            // The arguments are reversed so larger times sort first, e.g. a pair with time 2000
            // comes before one with time 1000.
            return Long.compare(o2.first, o1.first);
        }
    };

    /**
     * The alarm PendingIntent names this class explicitly, so the system instantiates the receiver
     * through this no-argument constructor.
     */
    public PushNotificationManager() {

    }

    public static void initChannels(Context context) {
        // Only need one channel, create or get this channel in order to show notifications
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Channels exist only from API 26; on older versions the builder's channel id has no
            // effect.
            return;
        }

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Game Notifications", importance);
        notificationChannel.setDescription("All Game Notifications");
        mNotificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Re-arms the alarm at the stored next time as soon as an instance is built with a context.
     */
    public PushNotificationManager(Context context) {
        startAlarm(context);
    }

    /**
     * Clears the saved texts as well, so the next combined notification does not list lines that
     * were just cancelled.
     */
    public static void clearCurrentNotifications(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();

        DeleteNotificationListener.clearSavedNotifications(context);
    }

    public void startAlarm(Context context) {
        // With nothing stored this arms for Long.MAX_VALUE, which in practice never fires.
        setNextAlarmTime(context, getNextNotificationTime(context));
    }

    public static SharedPreferences getNotificationData(Context context) {
        return context.getSharedPreferences(NOTIFICATION_QUEUE_KEY, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getSavedNotifications(Context context) {
        return  context.getSharedPreferences(SAVED_NOTIFICATIONS, Context.MODE_PRIVATE);
    }

    /**
     * Ints in the player prefs act as switches: 0 is off, and a missing key defaults to 1 (on).
     */
    public static boolean isNotificationEnabled(Context context, NotificationType type, @CheckForNull UUID userID) {
        SharedPreferences settings = context.getSharedPreferences(getPlayerPrefsName(context), Context.MODE_PRIVATE);
        if (settings == null) {
            return true;
        }

        String allNotifsKey = NativeNotificationPlatform.getAllNotifsKey(userID);
        // A 0 under the all-notifications key disables every type for that user, even when the
        // type's own key is still 1.
        if (allNotifsKey != null && settings.getInt(allNotifsKey, 1) == 0) {
            return false;
        }

        String key = NativeNotificationPlatform.getPreferenceKey(type, userID);
        if (key == null) {
            return true; //Unknown type defaults to true, let NativeNotification system handle this
        }

        return (settings.getInt(key, 1) != 0);
    }

    private static String getPlayerPrefsName(Context context) {
        // For package "a.b" this gives "a.b.v2.playerprefs".
        return context.getPackageName() + ".v2.playerprefs";
    }

    public static boolean isAppRunning(Context context) {
        // True while any activity of the process is at least started; showPushNotification uses it
        // to suppress notifications while the app is on screen.
        return ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    /**
     * The value is "time:extra", e.g. time 1000 and extra "x" give "1000:x". The first ':' token
     * of the key is later read as the NotificationType name, and a repeated key overwrites its
     * entry.
     */
    public void addNotification(Context context, String key, long time, String extra) {
        SharedPreferences.Editor editor = getNotificationData(context).edit();
        editor.putString(key, String.valueOf(time) + ":" + extra);
        editor.apply();

        // Only ever moves the alarm earlier; a later time is picked up when the current alarm
        // fires and the scan computes the new minimum.
        if (time < getNextNotificationTime(context))
            setNextAlarmTime(context, time);
    }

    public void removeNotification(Context context, String key) {
        SharedPreferences.Editor editor = getNotificationData(context).edit();

        // Leaves the alarm as it is; when it fires, the scan finds nothing due for this key and
        // re-arms for the earliest remaining time.
        editor.remove(key);

        editor.apply();
    }

    public static long getNextNotificationTime(Context context) {
        SharedPreferences notifications = getNotificationData(context);
        return notifications.getLong(NEXT_KEY, Long.MAX_VALUE);
    }

    public static void setNextAlarmTime(Context context, long time) {
        SharedPreferences notifications = getNotificationData(context);
        SharedPreferences.Editor editor = notifications.edit();
        // The time is persisted before arming so that startAlarm and addNotification compare
        // against the alarm actually set.
        editor.putLong(NEXT_KEY, time);
        editor.apply();

        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // Request code 0 with the same explicit intent yields the same PendingIntent each call, so
        // set replaces the earlier alarm instead of adding a second one.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                new Intent(context, PushNotificationManager.class), 0);

        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device when the time comes.
        mgr.set(AlarmManager.RTC_WAKEUP, time, pi);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        final String origin = intent.getExtras().getString("origin");
        if (origin != null && origin.equals("helpshift")) {
            // Shown as PRPGFirebaseMessagingService shows a support push: default title, body from "alert".
            final String alert = intent.getExtras().getString("alert");
            if (alert != null)
                showPushNotification(context, "Math Jam", alert, NotificationType.Invalid, "", null, -1, 0L);
            setResultCode(Activity.RESULT_OK);
        } else {
            // The alarm path: the scan returns the earliest pending time, or Long.MAX_VALUE when
            // the queue holds nothing pending.
            long next = checkAllQueuedNotifications(context);
            setNextAlarmTime(context, next);
        }
    }

    /**
     * Walks every queue key and handles it by its type token. Due entries are shown or applied,
     * then deleted in one batch after the loop. The return value is the minimum of the not-yet-due
     * times and the removal deadlines created by entries shown in this pass.
     */
    public long checkAllQueuedNotifications(Context context) {
        SharedPreferences pQueue = getNotificationData(context);
        SharedPreferences.Editor savedNotificationsEditor = getSavedNotifications(context).edit();

        Set<String> keysSet = pQueue.getAll().keySet();
        Set<String> removeKeys = new HashSet<>();

        long currentTimeMillis = System.currentTimeMillis();
        long minNotifTime = Long.MAX_VALUE;

        String [] tokens;
        for (String key : keysSet) {
            tokens = key.split(":");

            if (tokens.length <= 0)
                continue;

            // A first token that maps to Invalid makes the entry be skipped without removing it
            // from the queue.
            NotificationType type = EnumHelper.tryValueOf(NotificationType.class, tokens[0], NotificationType.Invalid);

            Log.d(TAG, "checking queued notification of type " + type);

            try {
                switch (type) {
                    case Invalid:
                        continue;
                    case Removal: {
                        // A Removal value is "Type:expires:user", e.g. "X:5000:null" gives saved
                        // key "X", expiry 5000 and user "null".
                        String [] removedNotification = pQueue.getString(key, "").split(":");
                        long notifTime = Long.parseLong(removedNotification[1]);
                        if (notifTime < currentTimeMillis) {
                            removeKeys.add(key);
                            // Dropping the saved text means the refreshed notification no longer
                            // lists that line.
                            savedNotificationsEditor.remove(removedNotification[0]);
                            savedNotificationsEditor.apply();

                            // Rebuilds silently from the remaining saved texts, or cancels the
                            // notification if none remain.
                            refreshPushNotification(context, NativeNotificationPlatform.parseUUID(removedNotification[2]));
                        } else {
                            minNotifTime = Math.min(notifTime, minNotifTime);
                        }
                        break;
                    }
                    default: {
                        @CheckForNull UUID userID = NativeNotificationPlatform.getUserId(type, key);
                        // A limit of 2 keeps any ':' inside the extra, e.g. "1000:a:b" splits into
                        // "1000" and "a:b".
                        String [] notifData = pQueue.getString(key, "").split(":", 2);
                        long notifTime = Long.parseLong(notifData[0]);

                        Log.d(TAG, "type " + type + " has notif time: " + notifTime);

                        if (notifTime < currentTimeMillis) {
                            // A due entry leaves the queue whether or not it could be shown.
                            removeKeys.add(key);

                            if (notifData.length > 1) {
                                Log.d(TAG, "showing queued notification of type " + type);
                                showNotification(context, NativeNotificationPlatform.getTitleFromExtra(notifData[1]),
                                        NativeNotificationPlatform.getTextFromExtra(notifData[1]), type, userID);
                                Log.d(TAG, "showed notification of type " + type);

                            } else {
                                Log.e(TAG, "Skipping notification, no extra data for notif " + type);
                            }

                            long duration = NativeNotificationPlatform.getNotificationDuration(type);
                            if (duration > 0) {
                                // Keeps the alarm from firing later than the removal deadline for
                                // the notification just shown, e.g. a duration of 3600000 arms it
                                // no more than one hour from now.
                                minNotifTime = Math.min(minNotifTime, System.currentTimeMillis() + duration);
                                Log.d(TAG, "setting next notif time for " + type + " in " + duration);
                            }
                        } else {
                            minNotifTime = Math.min(notifTime, minNotifTime);
                        }

                        break;
                    }
                }
            } catch (Throwable th) {
                // Catch NegativeArraySizeException and other badness
                Log.e(TAG, "Failed to show notification for " + type, th);
                // An entry that throws, such as one with an unparsable time or too few fields, is
                // dropped so it does not fail again on every alarm.
                removeKeys.add(key);
            }
        }

        // Removals are collected and applied in one edit after the loop, never while the key set
        // is being walked.
        SharedPreferences.Editor editor = pQueue.edit();
        for (String key : removeKeys)
            editor.remove(key);
        editor.apply();

        return minNotifTime;
    }

    public static void showNotification(Context context, CharSequence title, CharSequence text,
                                        NotificationType type, @CheckForNull UUID userID) {
        // The type name doubles as the extra id placed in the tap intent, and the duration comes
        // from the platform's per-type setting.
        showPushNotification(context, title.toString(), text.toString(),
                type, type.name(),
                userID, NativeNotificationPlatform.getNotificationDuration(type), null);
    }

    public static void refreshPushNotification(Context context, @CheckForNull UUID userID) {
        // An empty text makes the builder fall back to the newest saved line, and silentAlert
        // keeps an update from sounding again; a null result means no saved text is left.
        Notification notification = generateNotification(context, "", "", userID, null, true, null);
        if (notification == null) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(NOTIFICATION_ID);
        } else {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Returns early for Removal, for types disabled in the player prefs, or while the app is in
     * the foreground. Otherwise it queues the removal timer, saves the text, then builds and posts
     * the notification.
     */
    public static void showPushNotification(Context context, String title, String text, NotificationType type, String ntype,
                                            @CheckForNull UUID userID, long duration, @CheckForNull Long event) {
        // Removal is queue bookkeeping and is never displayed.
        if (type == NotificationType.Removal) {
            return;
        }

        if (!isNotificationEnabled(context, type, userID)) {
            Log.d(TAG, "Skipping show of " + type + ": disabled");
            return;
        }

        if (isAppRunning(context)) {
            Log.d(TAG, "Skipping show of " + type + ": app running");
            return;
        }

        long currTime = System.currentTimeMillis();
        // The expiry at which the Removal entry takes this text off the combined notification.
        long notifTime = currTime + duration;
        String key = type.name();
        String expires = Long.toString(notifTime);

        // Add the removal timer first, in case we crash before doing the actual save. Will make sure to remove the notif
        //  from the list
        if (duration > 0) {
            SharedPreferences.Editor pQueueEditor = getNotificationData(context).edit();

            // E.g. type X with expiry 5000 and no user gives "X:5000:null", stored under
            // "Removal:X".
            String removalTimerValue = key + ":" + expires + ":";
            if (userID == null) {
                removalTimerValue += "null";
            } else {
                removalTimerValue += userID.toString();
            }

            // Keyed by type, so showing the same type again overwrites its removal entry with the
            // later expiry.
            pQueueEditor.putString(NotificationType.Removal.name() + ":" + key, removalTimerValue);
            pQueueEditor.apply();
        }

        // Save our queued notification in SavedNotifications
        SharedPreferences.Editor savedNotificationsEditor = getSavedNotifications(context).edit();
        // Keyed by type, so a newer text of the same type replaces its older line; currTime orders
        // the lines newest first.
        savedNotificationsEditor.putString(key, String.valueOf(currTime) + ":" + text);
        savedNotificationsEditor.apply();

        Notification notification = generateNotification(context, title, text, userID, ntype, false, event);
        if (notification == null) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(NOTIFICATION_ID);
        } else {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Gathers saved texts with a positive time, sorts them newest first and lists them as inbox
     * lines. It returns null only when there are no such texts and text is empty. text must not be
     * null.
     */
    private static Notification generateNotification(Context context, String title, String text, @CheckForNull UUID userID,
                                                     String extraDataID, boolean silentAlert, @CheckForNull Long eventValue) {
        final SharedPreferences savedNotifications = getSavedNotifications(context);

        List<Pair<Long, String>> notificationsSorted = new ArrayList<>();
        List<Pair<Long, String>> notificationsKeysSorted = new ArrayList<>();
        for (String key : savedNotifications.getAll().keySet()) {
            String [] notifData = savedNotifications.getString(key, "").split(":", 2);
            long notifTime;
            try {
                // A value without a parsable leading time is skipped instead of failing the whole
                // rebuild.
                notifTime = Long.parseLong(notifData[0]);
            } catch (Exception e) {
                // null, empty, bad string... Just forget about this notif
                continue;
            }

            String extra;
            if (notifData.length >= 2) {
                extra = notifData[1];
            } else {
                extra = "";
            }

            // Entries with a time of zero or less are left out of the notification.
            if (notifTime > 0) {
                notificationsSorted.add(new Pair<Long, String>(notifTime, extra));
                notificationsKeysSorted.add(new Pair<Long, String>(notifTime, key));
            }
        }

        Collections.sort(notificationsSorted, NOTIFICATION_COMPARATOR);
        Collections.sort(notificationsKeysSorted, NOTIFICATION_COMPARATOR);

        LinkedList<String> queuedNotificationContent = new LinkedList<>();
        for (Pair<Long, String> notification : notificationsSorted) {
            queuedNotificationContent.add(notification.second);
        }

        if (queuedNotificationContent.isEmpty() && text.isEmpty()) {
            return null;
        }

        if(text.length() == 0 ) {
            // With no explicit text, the newest saved line becomes the collapsed text.
            text = queuedNotificationContent.getFirst();
        }

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        style.setBigContentTitle(title);

        for (String textLine : queuedNotificationContent) {
            style.addLine(textLine);
        }

        if (queuedNotificationContent.size() > 1) {
            // E.g. three saved lines turn "Title" into "Title (3)".
            title += " (" + queuedNotificationContent.size() + ")";
        }

        // Changes on every build, so each content intent gets its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras.
        int iUniqueID = (int) System.currentTimeMillis();

        Intent intent = new Intent(context, PBUnityActivity.class);
        intent.putExtra(context.getPackageName() + ".type", extraDataID);
        if (eventValue != null) {
            intent.putExtra(context.getPackageName() + ".event", eventValue);
        }
        if (userID != null) {
            intent.putExtra(context.getPackageName() + ".userID", userID);
        }
        // Brings an existing activity instance to the top instead of stacking a new one over it.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, iUniqueID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The custom layout shows the collapsed title and text, and the inbox style supplies the
        // expanded lines.
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification);
        contentView.setTextViewText(R.id.content_title, title);
        contentView.setTextViewText(R.id.content_text, text);

        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.notif_icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.large_notif_icon))
                .setContentIntent(pendingIntent)
                .setDeleteIntent(getDeleteIntent(context))
                .setAutoCancel(true)
                .setShowWhen(false)
                .setCustomContentView(contentView)
                .setStyle(style)
                .setNumber(queuedNotificationContent.size())
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setColor(ContextCompat.getColor(context, R.color.notification_accent))
                .setLights(ContextCompat.getColor(context, R.color.notification_accent), 1000, 1000)
                .setOnlyAlertOnce(silentAlert) // Non-silent will not re-alert since id will not change
                .build();

        return notification;
    }

    /**
     * Broadcast to DeleteNotificationListener when the user dismisses the notification;
     * FLAG_CANCEL_CURRENT replaces any earlier delete intent.
     */
    protected static PendingIntent getDeleteIntent(Context context) {
        Intent intent = new Intent(context, DeleteNotificationListener.class);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

}
