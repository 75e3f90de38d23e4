package com.kakao.adfit.ads.ba;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.google.android.gms.ads.StubAds;
import com.kakao.adfit.ads.AdListener;

/**
 * Stand-in for the Kakao AdFit banner view: a placeholder marked as an ad that reports loaded
 * (or fails, see StubAds) on the main thread.
 */
public class BannerAdView extends FrameLayout {

    /** The error code a failed load reports: no ad to show. */
    static final int NO_AD = 302;

    private String clientId;
    private AdListener listener;

    public BannerAdView(Context context) {
        super(context);
        addView(StubAds.placeholder(context, "AdFit", Color.rgb(255, 152, 0)));
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        StubAds.later(() -> {
            if (listener == null) return;
            if (StubAds.fails("adfit")) {
                listener.onAdFailed(NO_AD);
            } else {
                listener.onAdLoaded();
            }
        });
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        removeAllViews();
    }
}
