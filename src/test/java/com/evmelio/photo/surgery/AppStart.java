package com.evmelio.photo.surgery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evmelio.photo.surgery.network.ServerUrls;
import com.evmelio.photo.surgery.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import javax.net.ssl.HttpsURLConnection;

import stubs.ConfigServer;

/**
 * Does the host's part of a start: finds the MAIN/LAUNCHER activity in the manifest, starts it,
 * follows each activity that the app starts next, and for each prints its class and the text of
 * its visible views and saves a picture of the screen under target/screens/.
 * Run by the README's start command; -Dapp.starts=N starts the app N times in one install.
 * -Dconfig.server=URL (set by ./start) points the app at the config server stand-in and trusts its certificate.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        int starts = Integer.getInteger("app.starts", 1);
        String server = System.getProperty("config.server");
        if (server != null) {
            ServerUrls.BASE_URL = server;
            HttpsURLConnection.setDefaultSSLSocketFactory(ConfigServer.tls().getSocketFactory());
        }
        for (int run = 1; run <= starts; run++) {
            System.out.println("=== start " + run);
            Intent next = launcherIntent();
            for (int step = 1; next != null && step <= 10; step++) {
                next = show(next, "start" + run + "-" + step);
            }
            System.out.println("AppConfig: adType=" + AppConfig.adType + " adPage2=" + AppConfig.adPage2
                    + " adUnitType=" + AppConfig.adUnitType + " noAds=" + AppConfig.noAds + " popupBannerType="
                    + AppConfig.popupBannerType + " moreApps=" + AppConfig.moreApps.size()
                    + " popupBanners=" + AppConfig.popupBanners.size());
        }
    }

    static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        return main.setClassName(app, info.activityInfo.name);
    }

    /** Starts the intent's activity, shows it, and returns the next one it starts (null: none within 15 s). */
    static Intent show(Intent intent, String name) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("--- " + cls.getName());
        printTexts(activity.getWindow().getDecorView());
        File picture = saveScreen(activity, name);
        System.out.println("    picture: " + picture);
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) return next;
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return null;
    }

    static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("    " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }

    static File saveScreen(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + "-" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
