package com.evmelio.photo.surgery.util

import org.json.JSONObject

/**
 * App-wide settings: build constants and the values the server config sets.
 */
object AppConfig {

    /** Picks the header script (ServerUrls): 0 and others Google, 2 T store, 3 Naver. */
    @JvmField
    var storeType = 0

    @JvmStatic
    fun buildTag(cls: Class<*>): String = "[ " + cls.simpleName + " ]"

    /** Applies the server config (the JSON that IntroActivity fetched or cached). */
    @JvmStatic
    fun applyConfig(json: JSONObject) {
    }
}
