/*
 * Receives FCM messages and turns each one with a body into a shown notification through
 * PushNotificationManager. It also saves each new token to the preferences that
 * NativeNotificationPlatform reads. A message whose origin is "helpshift" shows its "alert" text
 * under the default title with type Invalid. Other messages have their user ID, type, event ID,
 * title and body taken from the payload. Each parse failure falls back to a default before the
 * notification is built.
 */
package com.prirevik.androidnative;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.UUID;

public class PRPGFirebaseMessagingService extends FirebaseMessagingService
{
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage)
    {
        Map<String, String> messageData = remoteMessage.getData();

        Log.d("Push Notifs", "Got message with data: " + messageData);

        String origin = messageData.get("origin");

        if (origin != null && origin.equals("helpshift")) {
            String bodyParam = remoteMessage.getData().get("alert");
            generateNotification(null, bodyParam, NotificationType.Invalid, "", null, 0);
            return;
        }

        UUID userID = null;
        // A missing or malformed ID leaves userID null; parseUUID throws on bad text, and that is
        // caught here.
        if (remoteMessage.getData().containsKey(NativeNotificationPlatform.SERVER_USER_ID_KEY))
        {
            try
            {
                userID = NativeNotificationPlatform.parseUUID(remoteMessage.getData().get(NativeNotificationPlatform.SERVER_USER_ID_KEY));
            }
            catch(Exception e)
            {
                // Malformed user ID; leave it unset
            }
        }

        String messageType = remoteMessage.getData().get(NativeNotificationPlatform.SERVER_TYPE_KEY);

        // A missing or non-numeric event ID makes parseLong throw (null included), so eventId
        // stays 0.
        long eventId = 0;
        try
        {
            eventId = Long.parseLong(remoteMessage.getData().get(NativeNotificationPlatform.SERVER_EVENT_ID_KEY));
        }
        catch(Exception e)
        {
        }

        // A missing or unknown type maps to Invalid, but the raw string is still passed on as
        // typeExtra.
        NotificationType notificationType = EnumHelper.tryValueOf(NotificationType.class,  messageType,NotificationType.Invalid);

        generateNotification(remoteMessage.getData().get(NativeNotificationPlatform.SERVER_TITLE_KEY),
                remoteMessage.getData().get(NativeNotificationPlatform.SERVER_MESSAGE_KEY),
                notificationType,
                messageType,
                userID,
                eventId);
    }

    private void generateNotification(String customTitle, String messageBody, NotificationType type, String typeExtra, UUID userID, long eventID)
    {
        // Use the custom title if one was sent, otherwise the default title
        String defaultTitle = "Math Jam";
        // A null, empty or whitespace-only custom title falls back to the default, and a null body
        // drops the message.
        String title = (customTitle == null || customTitle.trim().length() == 0) ? defaultTitle : customTitle;
        if (messageBody == null)
        {
           // Error getting notification params
           return;
        }

        // Show the push notification
        PushNotificationManager.showPushNotification(this, title, messageBody, type, typeExtra, userID, -1, eventID);
    }

    @Override
    public void onNewToken(@NonNull String token)
    {
        Log.d("Push Notifs", "Got token: " + token);

        // The token is saved where getRegistrationID looks first, and its presence stops
        // requestRegistrationID from asking Firebase on later launches.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(NativeNotificationPlatform.NOTIF_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(NativeNotificationPlatform.PUSH_NOTIF_TOKEN, token);
        editor.apply();
    }
}
