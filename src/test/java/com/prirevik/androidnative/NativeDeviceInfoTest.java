/*
 * Runs NativeDeviceInfo against Robolectric's shadowed system services, settings and package
 * manager, setting each source first and then reading it back through the plug-in. The tests cover
 * device, network, locale and time-zone details, network-type names, notch heights from
 * PBUnityActivity's inset listener, the advertising-id fallback to saved preferences and the
 * signing-certificate hash. A test that changes the JVM default time zone would leak it into later
 * tests, so it is restored after each one.
 */
package com.prirevik.androidnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.security.MessageDigest;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class NativeDeviceInfoTest
{
    private final Context context = RuntimeEnvironment.getApplication();
    private final TimeZone timeZone = TimeZone.getDefault();

    @After
    public void restoreTimeZone()
    {
        TimeZone.setDefault(timeZone);
    }

    /**
     * The resource locale is fr-CA while the JVM default is set to de-AT, so the expectations show
     * each getter's source: language and country come from the JVM default, the Singular country
     * from the resources.
     */
    @Test
    @Config(qualifiers = "fr-rCA")
    public void readsDeviceNetworkAndLocaleDetails()
    {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setNetworkOperatorName("Carrier One");
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("GameNet");
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true));
        Locale.setDefault(new Locale("de", "AT"));
        TimeZone.setDefault(TimeZone.getTimeZone("Australia/Sydney"));

        NativeDeviceInfo info = new NativeDeviceInfo(context);

        assertEquals("a1b2c3d4", info.getUniqueIdentifier());
        assertEquals("Carrier One", info.getCarrierName());
        // LTE has no name of its own in the mapping, so it comes back as OTHER: followed by the
        // constant's value, 13.
        assertEquals("OTHER:13", info.getNetworkType());
        assertEquals("\"GameNet\"", info.getAPSSID());
        assertEquals("de", info.getLanguageCode());
        assertEquals("AT", info.getCountry());
        assertEquals("CA", info.getSingularCountry());
        assertEquals(Build.VERSION.RELEASE, info.getSystemVersion());
        assertEquals(35, info.getSystemSDKVersion());
        assertEquals("Australia/Sydney", info.getTimeZone());
        // Standard offset plus daylight saving, whichever is in force today.
        assertEquals(TimeZone.getTimeZone("Australia/Sydney").getOffset(System.currentTimeMillis()), info.getTimeZoneOffset());
        // Mobile data counts as restricted (1) and Wi-Fi as not (0); changing the active network
        // on the same instance changes the answer, so the value is read on each call, not at
        // construction.
        assertEquals(1, info.getDataRestriction());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        assertEquals(0, info.getDataRestriction());

        info.setSafePadding(1, 2, 3, 4);
        assertEquals(1, info.SafePaddingLeft());
        assertEquals(2, info.SafePaddingRight());
        assertEquals(3, info.SafePaddingTop());
        assertEquals(4, info.SafePaddingBottom());
    }

    @Test
    public void mapsNetworkTypes()
    {
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        int[] types = {TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_UMTS,
                TelephonyManager.NETWORK_TYPE_UNKNOWN, TelephonyManager.NETWORK_TYPE_HSPA};
        // GPRS, EDGE and UMTS all map to GPRS, UNKNOWN keeps its own name, and HSPA falls through
        // to OTHER: with its value, 10.
        String[] expected = {"GPRS", "GPRS", "GPRS", "UNKNOWN", "OTHER:10"};
        for (int i = 0; i < types.length; i++)
        {
            shadowOf(telephony).setNetworkType(types[i]);
            assertEquals(expected[i], new NativeDeviceInfo(context).getNetworkType());
        }
    }

    @Test
    public void notchHeightsComeFromTheActivitysDisplayCutout()
    {
        PBUnityActivity activity = Robolectric.buildActivity(PBUnityActivity.class).setup().get();
        // Insets.of takes left, top, right, bottom, so the cutout's safe inset is 84 at the top
        // and 30 at the bottom.
        DisplayCutout cutout = new DisplayCutout(Insets.of(0, 84, 0, 30), null, null, null, null);
        WindowInsets insets = new WindowInsets.Builder().setDisplayCutout(cutout).build();

        // Dispatching the insets runs the listener PBUnityActivity set in onCreate, which stores
        // both heights.
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(insets);

        // init has to hand back the instance that listener wrote to, or these reads would not see
        // 84 and 30.
        NativeDeviceInfo info = NativeDeviceInfo.init(activity);
        assertEquals(84, info.getNotchHeight());
        assertEquals(30, info.getBottomNotchHeight());
    }

    @Test
    public void advertisingIdFallsBackToTheSavedOneWhenPlayServicesFails() throws InterruptedException
    {
        // Play Services fails under Robolectric, so with nothing saved the id ends up null and ad
        // tracking is unlimited.
        NativeDeviceInfo unsaved = new NativeDeviceInfo(context);
        awaitAdvertisingId(unsaved);
        assertNull(unsaved.getAdvertisingIdentifier());
        assertFalse(unsaved.limitAdTracking());

        // The saved id and flag are committed before the second instance is built; its limit flag
        // is already true before the lookup finishes, and once the lookup fails it reports the
        // saved id.
        context.getSharedPreferences("NativeDeviceInfo", Context.MODE_PRIVATE).edit()
                .putString("AdID", "38400000-8cf0-11bd-b23e-10b96e40000d").putBoolean("LimitTracking", true).commit();
        NativeDeviceInfo saved = new NativeDeviceInfo(context);
        assertTrue(saved.limitAdTracking());
        awaitAdvertisingId(saved);
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", saved.getAdvertisingIdentifier());
    }

    private static void awaitAdvertisingId(NativeDeviceInfo info) throws InterruptedException
    {
        // Before the lookup finishes, the id reads as an empty string, not null.
        if (!info.isAdvertisingIDInitialized())
        {
            assertEquals("", info.getAdvertisingIdentifier());
        }
        // Polls every 10 ms for at most 500 rounds, about five seconds, since the lookup finishes
        // off this thread.
        for (int i = 0; i < 500 && !info.isAdvertisingIDInitialized(); i++)
        {
            Thread.sleep(10);
        }
        assertTrue(info.isAdvertisingIDInitialized());
    }

    @Test
    public void signatureIsTheBase64Sha1OfTheSigningCertificate() throws Exception
    {
        NativeDeviceInfo info = new NativeDeviceInfo(context);
        // With no signatures on the package, the result is empty.
        assertEquals("", info.getSignature());

        byte[] certificate = {0x30, 0x01, 0x02, 0x03, 0x04};
        // Setting the signatures after the instance exists still changes its answer, so the hash
        // is computed on each call.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] {new Signature(certificate)};
        String expected = Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(certificate), Base64.NO_WRAP);
        // SHA-1 gives 20 bytes, and Base64 without wrapping turns each 3 bytes into 4 characters,
        // padding the last 2: 7 groups of 4 is 28.
        assertEquals(28, expected.length());
        assertEquals(expected, info.getSignature());
    }
}
