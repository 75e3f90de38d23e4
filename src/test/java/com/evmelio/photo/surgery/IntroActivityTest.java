package com.evmelio.photo.surgery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.evmelio.photo.surgery.network.ServerUrls;
import com.evmelio.photo.surgery.util.PrefsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @Before
    public void noServer() {
        ServerUrls.BASE_URL = "https://localhost:1";
    }

    /** Waits (looping the main thread) for the activity that {@code activity} starts. */
    static Intent nextStarted(Activity activity) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(50);
        }
        throw new AssertionError("no activity started by " + activity);
    }

    @Test
    public void firstStartOpensCoverEvenWithoutServer() throws Exception {
        Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Intent next = nextStarted(intro);
        assertEquals(CoverActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void leavingTheCoverOpensMainNowAndOnTheNextStart() throws Exception {
        CoverActivity cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
        for (int page = 0; page < CoverActivity.PAGE_COUNT; page++) {
            cover.findViewById(R.id.cover_btn_next).performClick();
        }
        assertEquals(MainActivity.class.getName(), nextStarted(cover).getComponent().getClassName());
        assertTrue(new PrefsStore(RuntimeEnvironment.getApplication()).getBoolean("view_intro"));

        Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), nextStarted(intro).getComponent().getClassName());
    }
}
