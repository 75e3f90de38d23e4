/*
 * Shows a single photo picked through the launching intent in a crop view, and writes the region
 * the user chooses to a temporary JPEG. onCreate reads the URI, then startCropMode wires the
 * buttons and first asks Glide only for the image's pixel size. It then decodes a reduced copy for
 * display in the crop view. When the crop is confirmed, CropBitmapTask maps the on-screen
 * rectangle back to the original image, decodes just enough resolution, cuts, saves and returns
 * the path as the activity result. A pager path over CropFragment pages shares the current photo
 * and toggles the crop overlay; ads are loaded once the consent check answers.
 */
package com.evmelio.photo.surgery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.google.ads.consent.ConsentStatus;
import com.velvitia.base.util.ViewAnimUtils;
import com.evmelio.photo.surgery.fragment.CropFragment;
import com.evmelio.photo.surgery.fragment.HPhotoView;
import com.evmelio.photo.surgery.fragment.PhotoActionListener;
import com.evmelio.photo.surgery.fragment.PhotoItem;
import com.evmelio.photo.surgery.fragment.PhotoPagerAdapter;
import com.evmelio.photo.surgery.fragment.PhotoViewPager;
import com.evmelio.photo.surgery.util.AdManager;
import com.evmelio.photo.surgery.util.AppConfig;
import com.evmelio.photo.surgery.util.ConsentCallback;
import com.evmelio.photo.surgery.util.ConsentManager;
import com.evmelio.photo.surgery.util.ImageSizeUtils;
import com.evmelio.photo.surgery.util.StorageUtils;
import com.evmelio.photo.surgery.utilglide.Size2;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

