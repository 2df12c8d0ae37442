// Stand-in for Google Mobile Ads' banner AdView: shows a plain placeholder instead of an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * This extends TextView here, while the library's AdView is a ViewGroup.
 */
public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    /**
     * This only shows text here and never fetches an ad or notifies an AdListener, unlike the
     * library.
     */
    public void loadAd(AdRequest request) {
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
        setText("Ad placeholder");
    }

    /**
     * resume, pause and destroy do nothing here.
     */
    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
