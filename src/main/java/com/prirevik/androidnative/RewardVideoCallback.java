/*
 * Receives a reward video's start and end times and whether it finished.
 */
package com.prirevik.androidnative;

public interface RewardVideoCallback {

    void onVideoComplete(long startTime, long endTime, boolean finished);
}
