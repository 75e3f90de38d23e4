package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads load error. */
public final class LoadAdError extends AdError {

    public LoadAdError(int code) {
        super(code);
    }
}
