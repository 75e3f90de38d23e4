/*
 * One-time SDK setup: checks manifest permissions, then initializes DebugLog, AdCache and AdLog in
 * that order.
 */
package com.kakao.adfit.m

import android.content.Context
import com.kakao.adfit.f.AdLog

internal object SdkInitializer {
    private var initialized = false

    private fun initModules(context: Context) {
        if (!ManifestChecker.hasRequiredPermissions(context)) {
            throw SecurityException("Ensure that you add the INTERNET, ACCESS_NETWORK_STATE in your AndroidManifest.xml")
        }

        DebugLog.init(context)
        AdCache.init(context)
        AdLog.init(context)
    }

    fun init(context: Context) {
        // Set before setup, so a failed permission check throws only on the first call.
        if (!initialized) {
            initialized = true
            initModules(context)
        }
    }
}
