package com.evmelio.photo.surgery.util;

import com.google.ads.consent.ConsentStatus;

/**
 * Hears the consent result: whether consent applies (isFirst) and the status ads go by.
 */
public interface ConsentCallback {
    void onConsentResult(boolean isFirst, ConsentStatus status);
}
