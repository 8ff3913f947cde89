/*
 * Gathers device, network, locale and ad-tracking facts and serves them through getters. Most
 * values are read once in the constructor and never refreshed. The advertising ID is fetched on a
 * background thread. That thread stores the ID in atomic fields and in the "NativeDeviceInfo"
 * preferences, then raises a volatile flag that getAdvertisingIdentifier checks. Values cached by
 * an earlier run are loaded into the atomics before the thread starts. Notch heights and safe-area
 * padding are not measured here: they hold whatever their setters last received, and zero by
 * default.
 */
package com.prirevik.androidnative;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class NativeDeviceInfo
{
    private Context context;
    private SharedPreferences prefs;
    
    /**
     * These are captured at construction only, so later network or carrier changes are not
     * reflected.
     */
    private String uniqueIdentifier;
    private String carrierName;
    private String networkType;

    /**
     * Both stay null when the WiFi manager returns no connection info.
     */
    private String aPSSID;
    private String aPMacAddress;

    /**
     * The background fetch thread writes this and the getters read it, so it is held in an atomic.
     */
    private AtomicReference<String> advertiserID = new AtomicReference<>();
    private AtomicBoolean limitAdTracking = new AtomicBoolean();
    /**
     * Set in a finally block, so it turns true once the fetch ends, whether it succeeded or
     * failed.
     */
    private volatile boolean initializedAdvertisingID = false;

    /**
     * -1 marks the offset as not yet computed; getTimeZoneOffset fills it on first use.
     */
    private long timeZoneOffset = -1;
    private int notchHeight = 0;
    private int bottomNotchHeight = 0;
    private int safePaddingLeft = 0;
    private int safePaddingRight = 0;
    private int safePaddingTop = 0;
    private int safePaddingBottom = 0;

    private static NativeDeviceInfo instance;

    /**
     * Creates the shared instance on the first call; later calls ignore their context argument.
     * The public constructor still builds separate instances, and those are not stored here.
     */
    public static NativeDeviceInfo init(Context context)
    {
        if (instance == null) instance = new NativeDeviceInfo(context);
        return instance;
    }

    public NativeDeviceInfo(Context context)
    {
        this.context = context;
        prefs = context.getSharedPreferences("NativeDeviceInfo", Context.MODE_PRIVATE);
        uniqueIdentifier = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        TelephonyManager carrier = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connectivityMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityMan.getActiveNetworkInfo();
        WifiInfo wifiInfo = wifiMan.getConnectionInfo();
        if(wifiInfo != null)
        {
            aPSSID = wifiInfo.getSSID();
            aPMacAddress = wifiInfo.getMacAddress();
        }
        carrierName = carrier.getNetworkOperatorName();
        // GPRS, EDGE and UMTS all map to "GPRS". Any other known type becomes "OTHER:" followed by
        // its integer constant.
        switch (carrier.getNetworkType())
        {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            {
                networkType = "GPRS";
                break;
            }

            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                networkType = "UNKNOWN";
                break;

            default:
                networkType = "OTHER:" + carrier.getNetworkType();
                break;
        }

        // These log 0, because the notch setters can only be called once construction has
        // finished.
        Log.d("Notch", "inset top: " + notchHeight);
        Log.d("Notch", "inset bottom: " + bottomNotchHeight);


        // An empty stored string means nothing was cached, so advertiserID stays null. If the
        // fetch then fails, getAdvertisingIdentifier returns null.
        String advID = prefs.getString(ADVERTISING_ID_PREF, "");
        if (advID.isEmpty() == false) {
            advertiserID.set(advID);
        }
        // The limit flag defaults to false when nothing is cached.
        limitAdTracking.set(prefs.getBoolean(ADVERTISING_LIMIT_PREF, false));


        // Start this up on a background thread
        startAdvertiserIDRequest();
    }
    private static final String ADVERTISING_ID_PREF = "AdID";
    private static final String ADVERTISING_LIMIT_PREF = "LimitTracking";
    /**
     * Runs the Play services lookup on a new thread because that call blocks. On success it
     * overwrites both atomics and the cached preferences. On any exception it prints the stack
     * trace, and the values loaded from preferences stay in place.
     */
    private void startAdvertiserIDRequest()
    {
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(NativeDeviceInfo.this.context.getApplicationContext());
                    advertiserID.set(info.getId());
                    limitAdTracking.set(info.isLimitAdTrackingEnabled());


                    SharedPreferences.Editor editor = prefs.edit();

                    editor.putString(ADVERTISING_ID_PREF, info.getId());
                    editor.putBoolean(ADVERTISING_LIMIT_PREF, info.isLimitAdTrackingEnabled());

                    editor.apply();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    initializedAdvertisingID = true;
                }
            }
        });
        t.start();
    }

    public String getUniqueIdentifier()
    {
        return uniqueIdentifier;
    }

    public boolean isAdvertisingIDInitialized()
    {
        return initializedAdvertisingID;
    }

    /**
     * Returns "" until the fetch thread has finished, even when a cached ID is already loaded.
     * After that it returns the fetched ID, or the cached one if the fetch failed.
     */
    public String getAdvertisingIdentifier()
    {
        if(!initializedAdvertisingID)
        {
            return "";
        }
        return advertiserID.get();
    }

    public String getCountry()
    {
        return Locale.getDefault().getCountry();
    }

    /**
     * Unlike getCountry, this reads the resources configuration rather than the JVM default
     * locale. API 24 (N) introduced the locale list, whose first entry is used; older versions
     * fall back to the single locale field.
     */
    public String getSingularCountry()
    {
        String country = "";

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            country = context.getResources().getConfiguration().getLocales().get(0).getCountry();
        }
        else
        {
            country = context.getResources().getConfiguration().locale.getCountry();
        }
        return country;
    }

    public void loginFacebook()
    {
        android.util.Log.d("PRPG Facebook", "FB log in requested");
    }

    public void logoutFacebook()
    {
    }

    private void resetFBData()
    {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    public String getLanguageCode()
    {
        return Locale.getDefault().getLanguage();
    }

    public String getNetworkType()
    {
        return networkType;
    }

    public String getAPMacAddress()
    {
        return aPMacAddress;
    }

    public String getAPSSID()
    {
        return aPSSID;
    }

    public String getSystemVersion()
    {
        return android.os.Build.VERSION.RELEASE;
    }

    public int getSystemSDKVersion()
    {
        return android.os.Build.VERSION.SDK_INT;
    }

    public String getCarrierName()
    {
        return carrierName;
    }

    /**
     * Computed on the first call and then cached, in milliseconds, as raw offset plus daylight
     * offset. For example, UTC+1 during summer time gives 3600000 + 3600000 = 7200000. Later zone
     * or DST changes are not picked up.
     */
    public long getTimeZoneOffset()
    {
        if ( timeZoneOffset == -1 )
        {
            Calendar cal = Calendar.getInstance(TimeZone.getDefault());
            timeZoneOffset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
        }
        return timeZoneOffset;
    }

    /**
     * Hashes the first signing certificate with SHA-1 ("SHA") and returns it in Base64 without
     * line breaks. It returns "" if there are no signatures or if any step throws.
     */
    public String getSignature()
    {
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            if ( signatures.length > 0 )
            {
                Signature signature = signatures[0];

                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                byte[] b = md.digest();
                return new String(Base64.encode(b, Base64.NO_WRAP));
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e("NativeDeviceInfo", "name not found", e);
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e("NativeDeviceInfo", "no such an algorithm", e);
        }
        catch (Exception e)
        {
            Log.e("NativeDeviceInfo", "exception", e);
        }

        return "";
    }
    
    public boolean limitAdTracking()
    {
        return this.limitAdTracking.get();
    }
    
    public String getTimeZone()
    {
        return TimeZone.getDefault().getID();
    }

    public int getNotchHeight()
    {
        return notchHeight;
    }

    /**
     * Only code in this package can set the notch heights; the getters simply report the last
     * value set.
     */
    void setNotchHeight(int notch)
    {
        notchHeight = notch;
    }

    public int getBottomNotchHeight()
    {
        return bottomNotchHeight;
    }

    void setBottomNotchHeight(int bottomNotch)
    {
        bottomNotchHeight = bottomNotch;
    }

    /**
     * Returns 1 for a metered active network and 0 for an unmetered one. Below API 24 it returns 2
     * without checking the network.
     */
    public int getDataRestriction()
    {
        int dataRestriction = 2;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            dataRestriction = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).isActiveNetworkMetered() ? 1 : 0;
        }
        return dataRestriction;
    }

    /**
     * Stores the four insets as given; the getters below just return them.
     */
    public void setSafePadding(int left, int right, int top, int bottom)
    {
        safePaddingLeft = left;
        safePaddingRight = right;
        safePaddingTop = top;
        safePaddingBottom = bottom;
    }

    public int SafePaddingLeft()
    {
        return safePaddingLeft;
    }

    public int SafePaddingRight()
    {
        return safePaddingRight;
    }

    public int SafePaddingTop()
    {
        return safePaddingTop;
    }

    public int SafePaddingBottom()
    {
        return safePaddingBottom;
    }
}
