/*
 * Stand-in for the helper that fronts the ad networks, which are not part of this project and
 * are not rebuilt. It shows no ad; each call writes one log line naming it, so that a run shows
 * when the game asks for an ad.
 */
package com.quarirex.game;

import android.app.Activity;
import android.util.Log;

public class AdMediationHelper {

    static final String TAG = "AdMediationHelper";

    public AdMediationHelper(Activity activity, int mode, String appKey) {
    }

    public void onCreate() {
        Log.d(TAG, "onCreate");
    }

    public void onStart() {
        Log.d(TAG, "onStart");
    }

    public void onResume() {
        Log.d(TAG, "onResume");
    }

    public void onPause() {
        Log.d(TAG, "onPause");
    }

    public void displayAds() {
        Log.d(TAG, "displayAds");
    }

    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
    }
}
