package com.google.android.gms.ads.rewarded;

/** Stand-in for the Google Mobile Ads reward. */
public interface RewardItem {
}
