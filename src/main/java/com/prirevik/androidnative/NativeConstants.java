/*
 * Holds build settings, including the Singular key and secret that AnalyticsTracker passes to the
 * SDK.
 */
package com.prirevik.androidnative;

public class NativeConstants
{
    public static final String BuildType = "RELEASE";
    public static final String SingularApiKey = "YOUR_SINGULAR_API_KEY";
    public static final String SingularSecret = "YOUR_SINGULAR_SECRET";
}
