package com.velvitia.base.util;

import android.content.Context;
import android.view.View;

import com.evmelio.photo.surgery.util.ViewAnimator;

/**
 * Animated show (true) or hide (false) of the crop screen's bars: showView slides a top bar down
 * into view, hideView slides a bottom bar up into view.
 */
public class AnimUtil {

    private AnimUtil() {}

    public static void showView(View view, Context context, boolean show) {
        ViewAnimator.INSTANCE.slideDown(view, context, show, View.INVISIBLE);
    }

    public static void hideView(View view, Context context, boolean show) {
        ViewAnimator.INSTANCE.slideUp(view, context, show, View.INVISIBLE);
    }
}
