/*
 * Checks, through Robolectric's log capture, that AnalyticsTracker turns each call into the
 * expected call under the "Singular" log tag, in order, starting with the set-up it does on
 * construction.
 */
package com.prirevik.androidnative;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest
{
    @Test
    public void tracksEventsPurchasesAndLoginThroughSingular()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AnalyticsTracker tracker = new AnalyticsTracker(activity);
        tracker.eventOccurred("level_up");
        tracker.trackPurchase(4.99, "EUR", "gems_100", "100 Gems", "currency");
        tracker.onLogin("player-7");

        List<String> calls = new ArrayList<>();
        // Each call is read back as a message logged under the "Singular" tag, so this list is in
        // call order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Singular"))
        {
            calls.add(item.msg);
        }
        assertEquals(5, calls.size());
        assertEquals("init " + activity.getPackageName() + " apiKey=" + NativeConstants.SingularApiKey + " logging=true logLevel=5", calls.get(0));
        assertEquals("event level_up", calls.get(1));
        // A purchase is sent with quantity 1 and a unit price equal to the revenue.
        assertEquals("revenue EUR 4.99 sku=gems_100 name=100 Gems category=currency quantity=1 price=4.99", calls.get(2));
        assertEquals("setCustomUserId player-7", calls.get(3));
        // A login both sets the custom user id and sends a login event carrying it as a user_id
        // pair.
        assertEquals("event login [user_id, player-7]", calls.get(4));
    }
}
