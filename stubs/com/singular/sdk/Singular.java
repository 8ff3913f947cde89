// Stand-in for the Singular attribution service, which can't be reached here and no served package
// provides. Each call it receives is written with its values to android.util.Log under tag "Singular".
package com.singular.sdk;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

/**
 * Nothing is sent, queued or stored here, unlike the Singular SDK, which reports sessions, events
 * and revenue to its servers.
 */
public class Singular
{
    private static final String TAG = "Singular";

    public static void init(Context context, SingularConfig config)
    {
        Log.i(TAG, "init " + context.getPackageName() + " apiKey=" + config.apiKey + " logging=" + config.loggingEnabled + " logLevel=" + config.logLevel);
    }

    public static void event(String name)
    {
        Log.i(TAG, "event " + name);
    }

    public static void event(String name, Object... args)
    {
        Log.i(TAG, "event " + name + " " + Arrays.toString(args));
    }

    public static void revenue(String currency, double amount, String productSKU, String productName, String productCategory, int productQuantity, double productPrice)
    {
        Log.i(TAG, "revenue " + currency + " " + amount + " sku=" + productSKU + " name=" + productName + " category=" + productCategory + " quantity=" + productQuantity + " price=" + productPrice);
    }

    public static void setCustomUserId(String customId)
    {
        Log.i(TAG, "setCustomUserId " + customId);
    }
}
