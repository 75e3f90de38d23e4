package com.evmelio.photo.surgery.util;

import android.app.Activity;

import com.google.ads.consent.ConsentStatus;

/**
 * The consent flow in the older callback shape: it runs UMPGoogleAds and reports whether consent
 * applies and, as a status, whether it was verified.
 */
public class ConsentManager {

    private UMPGoogleAds consent;

    public ConsentManager(Activity activity, final ConsentCallback callback) {
        consent = new UMPGoogleAds(activity, activity, new UMPGoogleAds.ConsentCallback() {
            @Override
            public void onConsentResult(boolean consentSuccess) {
                callback.onConsentResult(consent.isConsentApplied(),
                        consent.isConsentVerified() ? ConsentStatus.PERSONALIZED : ConsentStatus.NON_PERSONALIZED);
            }
        }, false);
    }
}
