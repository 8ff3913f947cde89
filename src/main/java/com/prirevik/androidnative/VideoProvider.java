/*
 * Tracks reward-video request state for an activity: showRewardVideo logs the placement, stores
 * the callback, resets the click flag and end time, and stamps the start time. The fields are
 * volatile so that reads from other threads see the latest values, and isRewardVideoAvailable
 * always returns false.
 */
package com.prirevik.androidnative;

import android.app.Activity;
import android.util.Log;

public class VideoProvider {
    private static final String TAG = "VideoProvider";

    private volatile boolean videoInProgress;
    private volatile boolean videoClicked = false;
    private volatile RewardVideoCallback callback;
    private volatile long startTime = 0;
    private volatile long endTime = 0;
    private Activity activity;

    public VideoProvider(Activity activity) {
        this.activity = activity;
    }

    public void init(String gameID) {
    }

    public boolean isRewardVideoAvailable() {
        return false;
    }

    public void showRewardVideo(String placement, RewardVideoCallback callback) {
        Log.i(TAG, "showRewardVideo: " + placement);

        this.callback = callback;
        videoClicked = false;
        startTime = System.currentTimeMillis();
        endTime = 0;
    }

    public boolean isVideoInProgress() {
        return videoInProgress;
    }
}
