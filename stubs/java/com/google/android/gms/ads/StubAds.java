package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in helpers shared by the ad SDK stand-ins under stubs/: no network, no real ads.
 * A banner is a plain placeholder view marked as an ad. The system property
 * "stub.ads.fail.admob" (or "stub.ads.fail.adfit") set to true makes that network fail its loads.
 */
public final class StubAds {

    private StubAds() {}

    public static boolean fails(String network) {
        return Boolean.getBoolean("stub.ads.fail." + network);
    }

    /** Runs the task on the main thread after the current one, as an SDK callback would arrive. */
    public static void later(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    public static TextView placeholder(Context context, String label, int color) {
        TextView view = new TextView(context);
        view.setText("AD · " + label);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(color);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
        return view;
    }
}
