package com.google.ads.consent;

/** Stand-in for the legacy Google Consent SDK's consent status (the SDK is not served). */
public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