public class HamPhotos extends BaseActivity
        implements View.OnClickListener, PhotoActionListener {
    final static String TAG = AppConfig.getTag(HamPhotos.class);

    /**
     * Intent extra keys: EXTRA_URI is required, and onCreate finishes with an error without it;
     * EXTRA_TYPE and EXTRA_BUCKET are only stored.
     */
    public final static String EXTRA_TYPE = "g_type";
    public final static String EXTRA_URI = "g_uri";
    public final static String EXTRA_BUCKET = "g_bucket";

    private PhotoViewPager pager = null;
    private PhotoPagerAdapter adapter = null;

    /**
     * Overwritten in onCreate, where a missing extra yields 0 rather than this initial 1.
     */
    int type = 1;

    int index = -1;
    int pendingIndex = -1;

    Uri photoUri = null;
    String bucket = "";

    /**
     * Built from the activity's creation time, so size requests from instances created in
     * different seconds get distinct Glide cache keys, even though the DATA disk cache is kept.
     */
    Key signature = new ObjectKey(new SimpleDateFormat("yyyMMdd_HHmmss", Locale.KOREAN).format(new Date()));

    /**
     * Both stay at 1024x1024 until the size request succeeds; CropBitmapTask divides by
     * displaySize.x, so a crop before that point scales by 1.
     */
    Point displaySize = new Point(1024, 1024);
    Point originalSize = new Point(1024, 1024);
    List<PhotoItem> photos = new ArrayList<>();
    Handler handler = new Handler();


    /**
     * Set by init(); while it is null, loadImageSize does nothing.
     */
    HPhotoView cropView = null;

    AdManager adManager = null;
    ConsentManager consentManager = null;


    /**
     * Unlike setProgressVisible, this does not touch the loading flag, so clicks stay enabled
     * while this spinner shows.
     */
    @Override
    public void showProgress(boolean show) {
        if (show) {
            findViewById(R.id.hp_lin_progress).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.hp_lin_progress).setVisibility(View.GONE);
        }
    }

    // 크롭할경우
    @Override
    public void returnResult(String path) {
        // The caller reads result_type 2 together with start_path, which holds the saved crop
        // file.
        Intent intent = new Intent();
        intent.putExtra("result_type", 2);
        intent.putExtra("start_path", path);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    void onFinishLoad(int index) {

    }

    @Override
    void onStartCrop(int index) {
        startCropMode();
    }

    /**
     * Undoes what enterCropMode hid: swiping and both toolboxes come back once a page reports it
     * is ready.
     */
    @Override
    public void onPhotoReady(int index) {
        if (pager == null)
            return;

        pager.setEnableSwipe(true);
        setViewShown(R.id.hp_lin_toolbox, true);
        setViewActivated(R.id.hp_lin_toolbox_top, true);
    }

    @Override
    public void onClick(final View v) {
        // Drops every tap while a load or crop save is running, so a second CropBitmapTask cannot
        // start on the same temp file.
        if (loading) return;

        switch (v.getId()) {
            case R.id.hp_linbtn_close:
                finish();
                break;

            // The edit button shares the current page's photo and then closes the activity; it
            // does not open an editor here.
            case R.id.hp_linbtn_edit:
                shareCurrentPhoto();
                break;
            case R.id.hp_linbtn_crop: {
                enterCropMode();
            }
            break;


            case R.id.hp_linbtn_crop_cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;

            case R.id.hp_linbtn_crop_edit:
                startCrop();
                break;

        }
    }

    /**
     * Written only by setProgressVisible, which keeps it in step with the progress overlay.
     */
    boolean loading = false;

    /**
     * Reads the rectangle synchronously on the UI thread, then hands it to a background task; the
     * task scales this same RectF object in place.
     */
    private void startCrop() {
        setProgressVisible(true);

        new CropBitmapTask().execute(cropView.getRectCrop());
    }

    class CropBitmapTask extends AsyncTask<RectF, Integer, String> {
        @Override
        protected String doInBackground(RectF... rects) {
            String resultPath = null;

            RectF rectCrop = rects[0];

            if (photoUri == null)
                return null;

            int cropSize = AppConfig.getMaxImageSize(HamPhotos.this);

            // Moves the rectangle from display pixels to original pixels. For example, an original
            // of 4000 wide shown at 1024 gives fx ≈ 3.906. Only the width ratio is used for both
            // axes, which matches because displaySize keeps the aspect ratio.
            float fx = originalSize.x / (float) displaySize.x;
            rectCrop.left *= fx;
            rectCrop.top *= fx;
            rectCrop.right *= fx;
            rectCrop.bottom *= fx;

            float loadWidth = 0, loadHeight = 0;
            float sx = 0.0f;

            // Picks a decode size so the crop's longer side becomes at most cropSize. For a
            // 4000x3000 original, a 2000x1000 crop and cropSize 1024: loadWidth = 4000*1024/2000 =
            // 2048, loadHeight = 1536 and sx = 0.512, so the crop becomes 1024x512. A crop already
            // under cropSize gives sx = 1 and a full-size decode.
            if (rectCrop.width() >= rectCrop.height()) {
                loadWidth = (float) originalSize.x * Math.min(cropSize, rectCrop.width()) / rectCrop.width();
                loadHeight = originalSize.y * loadWidth / originalSize.x;

                sx = loadWidth / originalSize.x;
            } else {
                loadHeight = (float) originalSize.y * Math.min(cropSize, rectCrop.height()) / rectCrop.height();
                loadWidth = originalSize.x * loadHeight / originalSize.y;

                sx = loadHeight / originalSize.y;
            }

            // Rescales the original-pixel rectangle into the coordinates of the bitmap decoded at
            // loadWidth x loadHeight.
            rectCrop.left *= sx;
            rectCrop.top *= sx;
            rectCrop.right *= sx;
            rectCrop.bottom *= sx;

            Rect cropRect = new Rect(
                    (int) rectCrop.left,
                    (int) rectCrop.top,
                    (int) rectCrop.right,
                    (int) rectCrop.bottom);

            // Decodes in ARGB_8888 for the saved output, unlike the RGB_565 preview, at the
            // computed reduced size.
            FutureTarget<Bitmap> target = Glide.with(getBaseContext())
                    .asBitmap()
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .load(photoUri)
                    .submit((int) loadWidth, (int) loadHeight);

            Bitmap bitmap = null;

            try {
                // Blocks this worker thread until Glide finishes. A failure or interrupt leaves
                // bitmap null, and the task returns null, which onCropSaved reports as a save
                // failure.
                bitmap = target.get();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (bitmap == null)
                return null;

            // Rounding and Glide's actual decode size can push the rectangle outside the bitmap.
            // These clamps keep left and top at least two pixels from the far edges, and keep
            // width and height at least 1, so createBitmap does not throw.
            if (cropRect.left < 0)
                cropRect.left = 0;
            if (cropRect.left >= bitmap.getWidth() - 1)
                cropRect.left = bitmap.getWidth() - 2;

            if (cropRect.top < 0)
                cropRect.top = 0;
            if (cropRect.top >= bitmap.getHeight() - 1)
                cropRect.top = bitmap.getHeight() - 2;

            if (cropRect.right <= cropRect.left)
                cropRect.right = cropRect.left + 1;
            if (cropRect.right >= bitmap.getWidth())
                cropRect.right = bitmap.getWidth() - 1;

            if (cropRect.bottom <= cropRect.top)
                cropRect.bottom = cropRect.top + 1;
            if (cropRect.bottom >= bitmap.getHeight())
                cropRect.bottom = bitmap.getHeight() - 1;

            if (!bitmap.isRecycled()) {
                Bitmap cropesBitmap = Bitmap.createBitmap(bitmap, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
                // A crop smaller than cropSize in the original is enlarged after the cut, not decoded enlarged.
                float upscale = (float) cropSize / Math.max(cropRect.width(), cropRect.height());
                // Example: a 500x300 cut with cropSize 1024 gives upscale 2.048 and a 1024x614
                // result; a cut whose longer side is already at least cropSize is kept as is.
                if (upscale > 1) cropesBitmap = Bitmap.createScaledBitmap(cropesBitmap, Math.round(cropRect.width() * upscale),
                        Math.round(cropRect.height() * upscale), true);

                // The path is fixed, so every crop overwrites the previous file.
                resultPath = cropSavePath(HamPhotos.this);

                // The file is written before the bitmaps are released; the task then frees the
                // Glide bitmap and the cut copy.
                AppConfig.getImageSaver().saveImage(cropesBitmap, resultPath);

                Glide.with(getBaseContext()).clear(target);

                cropesBitmap.recycle();
            }

            return resultPath;
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the UI thread. A null result, from a missing URI, a failed decode or a
            // recycled bitmap, ends the activity with an error toast.
            onCropSaved(s);
            super.onPostExecute(s);
        }

        @Override
        protected void onCancelled() {
            // A cancelled task is treated as a failed save, so the progress overlay is still
            // hidden and the activity still closes.
            onCropSaved(null);
            super.onCancelled();
        }
    }

    private void onCropSaved(String cropresultPath) {
        setProgressVisible(false);

        // On success the file is first sent to ProcessN, then returned as this activity's result;
        // returnResult finishes the activity, so the order matters.
        if (cropresultPath == null || cropresultPath.isEmpty()) {
            finishWithError("Save failed. Please try later!");
        } else {
            shareFile(cropresultPath);
            returnResult(cropresultPath);
        }
    }

    private void setProgressVisible(boolean visible) {
        // Sets the flag together with the overlay, so onClick ignores taps exactly while the
        // spinner is visible.
        loading = visible;

        if (visible) {
            findViewById(R.id.hp_lin_progress).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.hp_lin_progress).setVisibility(View.GONE);

        }
    }

    private void setCropToolboxVisible(boolean cropbox) {
        int code = View.VISIBLE;

        if (!cropbox)
            code = View.GONE;

        findViewById(R.id.hp_lin_crop).setVisibility(code);
    }

    private void setViewActivated(int id, boolean activated) {
        // The show and hide animations come from ViewAnimUtils: top views use showTopView here,
        // bottom views use showBottomView in setViewShown.
        ViewAnimUtils.showTopView(findViewById(id), getApplicationContext(), activated);
    }

    private void setPagerVisible(boolean visible) {
        int code = View.VISIBLE;
        if (!visible)
            code = View.GONE;

        findViewById(R.id.hp_pager_photo).setVisibility(code);
        findViewById(R.id.hp_lin_toolbox_top).setVisibility(code);
        findViewById(R.id.hp_lin_toolbox).setVisibility(code);
    }

    private void setViewShown(int id, boolean shown) {
        ViewAnimUtils.showBottomView(findViewById(id), getApplicationContext(), shown);
    }


    final void shareFile(String path) {
        Intent intent = new Intent(this, ProcessN.class);
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        intent.setType("image/*");
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_ham_photos);

        Intent intent = getIntent();
        type = intent.getIntExtra(EXTRA_TYPE, 0);
        photoUri = intent.getParcelableExtra(EXTRA_URI);
        bucket = intent.getStringExtra(EXTRA_BUCKET);

        // Checked before any loading starts, so the Glide requests below never get a null URI.
        if (photoUri == null) {
            finishWithError("Photo error : path not found!");
            return;
        }

        setProgressVisible(true);

        initConsent();

        // hasPermission comes from BaseActivity. When it returns false, crop mode is entered later
        // through the onStartCrop callback instead.
        if (hasPermission()) {
            startCropMode();
        }

    }

    public static String cropSavePath(Activity activity) {
        if (activity == null)
            return null;

        // Returns null only when the activity is null; the caller then gets no path and the crop
        // counts as failed.
        String path = StorageUtils.getTempDir(activity.getApplicationContext()) + File.separator + "_tmp_cropsave.jpg";

        return path;
    }

    @Override
    protected void onDestroy() {
        if (adManager != null) {
            adManager.destroy(false);
            adManager = null;
        }

        if (cropView != null)
            cropView.release();

        // Clears both Glide targets so that late size or bitmap callbacks do not touch the crop
        // view after release().
        if (sizeTarget != null) {
            Glide.with(getBaseContext()).clear(sizeTarget);
        }
        if (glideTarget != null) {
            Glide.with(getBaseContext()).clear(glideTarget);
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        if (adManager != null)
            adManager.resume();

        super.onResume();
    }

    @Override
    protected void onPause() {
        if (adManager != null)
            adManager.pause(true);

        super.onPause();
    }


    private void initConsent() {
        consentManager = new ConsentManager(this, new ConsentCallback() {
            @Override
            public void onResult(boolean isRequestLocationInEeaOrUnknown, ConsentStatus consentStatus) {
                // Ads load only after the consent callback, so the AdManager gets the EEA flag and
                // consent status it needs.
                loadAd();
            }
        });
    }

    private void loadAd() {
        // An ad type of 0 means no AdManager is created, and the lifecycle methods skip it because
        // adManager stays null.
        if (AppConfig.adType == 0)
            return;

        LinearLayout adParent = (LinearLayout) findViewById(R.id.hp_lin_advertise);

        adManager = new AdManager(this, this, adParent, AppConfig.adType, consentManager.isInEeaOrUnknown(), consentManager.getConsentStatus());


    }


    private void shareCurrentPhoto() {
        CropFragment cropFragment = findCurrentCropFragment();

        if (cropFragment != null) {
            String path = cropFragment.getPhotoPath();

            if (path == null || path.length() == 0) {
                Toast.makeText(getApplicationContext(), "Load failed. please try again", Toast.LENGTH_SHORT).show();
            } else {
                shareFile(path);
            }
        }

        // Closes with RESULT_CANCELED whether or not a fragment was found or the share started.
        setResult(RESULT_CANCELED);
        finish();
    }

    private void deleteCurrentPhoto() {
        CropFragment cropFragment = findCurrentCropFragment();
        if (cropFragment != null) {
            String path = cropFragment.getPhotoPath();

            if (path == null || path.length() == 0) {
                Toast.makeText(getApplicationContext(), "Load failed. please try again", Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
                finish();
                return;
            }

            // Removes only the first entry with a matching path; duplicates stay in the list.
            for (int i = 0; i < photos.size(); i++) {
                if (photos.get(i).path.equals(path)) {
                    photos.remove(i);
                    break;
                }
            }

            StorageUtils.deleteFile(path);
            File resultFile = new File(path);
            // Asks the media scanner to rescan the deleted path so gallery apps stop listing the
            // file.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(resultFile)));

            adapter.notifyDataSetChanged();

            // When the last photo is gone there is nothing left to page through, so the activity
            // closes.
            if (photos.size() == 0) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }
    }

    /**
     * Order matters: init must set cropView before loadImageSize, which returns early while
     * cropView is null.
     */
    private void startCropMode() {
        init();
        setPagerVisible(false);
        setCropToolboxVisible(true);
        loadImageSize();
    }

    private void loadImageSize() {
        if (cropView == null)
            return;

        // Skips the memory cache and keeps only the source data on disk, so this request reports
        // the source's dimensions.
        RequestOptions requestOptions = RequestOptions.skipMemoryCacheOf(true)
                .diskCacheStrategy(DiskCacheStrategy.DATA);

        RequestBuilder<Size2> firstTry = Glide.with(getBaseContext())
                .as(Size2.class)
                .apply(requestOptions)
                .load(photoUri)
                .signature(signature);

        sizeTarget = firstTry.into(new CustomTarget<Size2>() {

            @Override
            public void onResourceReady(@NonNull Size2 resource, @Nullable Transition<? super Size2> transition) {
                // Example: a 4000x3000 source with a 1024 maximum would give a display size near
                // 1024x768, assuming getScaledSize keeps the aspect ratio, as the fx mapping in
                // CropBitmapTask relies on.
                int targetSize = AppConfig.getMaxImageSize(HamPhotos.this);

                originalSize.set(resource.width, resource.height);
                displaySize = ImageSizeUtils.getScaledSize(resource.width, resource.height, targetSize);

                loadCropBitmap(displaySize);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
                // not use
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                finishWithError("Image load failed. Please try again.");
                super.onLoadFailed(errorDrawable);
            }
        });

    }

    CustomTarget<Size2> sizeTarget = null;
    CustomTarget<Bitmap> glideTarget = null;

    private void loadCropBitmap(Point displaySize) {

        // Kept in a field so onDestroy can clear it if the decode is still in flight.
        glideTarget = new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                // A recycled bitmap cannot be drawn, so the activity closes instead of showing a
                // broken view.
                if (resource.isRecycled()) {
                    finishWithError("Loading failed. Please try again");
                    return;
                }

                // The crop view gets both the reduced bitmap and the original size, because
                // getRectCrop is later read in display pixels and scaled up by CropBitmapTask.
                cropView.setBitmap(resource);

                cropView.setOriginalSize(originalSize);
                cropView.setCurrentModeForCropEdit(1);
                cropView.fitImage();
                cropView.refresh();

                setProgressVisible(false);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
                // not use
            }
        };

        RequestBuilder<Bitmap> firstTry = Glide.with(getBaseContext())
                .asBitmap()
                .format(DecodeFormat.PREFER_RGB_565)
                .load(photoUri)
                .apply(new RequestOptions()
                        .override(displaySize.x, displaySize.y));

        firstTry.into(glideTarget);
    }

    private void finishWithError(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        setResult(RESULT_CANCELED);
        finish();
    }

    private void init() {
        // Close, edit and crop are the pager's toolbox buttons; cancel and confirm below belong to
        // the crop toolbox.
        findViewById(R.id.hp_linbtn_close).setOnClickListener(this);
        findViewById(R.id.hp_linbtn_edit).setOnClickListener(this);
        findViewById(R.id.hp_linbtn_crop).setOnClickListener(this);


        cropView = (HPhotoView) findViewById(R.id.hp_pview_crop);

        findViewById(R.id.hp_linbtn_crop_cancel).setOnClickListener(this);
        findViewById(R.id.hp_linbtn_crop_edit).setOnClickListener(this);
    }

    private void setupPager() {
        adapter = new PhotoPagerAdapter(getSupportFragmentManager(), this, this, this);
        adapter.setItems(photos, index);

        pager = (PhotoViewPager) findViewById(R.id.hp_pager_photo);
        // Keeps two pages on each side alive, so their CropFragments stay in the FragmentManager.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(adapter);
        pager.setCurrentItem(index);
    }

    private void enterCropMode() {
        CropFragment cropFragment = findCurrentCropFragment();

        if (cropFragment == null)
            return;

        // Hides both toolboxes and locks swiping while the overlay is open; onPhotoReady reverses
        // all three.
        setViewShown(R.id.hp_lin_toolbox, false);
        setViewActivated(R.id.hp_lin_toolbox_top, false);
        cropFragment.showCropView();
        pager.setEnableSwipe(false);
    }

    public CropFragment findCurrentCropFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> frags = fragmentManager.getFragments();

        // Returns the first non-null fragment that passes s0() and is a CropFragment, or null when
        // none does; callers then do nothing.
        for (Fragment f : frags) {
            if (f != null && f.s0()) {
                if (f instanceof CropFragment) {
                    return (CropFragment) f;
                }
            }
        }

        return null;
    }

}
