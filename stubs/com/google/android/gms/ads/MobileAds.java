// Stand-in for Google Mobile Ads' MobileAds, which no registry here serves: no network, no ads.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public interface InitializationStatus {
    }

    public interface OnInitializationCompleteListener {
        void onInitializationComplete(InitializationStatus status);
    }

    /** There is nothing to start, so initialisation completes at once. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // The listener runs synchronously before initialize returns and gets an empty status. The
        // library starts its adapters and calls back later with a status for each adapter.
        listener.onInitializationComplete(new InitializationStatus() {
        });
    }
}
