// Stand-in for the Singular attribution SDK's configuration, which no served package provides.
// It holds only what AnalyticsTracker sets.
package com.singular.sdk;

public class SingularConfig
{
    final String apiKey;
    final String secret;
    boolean loggingEnabled;
    int logLevel;

    public SingularConfig(String apiKey, String secret)
    {
        this.apiKey = apiKey;
        this.secret = secret;
    }

    /**
     * Only sets a flag, which init merely prints, unlike the SDK, where it turns on its own log
     * output.
     */
    public SingularConfig withLoggingEnabled()
    {
        loggingEnabled = true;
        return this;
    }

    public SingularConfig withLogLevel(int level)
    {
        logLevel = level;
        return this;
    }
}
