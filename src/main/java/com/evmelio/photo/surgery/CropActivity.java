/*
 * Lets the user crop a single image, given as a Uri in the intent, and returns the saved crop to
 * the caller. Once storage permission is granted, the views are bound and Glide reads only the
 * image's original dimensions. That callback computes the preview size and loads a downscaled
 * bitmap into the crop view. On confirm, CropSaveTask maps the view rectangle back to original
 * coordinates, decodes the image at a bounded size, cuts the region and saves it to a fixed cache
 * file. The path is then handed to ProcessN and returned as RESULT_OK. The tasks share
 * originalSize and cropSize, and the busy flag blocks clicks while any load or save runs.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.velvitia.base.util.AnimUtil;
import com.evmelio.photo.surgery.fragment.HPhotoView;
import com.evmelio.photo.surgery.fragment.PhotoActionListener;
import com.evmelio.photo.surgery.fragment.PhotoPageFragment;
import com.evmelio.photo.surgery.fragment.PhotoPagerAdapter;
import com.evmelio.photo.surgery.fragment.SwipeViewPager;
import com.evmelio.photo.surgery.fragment.TextPair;
import com.evmelio.photo.surgery.util.AdManager;
import com.evmelio.photo.surgery.util.AppConfig;
import com.evmelio.photo.surgery.util.BitmapUtil2;
import com.evmelio.photo.surgery.util.UMPGoogleAds;
import com.evmelio.photo.surgery.util.FileUtil;
import com.evmelio.photo.surgery.utilglide.Size2;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

public class CropActivity extends StoragePermissionActivity implements View.OnClickListener, PhotoActionListener {

    // Static
    public static final String EXTRA_TYPE = "g_type";
    /**
     * The value must be a parcelable Uri; when it is absent, onCreate shows a toast and finishes
     * with RESULT_CANCELED.
     */
    public static final String EXTRA_URI = "g_uri";
    public static final String EXTRA_BUCKET = "g_bucket";
    private static final String TAG = AppConfig.buildTag(CropActivity.class);

    // Using
    private SwipeViewPager swipeHost = null;
    private PhotoPagerAdapter photoAdapter = null;
    int photoType = 1;
    int pendingIndex = -1;
    int lastIndex = -1;
    Uri photoUri = null;
    String bucketName = "";
    /**
     * The key is built from the time this object was created, to the second, and is used as the
     * Glide signature for the size request. Instances created in different seconds therefore do
     * not share cached size results.
     */
    Key cacheSignature = new ObjectKey(new SimpleDateFormat("yyyMMdd_HHmmss", Locale.KOREAN).format(new Date()));
    /**
     * This holds the preview size and is replaced in the size callback. CropSaveTask divides
     * original width by its width to map view coordinates back, so it must match the bitmap given
     * to the crop view.
     */
    Point cropSize = new Point(1024, 1024);
    Point originalSize = new Point(1024, 1024);

    /**
     * In deleteCurrentPhoto, each entry's first value is compared with a file path.
     */
    List<TextPair> photos = new ArrayList<>();
    Handler handler = new Handler();
    HPhotoView cropView = null;
    AdManager adHelper = null;
    UMPGoogleAds cropLoader = null;
    CustomTarget<Bitmap> bitmapTarget = null;
    CustomTarget<Size2> sizeTarget = null;
    /**
     * This mirrors the progress overlay: it is true from onCreate until the preview bitmap is
     * shown, and again while a save runs. While it is true, onClick ignores every tap.
     */
    boolean busy = false;

    // Life Cycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_ham_photos);

        Intent i = getIntent();
        // The default here is 0, not the field's initial 1.
        photoType = i.getIntExtra(EXTRA_TYPE, 0);
        photoUri = i.getParcelableExtra(EXTRA_URI);
        bucketName = i.getStringExtra(EXTRA_BUCKET);
        if (photoUri == null) {
            finishWithError("Photo error : path not found!");
            return;
        }

        // The overlay goes up before anything loads, so buttons stay inert until
        // loadBitmapForCrop's success hides it. If permission is not yet held, the crop view waits
        // for onPermissionGranted.
        setProgressVisible(true);
        // Ads are created only after the consent callback fires, because the banner needs the
        // consent flags this object reports.
        initCropLoader();
        if (ensureStoragePermission()) {
            showCropView();
        }
    }

    @Override
    protected void onPause() {
        if (adHelper != null) {
            adHelper.pause(true);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (adHelper != null) {
            adHelper.showAd();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (adHelper != null) {
            adHelper.destroy(false);
            adHelper = null;
        }

        if (cropView != null) {
            cropView.recycleBitmaps();
        }

        // Clearing the pending Glide requests cancels them, so their callbacks do not run against
        // a destroyed activity.
        if (sizeTarget != null) {
            Glide.with(getBaseContext()).clear(sizeTarget);
        }
        if (bitmapTarget != null) {
            Glide.with(getBaseContext()).clear(bitmapTarget);
        }

        super.onDestroy();
    }

    @Override
    void onPermissionGranted(int requestCode) {
        showCropView();
    }

    /**
     * Nothing happens here: the overlay set in onCreate stays visible and busy stays true, so taps
     * remain ignored.
     */
    @Override
    void onPermissionDenied(int requestCode) {
    }

    //--------------------------------------------------
    // Crop for single image selection
    //--------------------------------------------------
    private void showCropView() {
        // bindViews must run first, because loadImageSize returns immediately while cropView is
        // null.
        bindViews();
        setCropPanelVisible(true);
        loadImageSize();
    }

    /**
     * Decodes only the dimensions (as Size2), skipping the memory cache and caching the source
     * data on disk. loadBitmapForCrop must wait for this result, since it needs the preview size.
     */
    private void loadImageSize() {
        if (cropView == null) {
            return;
        }

        // request original image size
        RequestOptions opt = RequestOptions.skipMemoryCacheOf(true)
                .diskCacheStrategy(DiskCacheStrategy.DATA);
        sizeTarget = Glide.with(getBaseContext())
                .as(Size2.class)
                .apply(opt)
                .load(photoUri)
                .signature(cacheSignature)
                .into(new CustomTarget<Size2>() {
                    @Override
                    public void onResourceReady(@NonNull Size2 resource, @Nullable Transition<? super Size2> transition) {
                        int maxW = AppConfig.getMaxPreviewWidth(CropActivity.this);
                        originalSize.set(resource.width, resource.height);
                        // fitSize derives the preview size from the original size and the maximum
                        // preview width. The original size is kept separately for the crop view
                        // and for CropSaveTask.
                        cropSize = BitmapUtil2.fitSize(resource.width, resource.height, maxW);
                        loadBitmapForCrop(cropSize);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        finishWithError("Image load failed. Please try again.");
                        super.onLoadFailed(errorDrawable);
                    }
                });
    }

    private void finishWithError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Every save writes to the same file name in the cache folder, so each save replaces the
     * previous one. The method returns null for a null activity.
     */
    public static String tempCropPath(Activity ac)
    {
        if(ac==null){
            return null;
        }
        return FileUtil.getCacheFolder(ac.getApplicationContext())+File.separator+"_tmp_cropsave.jpg";
    }

    //--------------------------------------------------
    // Ad banner
    //--------------------------------------------------
    private void initAdBanner() {
        // A zero ad id turns the banner off.
        if (AppConfig.adPage2 == 0) {
            return;
        }
        LinearLayout adh = (LinearLayout) findViewById(R.id.hp_lin_advertise);
        // This runs only from the consent callback, so cropLoader is already assigned.
        adHelper = new AdManager(this, this, adh, AppConfig.adPage2, cropLoader.isConsentVerified(), cropLoader.isConsentApplied());
    }

    private void initCropLoader() {
        cropLoader = new UMPGoogleAds(this, this, new UMPGoogleAds.ConsentCallback() {
            @Override
            public void onConsentResult(boolean bResult) {
                initAdBanner();
            }
        }, false);
    }

    //- load bitmap for current crop image
    private void loadBitmapForCrop(final Point size) {
        // The preview is decoded as RGB_565, which uses 2 bytes per pixel instead of 4, at exactly
        // the preview size so its pixels line up with crop view coordinates.
        bitmapTarget = Glide.with(getBaseContext()).asBitmap()
                .format(DecodeFormat.PREFER_RGB_565)
                .load(photoUri)
                .apply(new RequestOptions().override(size.x, size.y))
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        new StringBuilder().append("-->loadImageWithGlide() ").append(resource.getWidth()).append(", ")
                                .append(resource.getHeight()).append(", time : ").append(System.currentTimeMillis() / 1000);
                        new StringBuilder().append("   bitmap resource isRecycle : ").append(resource.isRecycled()).append(", ")
                                .append(resource.toString());
                        if (resource.isRecycled()) {
                            finishWithError("Loading failed. Please try again");
                            return;
                        }
                        // Setup order is bitmap, original size, crop edit mode 1, fit to view,
                        // redraw. Hiding the progress last clears busy and enables the buttons.
                        cropView.setBitmap(resource);
                        cropView.setOriginalSize(originalSize);
                        cropView.setCurrentModeForCropEdit(1);
                        cropView.fitImageToView();
                        cropView.refreshView();
                        setProgressVisible(false);
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        finishWithError(getResources().getString(R.string.error_filenotfound));
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });
    }

    /**
     * A null or empty path counts as failure and cancels. Otherwise ProcessN is started and
     * onImageSaved finishes with RESULT_OK.
     */
    private void handleSavedPath(String savePath) {
        setProgressVisible(false);
        if(savePath==null || savePath.isEmpty()) {
            finishWithError("Save failed. Please try later!");
            return;
        }
        launchShareIntent(savePath);
        onImageSaved(savePath);
    }

    /**
     * This does nothing unless a visible PhotoPageFragment exists. It swaps the toolbars and
     * disables paging so drag gestures reach the crop.
     */
    private void enterCropMode() {
        PhotoPageFragment f = findToolboxFragment();
        if (f == null) {
            return;
        }

        hideViewAnimated(R.id.hp_lin_toolbox, false);
        showViewAnimated(R.id.hp_lin_toolbox_top, false);
        f.enableCropMode();
        swipeHost.setEnableSwipe(false);
    }

    private void bindViews() {
        findViewById(R.id.hp_linbtn_close).setOnClickListener(this);
        findViewById(R.id.hp_linbtn_edit).setOnClickListener(this);
        findViewById(R.id.hp_linbtn_crop).setOnClickListener(this);

        cropView = (HPhotoView) findViewById(R.id.hp_pview_crop);

        //-- for crop mode.
        findViewById(R.id.hp_linbtn_crop_cancel).setOnClickListener(this);
        findViewById(R.id.hp_linbtn_crop_edit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (busy) {
            return;
        }

        switch (v.getId()) {
            case R.id.hp_linbtn_close:
                finish();
                break;

            case R.id.hp_linbtn_edit:
                editCurrentPhoto();
                break;

            case R.id.hp_linbtn_crop:
                enterCropMode();
                break;

            case R.id.hp_linbtn_crop_cancel:
                setResult(RESULT_CANCELED);
                finish();


                break;

            case R.id.hp_linbtn_crop_edit:
                startCropSave();
                break;
        }

    }

    /**
     * Removes only the first list entry whose first value equals the path, then deletes the file.
     * A media scan broadcast is sent so the gallery index updates, and the activity finishes as
     * cancelled once the list is empty.
     */
    private void deleteCurrentPhoto() {
        PhotoPageFragment f = findToolboxFragment();
        if (f == null) {
            return;
        }

        String path = f.getPath();
        if (path == null || path.length() == 0) {
            Toast.makeText(getApplicationContext(), "Load failed. please try again", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        //-- delete photo list.
        for (int i = 0; i < photos.size(); i++) {
            if (photos.get(i).first.equals(path)) {
                photos.remove(i);
                break;
            }
        }

        //-- delete the file
        FileUtil.deleteFile(path);

        File file = new File(path);
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

        photoAdapter.notifyDataSetChanged();

        if (photos.size() == 0) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
    }

    /**
     * Sends the current page to ProcessN and finishes with RESULT_CANCELED; without a page, sends the
     * whole photo through the crop save.
     */
    private void editCurrentPhoto() {
        PhotoPageFragment f = findToolboxFragment();
        if (f == null) {
            // The photo pager is never set up on this screen, so the whole photo is sent the way a
            // crop is.
            cropView.getRectCrop().set(0, 0, cropSize.x, cropSize.y);
            startCropSave();
            return;
        }
        if (f != null) {
            String path = f.getPath();
            if (path == null || path.length() == 0) {
                Toast.makeText(getApplicationContext(), "Load failed. please try again", Toast.LENGTH_SHORT).show();
            } else {
                launchShareIntent(path);
            }
        }

        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * setProgressVisible sets busy, so a second confirm tap is ignored until handleSavedPath hides
     * the overlay again.
     */
    private void startCropSave() {
        setProgressVisible(true);
        new CropSaveTask().execute(cropView.getRectCrop());
    }

    /**
     * This is the only place busy changes, so the overlay and click blocking always switch
     * together.
     */
    private void setProgressVisible(boolean bVisible) {
        busy = bVisible;
        if (bVisible) {
            findViewById(R.id.hp_lin_progress).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.hp_lin_progress).setVisibility(View.GONE);
        }
    }

    private void setCropPanelVisible(boolean bShow) {
        int visible = bShow ? View.VISIBLE : View.GONE;
        findViewById(R.id.hp_lin_crop).setVisibility(visible);
    }

    private void showViewAnimated(int lResId, boolean bRipple) {
        AnimUtil.showView(findViewById(lResId), getApplicationContext(), bRipple);
    }

    private void hideViewAnimated(int lResId, boolean bRipple) {
        AnimUtil.hideView(findViewById(lResId), getApplicationContext(), bRipple);
    }

    // Open the image in ProcessN
    private void launchShareIntent(String fromPath) {
        Intent intent = new Intent(this, ProcessN.class);
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fromPath)));
        intent.setType("image/*");
        startActivity(intent);
    }

    /**
     * Returns the first non-null fragment whose user-visible hint is true and which is a
     * PhotoPageFragment, or null when there is none.
     */
    public PhotoPageFragment findToolboxFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment f : fragments) {
            if (f == null || !f.getUserVisibleHint()) {
                continue;
            }
            if (f instanceof PhotoPageFragment) {
                return (PhotoPageFragment) f;
            }
        }

        return null;
    }

    /**
     * The task runs off the main thread because it blocks on Glide's FutureTarget.get. The result
     * path, or null on any failure, goes to handleSavedPath on the UI thread.
     */
    class CropSaveTask extends AsyncTask<RectF, Integer, String> {

        @Override
        protected String doInBackground(RectF... rectFS) {
            String savePath = null;
            RectF rect = rectFS[0];
            if (photoUri == null) {
                return null;
            }

            final int maxW = AppConfig.getMaxPreviewWidth(CropActivity.this);
            // Only widths are used, and the same factor is applied to both axes. Example: original
            // 4000x3000 with preview 1000x750 gives a ratio of 4, and view rect (100,100,600,400)
            // becomes (400,400,2400,1600), 2000 wide.
            final float ratio = originalSize.x / ((float) cropSize.x);
            rect.left = rect.left * ratio;
            rect.top = rect.top * ratio;
            rect.right = rect.right * ratio;
            rect.bottom = rect.bottom * ratio;

            //--- rect 절편을 고려하여 다시 스케일.
            float tw, th;
            // Scales the whole image so the crop's longer side becomes maxW pixels, or keeps its own
            // size when shorter (it is enlarged after the cut). Continuing with maxW 1000: tw =
            // 4000*1000/2000 = 2000, th = 1500, crop_ratio 0.5, rect (200,200,1200,800), 1000 wide.
            float crop_ratio = 1;
            if (rect.width() >= rect.height()) {
                tw = (float) originalSize.x * Math.min(maxW, rect.width()) / rect.width();
                th = tw * originalSize.y / ((float) originalSize.x);
                crop_ratio = tw / ((float) originalSize.x);
            } else {
                th = (float) originalSize.y * Math.min(maxW, rect.height()) / rect.height();
                tw = th * originalSize.x / ((float) originalSize.y);
                crop_ratio = th / ((float) originalSize.y);
            }

            rect.left = rect.left * crop_ratio;
            rect.top = rect.top * crop_ratio;
            rect.right = rect.right * crop_ratio;
            rect.bottom = rect.bottom * crop_ratio;
            // Casting to int truncates each edge toward zero before the clamps below.
            Rect r = new Rect((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);

            //--원본 이미지를 파일로 다시 로딩.
            FutureTarget<Bitmap> target = Glide.with(getBaseContext()).asBitmap()
                    .format(DecodeFormat.PREFER_ARGB_8888) //--포멧 강제.
                    .load(photoUri)
                    .submit((int) tw, (int) th);

            Bitmap bmp = null;
            Bitmap bCrop = null;
            try {
                // On either exception the stack trace is printed and bmp stays null, which leads
                // to a null return.
                bmp = target.get();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            //-- 4. 크롭.
            if (bmp == null) {
                return null;
            }

            // Clamps keep left in [0, w-2] and top in [0, h-2], right in (left, w] and bottom in
            // (top, h]. createBitmap therefore always gets an in-bounds region of at least 1x1.
            // With w 2000 and left 1999, left becomes 1998 and right 1999.
            if (r.left < 0) {
                r.left = 0;
            }
            if (r.left >= bmp.getWidth() - 1) {
                r.left = bmp.getWidth() - 2;
            }

            if (r.top < 0) {
                r.top = 0;
            }
            if (r.top >= bmp.getHeight() - 1) {
                r.top = bmp.getHeight() - 2;
            }

            if (r.right <= r.left) {
                r.right = r.left + 1;
            }
            if (r.right > bmp.getWidth()) {
                r.right = bmp.getWidth();
            }

            if (r.bottom <= r.top) {
                r.bottom = r.top + 1;
            }
            if (r.bottom > bmp.getHeight()) {
                r.bottom = bmp.getHeight();
            }

            if (!bmp.isRecycled()) {
                bCrop = Bitmap.createBitmap(bmp, r.left, r.top, r.width(), r.height());
                // A crop smaller than maxW in the original is enlarged after the cut, not decoded enlarged.
                float upscale = (float) maxW / Math.max(r.width(), r.height());
                if (upscale > 1) bCrop = Bitmap.createScaledBitmap(bCrop, Math.round(r.width() * upscale),
                        Math.round(r.height() * upscale), true);
                savePath = tempCropPath(CropActivity.this);
                AppConfig.getProcessor().saveImage(bCrop, savePath);

                // The decoded bitmap is handed back to Glide only after the save has finished
                // reading the crop.
                Glide.with(getBaseContext()).clear(target);

                bCrop.recycle();
            }

            return savePath;
        }

        @Override
        protected void onPostExecute(String path) {
            handleSavedPath(path);
            super.onPostExecute(path);
        }

        @Override
        protected void onCancelled() {
            handleSavedPath(null);
            super.onCancelled();
        }
    }

    /**
     * Re-enables paging and restores the bottom toolbar. It returns early when no pager is bound.
     */
    @Override
    public void onModeSelected(int mode) {
        if(swipeHost==null){
            return;
        }
        swipeHost.setEnableSwipe(true);
        hideViewAnimated(R.id.hp_lin_toolbox, true);
        showViewAnimated(R.id.hp_lin_toolbox_top, true);
    }

    /**
     * Unlike setProgressVisible, this changes only the overlay and leaves busy as it is.
     */
    @Override
    public void onCropModeChanged(boolean bEnable) {
        if (bEnable) {
            findViewById(R.id.hp_lin_progress).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.hp_lin_progress).setVisibility(View.GONE);
        }
    }

    /**
     * The caller receives result_type 2 and the saved file path as start_path.
     */
    @Override
    public void onImageSaved(String path) {
        Intent intent = new Intent();
        intent.putExtra("result_type", 2);
        intent.putExtra("start_path", path);
        setResult(RESULT_OK, intent);
        finish();
    }

}
