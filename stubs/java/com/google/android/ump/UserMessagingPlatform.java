package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.StubAds;

/**
 * Stand-in for the User Messaging Platform: one consent information per process, and no form
 * to show, so a form request is dismissed at once without an error.
 */
public final class UserMessagingPlatform {

    private static ConsentInformation consentInformation;

    private UserMessagingPlatform() {}

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (consentInformation == null) consentInformation = new ConsentInformation();
        return consentInformation;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        StubAds.later(() -> listener.onConsentFormDismissed(null));
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        StubAds.later(() -> listener.onConsentFormDismissed(null));
    }
}
