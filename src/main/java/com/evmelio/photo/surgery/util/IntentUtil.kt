/*
 * Reads the first shared image from incoming send, view and multi-send intents, either as a Uri or
 * converted into a file path by ImageFileUtils, and launches outgoing intents to share an image or
 * open this app's store page. Both extractors answer only when the intent's MIME type starts with
 * "image/"; other actions, other types, an absent type or an empty stream list give null. Outgoing
 * launches start from the Activity passed in.
 */
package com.evmelio.photo.surgery.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.widget.Toast

object IntentUtil {
    private val TAG: String = AppConfig.buildTag(IntentUtil::class.java)

    /**
     * API 33 and later use the typed extra getters; older versions use the untyped ones with a
     * cast. For a multi-send intent, only the first Uri is returned.
     */
    @JvmStatic
    fun getUriFromIntent(intent: Intent?, context: Context?): Uri? {
        if (intent == null) return null
        val action = intent.action
        val type = intent.type

        if (Intent.ACTION_SEND == action && type != null) {
            if (type.startsWith("image/")) {
                val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    intent.getParcelableExtra(Intent.EXTRA_STREAM) as Uri?
                }
                return uri

            }
        } else if (Intent.ACTION_VIEW == action && type != null) {
            if (type.startsWith("image/")) {
                return intent.data
            }
        } else if (Intent.ACTION_SEND_MULTIPLE == action && type != null) {
            if (type.startsWith("image/")) {
                val listUri: List<Uri>? =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
                    } else {
                        intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM)
                    }

                if (listUri == null || listUri.size == 0) {
                    return null
                }

                return listUri[0]
            }
        }

        return null
    }

    @JvmStatic
    fun rateApp(activity: Activity) {
        val appPackageName = activity.packageName
        openInPlayStore(
            activity,
            "https://play.google.com/store/apps/details?id=$appPackageName"
        )
    }

    /**
     * Follows the same action and type checks as getUriFromIntent, but reads the extras with the
     * untyped getters on every version and returns ImageFileUtils.getPathFromUri's result for the
     * first image.
     */
    fun getPathFromIntent(intent: Intent?, context: Context?): String? {
        if (intent == null) return null
        val action = intent.action
        val type = intent.type

        if (Intent.ACTION_SEND == action && type != null) {
            if (type.startsWith("image/")) {
                val uri = intent.getParcelableExtra(Intent.EXTRA_STREAM) as Uri?
                val resultString = ImageFileUtils.getPathFromUri(context, uri)
                val authority = uri?.authority
                return resultString
            }
        } else if (Intent.ACTION_VIEW == action && type != null) {
            if (type.startsWith("image/")) {
                return ImageFileUtils.getPathFromUri(context, intent.data)
            }
        } else if (Intent.ACTION_SEND_MULTIPLE == action && type != null) {
            if (type.startsWith("image/")) {
                val listUri = intent.getParcelableArrayListExtra<Parcelable>(Intent.EXTRA_STREAM)

                if (listUri == null || listUri.size == 0) {
                    return null
                }

                return ImageFileUtils.getPathFromUri(context, listUri[0] as Uri)
            }
        }

        return null
    }

    /**
     * setPackage limits the view intent to one store app; when that app is absent, startActivity
     * throws ActivityNotFoundException, and a short "Not installed" toast is shown instead.
     */
    fun openInPlayStore(activity: Activity, url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            intent.setPackage("com.android.vending")
            activity.startActivity(intent)
        } catch (anfe: ActivityNotFoundException) {
            Toast.makeText(activity.baseContext, "Not installed", Toast.LENGTH_SHORT).show()
        }
    }

    /** Offers a saved image to the apps that take one (ACTION_SEND, through the chooser). */
    @JvmStatic
    fun shareImage(activity: Activity, uri: Uri) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "image/jpeg"
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        // Gives the chosen app temporary read access to uri, which it needs when uri is a content
        // Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // A null title leaves the chooser with the platform's default title.
        activity.startActivity(Intent.createChooser(intent, null))
    }
}
