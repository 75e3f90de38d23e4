/*
 * Pairs an Android Context with a cache path string.
 */
package com.evmelio.photo.surgery.ui.tensorutil

import android.content.Context

class CacheConfig(val context: Context, val cachePath: String)
