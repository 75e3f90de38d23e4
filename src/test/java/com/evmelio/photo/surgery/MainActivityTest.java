/*
 * Checks the home screen's more-apps row. The test builds a config JSON with ma_count and
 * per-index icon, title, uri and weight keys, applies it through AppConfig.applyConfig before
 * MainActivity is created, and collects the clickable views under main_lin_moreapp. A click must
 * start an ACTION_VIEW intent for that entry's market URI. clearMoreApps empties the static
 * AppConfig.moreApps afterwards so later tests start without entries.
 */
package com.evmelio.photo.surgery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.evmelio.photo.surgery.util.AppConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void clearMoreApps() {
        AppConfig.moreApps.clear();
    }

    /**
     * Depth-first walk that adds a view before its children. A clickable group and its clickable
     * child would both count, so the expected 3 means only the item views are clickable.
     */
    static void clickables(View view, List<View> out) {
        if (view.isClickable()) out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) clickables(((ViewGroup) view).getChildAt(i), out);
        }
    }

    @Test
    public void homeLaysOutTheConfigsMoreAppsAndATapOpensThatItemsStorePage() throws Exception {
        StringBuilder json = new StringBuilder("{\"ma_count\": 3");
        for (int i = 0; i < 3; i++) {
            json.append(", \"ma_icon").append(i).append("\": \"https://server.example/icons/app").append(i).append(".png\", \"ma_title")
                    .append(i).append("\": \"App ").append(i).append("\", \"ma_uri").append(i).append("\": \"market://details?id=app.")
                    .append(i).append("\", \"ma_weight").append(i).append("\": 1");
        }
        AppConfig.applyConfig(new JSONObject(json.append("}").toString()));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        List<View> items = new ArrayList<>();
        clickables(home.findViewById(R.id.main_lin_moreapp), items);
        assertEquals(3, items.size());
        // The second item must open its own URI, app.1.
        items.get(1).performClick();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=app.1", store.getDataString());
    }
}
