package com.evmelio.photo.surgery;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.evmelio.photo.surgery.moreapp.MoreAppGridBuilder;
import com.evmelio.photo.surgery.util.AppConfig;

/**
 * Home screen: opens the photo picker and the credits, and lays out the config's more-apps items.
 */
public class MainActivity extends AppCompatActivity {

    private static final int REQUEST_CODE_GALLERY = 12;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.main_btn_gallery).setOnClickListener(v -> startActivityForResult(new Intent(this, GalleryActivity.class), REQUEST_CODE_GALLERY));
        findViewById(R.id.main_btn_credit).setOnClickListener(v -> startActivity(new Intent(this, CreditActivity.class)));
        new MoreAppGridBuilder(this, this).addMoreApps(findViewById(R.id.main_lin_moreapp), AppConfig.moreApps);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The gallery ends with load_data_fail = 1 when the media store holds no photos.
        if (requestCode == REQUEST_CODE_GALLERY && data != null && data.getIntExtra(GalleryActivity.EXTRA_LOAD_DATA_FAIL, 0) == 1) {
            Toast.makeText(this, R.string.main_no_photos, Toast.LENGTH_SHORT).show();
        }
    }
}
