package com.evmelio.photo.surgery.ui.util

import android.util.Log

/** Logs the string as a message. */
fun String.logi() {
    Log.i("surgery", this)
}

fun String.logw() {
    Log.w("surgery", this)
}
