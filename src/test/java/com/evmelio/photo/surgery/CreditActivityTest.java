/*
 * Drives the home screen's credits button inside Robolectric and checks that the started intent
 * names an activity declared in the manifest. It then builds the credits screen from that same
 * intent and compares its text view with the bundled credit.txt asset, decoded as UTF-8.
 */
package com.evmelio.photo.surgery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CreditActivityTest {

    @Test
    public void homesCreditsOpenTheCreditsScreenWithTheTextOfCreditTxt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.main_btn_credit).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // resolveActivity returns null when no manifest entry matches the intent, so an undeclared
        // screen fails here before anything is built from the intent.
        assertNotNull("registered in the manifest", app.getPackageManager().resolveActivity(intent, 0));

        CreditActivity credits = Robolectric.buildActivity(CreditActivity.class, intent).setup().get();
        String text;
        try (InputStream in = app.getAssets().open("credit.txt")) {
            // The expected text is the whole asset read as UTF-8, so the view must show it
            // unchanged, with no trimming and no reformatting.
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        TextView view = credits.findViewById(R.id.text_viewer_text);
        assertEquals(text, view.getText().toString());
        AppStart.saveScreen(credits, "credits");
    }
}
