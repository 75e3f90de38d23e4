/*
 * Robolectric tests of the intro screen's startup against a local HTTPS config server, covering
 * fetch, cache and fallback. Before each test, serve starts the server and points
 * ServerUrls.BASE_URL at its port, and startServer resets static state left by earlier tests.
 * startIntro builds IntroActivity, polls through nextStarted until it launches the next screen,
 * and checks that the intro finishes. Tests then judge the outcome from three places:
 * ConfigServer.received (the request bodies the server got), AppConfig's static fields, and the
 * "intro_data" and "intro_date" prefs read through PrefsStore. The server and the default SSL
 * socket factory must be in place before any activity is built.
 */
package com.evmelio.photo.surgery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.evmelio.photo.surgery.network.ServerUrls;
import com.evmelio.photo.surgery.util.AppConfig;
import com.evmelio.photo.surgery.util.PrefsStore;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;

import stubs.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    /**
     * The current server. serve replaces it and stopServer stops whichever one is current, so a
     * test that swaps the reply through serve is still cleaned up.
     */
    HttpsServer server;

    /** Points the app at a fresh config server stand-in serving stubs/config-server/config.json, and resets what it sets. */
    @Before
    public void startServer() throws Exception {
        server = serve(new File("stubs/config-server/config.json"));
        // HTTPS connections opened with default settings use the SSL context from
        // ConfigServer.tls(), which lets the app reach the localhost server.
        HttpsURLConnection.setDefaultSSLSocketFactory(ConfigServer.tls().getSocketFactory());
        // These are statics that outlive a test, so they are reset to known values; the no-reply
        // test expects adType still to be 1 afterwards.
        ConfigServer.received.clear();
        AppConfig.adType = 1;
        AppConfig.moreApps.clear();
    }

    HttpsServer serve(File json) throws Exception {
        // The earlier server is stopped first. Port 0 lets the system pick a free port, so
        // BASE_URL must be rebuilt from getAddress each time.
        if (server != null) server.stop(0);
        server = ConfigServer.start(0, json);
        ServerUrls.BASE_URL = "https://localhost:" + server.getAddress().getPort();
        return server;
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Waits (looping the main thread) for the activity that {@code activity} starts. */
    static Intent nextStarted(Activity activity) throws InterruptedException {
        // 300 rounds with a 50 ms sleep give about 15 seconds before failing. Each round idles the
        // main looper so callbacks posted by the background fetch can run.
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(50);
        }
        throw new AssertionError("no activity started by " + activity);
    }

    static String startIntro() throws Exception {
        Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        String next = nextStarted(intro).getComponent().getClassName();
        // The intro must finish itself so that going back does not return to it.
        assertTrue(intro.isFinishing());
        return next;
    }

    static PrefsStore prefs() {
        // Reads the same application storage the activity wrote to.
        return new PrefsStore(RuntimeEnvironment.getApplication());
    }

    @Test
    public void firstStartFetchesAppliesAndCachesTheConfigThenUsesTheCache() throws Exception {
        assertEquals(CoverActivity.class.getName(), startIntro());
        // Exactly one request, and its form carries the app tag, version and locale.
        assertEquals(1, ConfigServer.received.size());
        String form = ConfigServer.received.get(0);
        assertTrue(form, form.contains("app_tag=hambodyps") && form.contains("app_version=1.7.8")
                && form.contains("device_locale=en_US"));
        // The values applied to AppConfig and the raw JSON cached under "intro_data" match the
        // served config.json.
        assertEquals(2, AppConfig.adType);
        assertEquals(11, AppConfig.adPage2);
        assertEquals(1, AppConfig.popupBannerType);
        assertEquals(2, AppConfig.moreApps.size());
        assertEquals("market://details?id=app.one", AppConfig.moreApps.get(1).marketUri);
        assertEquals(2, AppConfig.moreApps.get(0).span);
        assertEquals("Banner", AppConfig.popupBanners.get(0).marketTitle);
        assertEquals(2, new JSONObject(prefs().getString("intro_data")).getInt("ad_type"));

        // Within a day: no request, the cached copy is applied.
        AppConfig.adType = 1;
        assertEquals(CoverActivity.class.getName(), startIntro());
        // Still one request: the second start used the cache and restored adType to 2 from it.
        assertEquals(1, ConfigServer.received.size());
        assertEquals(2, AppConfig.adType);
    }

    @Test
    public void staleOrUnreadableCacheIsFetchedAgain() throws Exception {
        prefs().putString("intro_data", "{\"ad_type\":5}");
        // 86400000 ms (a day) plus 60000 ms puts the cache a minute past a day old, so it is
        // fetched again and adType comes back as the served 2, not the cached 5.
        prefs().putLong("intro_date", System.currentTimeMillis() - 86400000L - 60000L);
        startIntro();
        assertEquals(2, AppConfig.adType);

        // The timestamp is fresh but the data does not parse, so the app fetches again, making the
        // second request counted below.
        prefs().putString("intro_data", "not json");
        prefs().putLong("intro_date", System.currentTimeMillis());
        startIntro();
        assertEquals(2, ConfigServer.received.size());
    }

    @Test
    public void withoutAUsableReplyTheAppLeadsOnAndCachesNothing() throws Exception {
        File notJson = File.createTempFile("reply", ".txt");
        notJson.deleteOnExit();
        // An HTML body that the config parsing cannot read.
        Files.writeString(notJson.toPath(), "<html>busy</html>");
        serve(notJson);
        assertEquals(CoverActivity.class.getName(), startIntro());

        // With the server stopped the connection fails. Both this and the unreadable reply still
        // lead on to CoverActivity, leave adType at setup's 1 and write no "intro_date" (it reads
        // 0).
        server.stop(0);
        assertEquals(CoverActivity.class.getName(), startIntro());
        assertEquals(1, AppConfig.adType);
        assertEquals(0, prefs().getLong("intro_date"));
    }

    @Test
    public void leavingTheCoverOpensMainNowAndOnTheNextStart() throws Exception {
        CoverActivity cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
        // Clicking next PAGE_COUNT times walks past the last cover page.
        for (int page = 0; page < CoverActivity.PAGE_COUNT; page++) {
            cover.findViewById(R.id.cover_btn_next).performClick();
        }
        assertEquals(MainActivity.class.getName(), nextStarted(cover).getComponent().getClassName());
        // Leaving the cover stores "view_intro", so the next start skips the cover and opens
        // MainActivity.
        assertTrue(prefs().getBoolean("view_intro"));

        assertEquals(MainActivity.class.getName(), startIntro());
    }
}
