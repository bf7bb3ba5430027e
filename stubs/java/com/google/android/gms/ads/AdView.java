// Stand-in for the Google Mobile Ads banner: a plain view that keeps the last ad request.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdRequest mAdRequest;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        mAdRequest = adRequest;
    }

    /** The request last given to loadAd, or null before any. */
    public AdRequest getAdRequest() {
        return mAdRequest;
    }
}
