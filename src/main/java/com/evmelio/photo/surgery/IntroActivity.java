/*
 * Launch screen that loads remote configuration, keeps it in preferences for up to a day, applies
 * it through AppConfig, and then moves on. checkIntroState bumps a launch counter and then either
 * reuses the cached JSON or fetches fresh data. Both paths end in startNextActivity, which opens
 * MainActivity or CoverActivity depending on a stored flag and finishes this screen.
 */
package com.evmelio.photo.surgery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import com.velvitia.base.network.ResponseHandler;
import com.evmelio.photo.surgery.network.SendAppTagTask;
import com.evmelio.photo.surgery.network.ServerUrls;
import com.evmelio.photo.surgery.util.AppConfig;
import com.evmelio.photo.surgery.util.PrefsStore;

import org.json.JSONException;
import org.json.JSONObject;

public class IntroActivity extends Activity {

    public static final String TAG = "[ IntroActivity ]";

    private void checkIntroState() {
        PrefsStore prefs = new PrefsStore(this.getApplicationContext());
        long last = prefs.getLong("intro_date");

        long next = prefs.getLong("launch");
        next++;
        prefs.putLong("launch", next);

        // Math.abs also treats a clock set back by more than a day as stale. Example: a fetch made
        // 25 hours ago gives 90,000,000 ms, which is more than 86,400,000, so the data is fetched
        // again.
        long diff = System.currentTimeMillis() - last;
        // cached intro data is refreshed after one day
        if(Math.abs(diff) > 86400000L) {
            fetchIntroFromServer();
        } else {
            String data = prefs.getString("intro_data");
            JSONObject json = null;
            try {
                json = new JSONObject(data);
                AppConfig.applyConfig(json);
                startNextActivity();
            } catch (JSONException e) {
                fetchIntroFromServer();
            }
        }
    }

    private void startNextActivity() {
        PrefsStore prefs = new PrefsStore(this.getApplicationContext());
        Intent intent;
        // While view_intro is false, CoverActivity is opened instead of MainActivity.
        boolean shown = prefs.getBoolean("view_intro");
        if(shown) {
            intent = new Intent(this, MainActivity.class);
        } else {
            intent = new Intent(this, CoverActivity.class);
        }
        this.startActivity(intent);
        finish();
    }

    private void fetchIntroFromServer() {
        ResponseHandler callback = new ResponseHandler(null) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                PrefsStore prefs = new PrefsStore(IntroActivity.this.getApplicationContext());
                long now = System.currentTimeMillis();
                prefs.putLong("intro_date", now);
                prefs.putString("intro_data", jsonObject.toString());
                AppConfig.applyConfig(jsonObject);
                String msg = " ==> " + jsonObject.toString();
            }

            // The next screen is opened from onFinish, not onSuccess. onSuccess only stores the
            // response with its time and applies it.
            @Override
            public void onFinish() {
                openNextScreen(IntroActivity.this);
            }
        };
        callback.setUrl(ServerUrls.urlFor(ServerUrls.Endpoint.GET_HEADER));
        SendAppTagTask task = new SendAppTagTask(this, callback, "hambodyps");
        task.execute();
    }

    static void openNextScreen(IntroActivity activity) {
        activity.startNextActivity();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, the whole process is ended, not just this activity.
        Process.killProcess(Process.myPid());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        checkIntroState();
    }
}
