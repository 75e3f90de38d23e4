/*
 * Routes ad URLs out of the app. Script, data, file and scheme-less targets are rejected, and http
 * URLs that the network security policy refuses, or that failed in a WebView with a cleartext
 * error, go to an external browser. SDK state lives in a dedicated preferences file, filled once
 * from the default preferences by prefs, which every stored-value reader calls first.
 */
package com.kakao.adfit.m

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.preference.PreferenceManager
import android.security.NetworkSecurityPolicy
import android.webkit.WebViewClient
import com.kakao.adfit.f.AdLog
import java.util.UUID

internal object AdNavigator {
    private var migrated: Boolean = false

    var limited: Boolean? = null
    var cached: Boolean? = null

    private fun SharedPreferences.existsAdPrefs(): Boolean {
        return contains("adfit_adid") && contains("adfit_limited")
    }

    // 기본 SharedPreferences에 남아 있는 값을 최초 1회 전용 파일로 옮긴다.
    @Suppress("DEPRECATION")
    @JvmStatic
    fun prefs(context: Context): SharedPreferences {
        val prefs = context.getSharedPreferences("com.kakao.adfit.preference", Context.MODE_PRIVATE)
        // Runs once per process: migrated becomes true after the first call even when nothing was
        // copied. Copying happens only if the dedicated file lacks either key and the default file
        // has both.
        if (!migrated) {
            if (!prefs.existsAdPrefs()) {
                val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context)
                if (defaultPrefs.existsAdPrefs()) {
                    // The ID, the limited flag (default true) and the cached time (default 0) move
                    // together. The SDK ID and redirect time move only if present, so absent ones
                    // keep their reader defaults.
                    val editor = prefs.edit()
                        .putString("adfit_adid", defaultPrefs.getString("adfit_adid", ""))
                        .putBoolean("adfit_limited", defaultPrefs.getBoolean("adfit_limited", true))
                        .putLong("adfit_cached_time", defaultPrefs.getLong("adfit_cached_time", 0))
                    if (defaultPrefs.contains("adfit-sdkid")) {
                        editor.putString("adfit-sdkid", defaultPrefs.getString("adfit-sdkid", ""))
                    }
                    if (defaultPrefs.contains("adfit-rwbdt")) {
                        editor.putLong("adfit-rwbdt", defaultPrefs.getLong("adfit-rwbdt", 0L))
                    }
                    editor.apply()
                }
            }
            migrated = true
        }
        return prefs
    }

    fun getSdkId(context: Context): String {
        val preferences = prefs(context)
        var sdkId = preferences.getString("adfit-sdkid", null)
        // A missing or blank ID is replaced by a random UUID and saved, so later calls return that
        // same value.
        if (sdkId.isNullOrBlank()) {
            sdkId = UUID.randomUUID().toString()
            preferences.edit().putString("adfit-sdkid", sdkId).apply()
        }
        return sdkId
    }

    fun getRwbTime(context: Context): Long = prefs(context).getLong("adfit-rwbdt", 0L)

    private fun Context.openInDefaultBrowser(uri: Uri): Boolean {
        val i = Intent(Intent.ACTION_VIEW).setData(uri)

        try {
            val list = packageManager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY)
            // Launches only when exactly one activity handles the URL, pinning the intent to it.
            // Zero or several candidates, or any exception, return false without launching.
            if (list.size == 1) {
                val packageName = list.first().activityInfo.packageName
                i.setPackage(packageName)
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                DebugLog.info("Start Default Browser: $packageName")
                startActivity(i)
                return true
            }
        } catch (e: Throwable) {
        }
        return false
    }

    private fun Context.openInAnyBrowser(uri: Uri): Boolean {
        val i = Intent(Intent.ACTION_VIEW).setData(uri)

        try {
            val resolved = packageManager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY)
            // Any non-empty match list is enough and no package is set, so the system picks the
            // handler. Query or launch failures are swallowed and give false.
            if (resolved.isNotEmpty()) {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                DebugLog.info("Start External Browser")
                startActivity(i)
                return true
            }
        } catch (e: Throwable) {
        }
        return false
    }

    fun openExternal(context: Context, url: String): Boolean {
        val uri = parseUri(url) ?: return false
        return context.openInAnyBrowser(uri)
    }

    fun openUrl(context: Context, url: String): Boolean {
        val uri = parseUri(url) ?: return false
        return openUrl(context, uri)
    }

    private fun parseUri(url: String): Uri? {
        return try {
            Uri.parse(url)
        } catch (e: Exception) {
            null
        }
    }

    private fun isCleartextError(errorCode: Int, description: String?): Boolean {
        // Only ERROR_UNKNOWN with a description is examined. The regex dots match any character,
        // so "net::ERR_CLEARTEXT_NOT_PERMITTED" matches through its underscores.
        if (errorCode != WebViewClient.ERROR_UNKNOWN || description == null) return false
        if (description == "ERR_CLEARTEXT_NOT_PERMITTED") return true
        return Regex("cleartext.not.permitted", RegexOption.IGNORE_CASE).containsMatchIn(description)
    }

    fun isBlockedScheme(url: String): Boolean {
        // Whitespace is stripped from the scheme first, so "java script:x" yields javascript and
        // is blocked. "/path" has no scheme and is blocked too. The prefix tests also catch
        // schemes like "dataX".
        val scheme = parseUri(url)?.scheme?.replace("\\s+".toRegex(), "")
        return scheme.isNullOrEmpty() ||
            scheme.startsWith("javascript", ignoreCase = true) ||
            scheme.startsWith("data", ignoreCase = true) ||
            scheme.startsWith("file", ignoreCase = true)
    }

    fun needsExternalBrowser(context: Context, url: Uri): Boolean {
        val scheme = url.scheme?.lowercase()
        // True only for plain http, never https, when the app targets API 26 or later and the
        // policy refuses cleartext to this host.
        return scheme == "http"
            && context.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.O
            && !url.isCleartextPermitted
    }

    fun shouldFallback(errorCode: Int, description: String?, failingUrl: Uri): Boolean {
        val scheme = failingUrl.scheme?.lowercase()
        // Unlike needsExternalBrowser, this ignores the target SDK. Either the error text or the
        // policy alone qualifies an http failure.
        return scheme == "http" && (isCleartextError(errorCode, description) || !failingUrl.isCleartextPermitted)
    }

    /**
     * rwb=1 URL인 경우 기본 브라우저 열기를 시도한다. 마지막 시도 후 1일이 지나지 않았으면 시도하지 않는다.
     *
     * @return 기본 브라우저가 열렸으면 true, 그렇지 않으면 false
     */
    fun tryRwbRedirect(context: Context, url: String): Boolean {
        try {
            val lastRwbTime = getRwbTime(context)

            // 1일간은 호출하지 않도록 막음
            if (System.currentTimeMillis() - lastRwbTime < 1000 * 60 * 60 * 24) {
                return false
            }

            val uri = Uri.parse(url)
            if (uri.getQueryParameter("rwb") == "1") {
                // Stored before the launch attempt, so a failed open still suppresses retries for
                // a day. URLs without rwb=1 leave the time untouched.
                prefs(context).edit().putLong("adfit-rwbdt", System.currentTimeMillis()).apply()
                if (context.openInDefaultBrowser(uri)) {
                    return true
                }
            }
        } catch (e: Throwable) {
            AdLog.error(e)
        }
        return false
    }

    /**
     * WebView에서 cleartext 오류가 발생했다면 외부 브라우저로 열기를 시도한다.
     *
     * @return 외부 브라우저가 열렸으면 true, 열리지 않았으면 false
     */
    fun openOnError(context: Context, errorCode: Int, description: String?, url: Uri): Boolean {
        if (shouldFallback(errorCode, description, url)) {
            return context.openInAnyBrowser(url)
        }
        return false
    }

    fun openOnErrorUrl(context: Context, errorCode: Int, description: String?, url: String): Boolean {
        val uri = parseUri(url) ?: return false
        return openOnError(context, errorCode, description, uri)
    }

    // http URL이고 cleartext가 허용되지 않는 경우에만 외부 브라우저로 연다.
    fun openUrl(context: Context, url: Uri): Boolean {
        if (needsExternalBrowser(context, url)) {
            return context.openInAnyBrowser(url)
        }
        return false
    }

    private val Uri.isCleartextPermitted: Boolean
        get() {
            val policy = NetworkSecurityPolicy.getInstance()
            // A URI without a host counts as permitted, so policy checks never redirect it.
            val host = host ?: return true
            return policy.isCleartextTrafficPermitted(host)
        }

    fun getDisplayUrl(): String =
        AdConfig.getUrl("https://adserver.example/") ?: ""
}
