/*
 * Checks that PopupBannerView, given the AppConfig banner list, adds one banner to a parent, shows
 * its title and ad label, and opens the item's Play Store page on a click. It also checks that an
 * empty list leaves the parent empty.
 */
package com.evmelio.photo.surgery.moreapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmelio.photo.surgery.R;
import com.evmelio.photo.surgery.util.AppConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PopupBannerViewTest {

    @Test
    public void aBannerFromAConfigWithTwoItemsShowsOneAndATapOpensItsStorePage() throws Exception {
        // The config lists two items by index under pb_count 2; applying it fills the static
        // AppConfig.popupBanners list that the view is given below.
        AppConfig.applyConfig(new JSONObject("{\"pb_count\": 2, \"pb_type\": 1,"
                + " \"pbicon_0\": \"https://server.example/icons/b0.png\", \"pbtitle_0\": \"App zero\", \"pburi_0\": \"market://details?id=app.zero\","
                + " \"pbicon_1\": \"https://server.example/icons/b1.png\", \"pbtitle_1\": \"App one\", \"pburi_1\": \"market://details?id=app.one\"}"));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout parent = new LinearLayout(host);
        host.setContentView(parent);

        // A true result means a banner was shown; exactly one child view is added for the two
        // items.
        assertTrue(new PopupBannerView(host, host).showPopupBanner(parent, AppConfig.popupBanners));
        assertEquals(1, parent.getChildCount());
        // The list is shuffled in place; its first item is the one shown.
        BannerItem shown = AppConfig.popupBanners.get(0);
        assertEquals(shown.marketTitle, ((TextView) parent.findViewById(R.id.popupbanner_tv)).getText().toString());
        assertEquals("(AD) More apps", ((TextView) parent.findViewById(R.id.popupbanner_label_tv)).getText().toString());

        // The click goes to the parent, so the test expects the parent itself to carry the click
        // handler; the started intent must target the Play Store app with the shown item's uri.
        parent.performClick();
        Intent store = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(shown.marketUri, store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
    }

    @Test
    public void anEmptyListShowsNothingAndClearsTheParent() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout parent = new LinearLayout(host);
        // The earlier child shows that the call removes old content even when it then has nothing
        // to show.
        parent.addView(new TextView(host));
        assertFalse(new PopupBannerView(host, host).showPopupBanner(parent, new ArrayList<>()));
        assertEquals(0, parent.getChildCount());
    }
}
