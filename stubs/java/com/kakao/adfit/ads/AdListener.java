package com.kakao.adfit.ads;

/** Stand-in for the Kakao AdFit banner listener. */
public interface AdListener {
    void onAdLoaded();

    void onAdFailed(int errorCode);

    void onAdClicked();
}
