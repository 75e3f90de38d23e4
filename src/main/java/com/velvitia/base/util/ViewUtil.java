package com.velvitia.base.util;

import android.content.Context;
import android.view.View;

import com.evmelio.photo.surgery.util.ViewAnimator;

/**
 * Fades a view in (true) or out (false).
 */
public class ViewUtil {

    private ViewUtil() {}

    public static void setVisible(View view, Context context, boolean visible) {
        ViewAnimator.INSTANCE.fade(view, context, visible, View.INVISIBLE);
    }
}
