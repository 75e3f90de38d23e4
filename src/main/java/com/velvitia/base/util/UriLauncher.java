package com.velvitia.base.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a url (a store page such as market://, amzn://, tstore://) in whatever app handles it.
 */
public final class UriLauncher {

    private UriLauncher() {}

    public static void open(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Logger.verbose("no app opens " + url);
        }
    }
}
