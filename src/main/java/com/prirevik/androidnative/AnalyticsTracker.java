/*
 * Wraps the Singular SDK for analytics. The constructor builds a config from NativeConstants and
 * initialises the SDK with the activity's application context. The other methods pass named
 * events, revenue and logins on to the SDK.
 */
package com.prirevik.androidnative;

import android.app.Activity;

import com.singular.sdk.Singular;
import com.singular.sdk.SingularConfig;

public class AnalyticsTracker 
{
    private Activity activity;

    public AnalyticsTracker(Activity activity)
    {
        this.activity = activity;

        // The API key and secret come from NativeConstants, and SDK logging is turned on.
        SingularConfig config = new SingularConfig(NativeConstants.SingularApiKey, NativeConstants.SingularSecret).withLoggingEnabled().withLogLevel(5);
        Singular.init(activity.getApplicationContext(), config);
    }

    public void trackScreen(String name)
    {
    }

    public void eventOccurred(String name)
    {
        Singular.event(name);
    }
    
    public void trackPurchase(double priceInDollars, String currencyCode, String sku, String itemName, String itemType)
    {
        // The same price is passed as both the revenue amount and the product price, with a
        // quantity of 1.
        Singular.revenue(currencyCode, priceInDollars, sku, itemName, itemType, 1, priceInDollars);
    }

    void onResume()
    {
    }

    public void onLogin(String newPlayerID)
    {
        // The custom user ID is set first, then a "login" event is sent that carries the same ID
        // under "user_id".
        Singular.setCustomUserId(newPlayerID);
        Singular.event("login", "user_id", newPlayerID);
    }
}
