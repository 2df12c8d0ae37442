// Stand-in for Google Mobile Ads' AppOpenAd: loads at once and is dismissed as soon as it is shown.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class AppOpenAd {
    public abstract static class AppOpenAdLoadCallback {
        public abstract void onAdLoaded(AppOpenAd ad);

        public abstract void onAdFailedToLoad(LoadAdError loadAdError);
    }

    private FullScreenContentCallback callback;

    public static void load(Context context, String adUnitId, AdRequest request, AppOpenAdLoadCallback loadCallback) {
        // This ignores the context, unit id and request and calls onAdLoaded synchronously, never
        // onAdFailedToLoad. The library loads over the network and reports back asynchronously.
        loadCallback.onAdLoaded(new AppOpenAd());
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /**
     * This only logs and, if a callback is set, reports dismissal at once without
     * onAdShowedFullScreenContent. The library displays a full-screen ad and reports dismissal
     * when the user closes it.
     */
    public void show(Activity activity) {
        Log.i("AppOpenAd", "shown on " + activity.getClass().getSimpleName());
        if (callback != null) {
            callback.onAdDismissedFullScreenContent();
        }
    }
}
