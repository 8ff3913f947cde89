/*
 * A broadcast receiver that wipes every entry in the private "mj_saved_notifications_v2"
 * preferences file on each broadcast it gets. The same wipe is also exposed as a static method for
 * direct calls.
 */
package com.prirevik.androidnative;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class DeleteNotificationListener  extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // When this receiver is called, we should delete the saved notification data
        clearSavedNotifications(context);
    }

    public static void clearSavedNotifications(Context context)
    {
        SharedPreferences pref = context.getSharedPreferences("mj_saved_notifications_v2", Context.MODE_PRIVATE);
        SharedPreferences.Editor pEditor = pref.edit();
        pEditor.clear();
        // apply writes the cleared state in the background, so onReceive does not wait on disk.
        pEditor.apply();
    }
}
