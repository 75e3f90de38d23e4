package com.evmelio.photo.surgery;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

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
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evmelio.photo.surgery.util.ViewAnimator;
import com.evmelio.photo.surgery.adapter.LegacyItemAdapter;
import com.evmelio.photo.surgery.adapter.PhotoItemAdapter;
import com.evmelio.photo.surgery.adapter.ItemData;
import com.evmelio.photo.surgery.adapter.LegacyItemData;
import com.evmelio.photo.surgery.adapter.RecyclerViewController;
import com.evmelio.photo.surgery.adapter.RecyclerItemTouchListener;
import com.evmelio.photo.surgery.asynctasks.BorderProcessTask;
import com.evmelio.photo.surgery.asynctasks.CutTask;
import com.evmelio.photo.surgery.asynctasks.BackgroundTask;
import com.evmelio.photo.surgery.asynctasks.SmartCutTask;
import com.evmelio.photo.surgery.asynctasks.ResultCallback;
import com.evmelio.photo.surgery.cutpa.CutSnapshot;
import com.evmelio.photo.surgery.cutpa.CutBackgrounds;
import com.evmelio.photo.surgery.moreapp.OnMoreAppClickListener;
import com.evmelio.photo.surgery.moreapp.PopupBannerView;
import com.evmelio.photo.surgery.surface.BackgroundDrawer;
import com.evmelio.photo.surgery.surface.BackgroundCacheHelper;
import com.evmelio.photo.surgery.surface.OpacityLayer;
import com.evmelio.photo.surgery.surface.ColorEnhanceHelper;
import com.evmelio.photo.surgery.surface.ColorEnhanceParams;
import com.evmelio.photo.surgery.surface.VignetteLayer;
import com.evmelio.photo.surgery.surface.FilterParams;
import com.evmelio.photo.surgery.surface.BitmapPair;
import com.evmelio.photo.surgery.surface.ResultSurfaceView;
import com.evmelio.photo.surgery.surface.SignedSurface;
import com.evmelio.photo.surgery.surface.SurfaceListener;
import com.evmelio.photo.surgery.surface.PointListener;
import com.evmelio.photo.surgery.surface.TouchPadView;
import com.evmelio.photo.surgery.ui.util.SurgeryGuideView;
import com.evmelio.photo.surgery.util.AdManager;
import com.evmelio.photo.surgery.util.AppConfig;
import com.evmelio.photo.surgery.util.PrefsStore;
import com.evmelio.photo.surgery.util.ConsentCallback;
import com.evmelio.photo.surgery.util.ConsentManager;
import com.evmelio.photo.surgery.util.DatabaseAdapter;
import com.evmelio.photo.surgery.util.BitmapUtil2;
import com.evmelio.photo.surgery.util.IntentUtil;
import com.evmelio.photo.surgery.util.MoreAppJsonParser;
import com.evmelio.photo.surgery.util.FileUtil;
import com.evmelio.photo.surgery.util.GuideCatalog;
import com.evmelio.photo.surgery.util.ToolboxScroller;
import com.evmelio.photo.surgery.utilglide.Size2;

import lut.LutFiller;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

public class ProcessActivity extends StoragePermissionActivity implements PointListener, SurfaceListener, View.OnClickListener {
	static {
		// A missing native library is only logged here, so the activity class still loads.
		try {
			System.loadLibrary("native-lib");
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
	}

	static final String TAG = AppConfig.buildTag(ProcessActivity.class);

	/**
	 * Holds the template list and records which source filled it: STATE_NORMAL for the built-in
	 * guides from GuideCatalog, STATE_EDIT for saved templates from the database. openPartialMode
	 * stores its type argument as the state, so type 0 and type 1 line up with these two
	 * constants.
	 */
	public static class FilterListHolder extends RecyclerViewController<LegacyItemAdapter> {
		public static final int STATE_NORMAL = 0;
		public static final int STATE_EDIT = 1;
		int state = STATE_NORMAL;

		public int getState() {
			return state;
		}

		public void setState(int mode) {
			state = mode;
		}

	}

	/**
	 * Describes one Glide reload: type decides in onImageLoadResult where the bitmap goes, and
	 * width and height are the decode size. LoadRequestTask answers with a new LoadRequest whose
	 * bitmap is filled and whose success is true only when decoding produced a bitmap.
	 */
	public static class LoadRequest {
		public static final int TYPE_BASE = 0;
		public static final int TYPE_SHARE = 1;
		public static final int TYPE_REVERT = 2;
		public static final int TYPE_GALLERY = 3;

		int type = TYPE_BASE;
		Uri uri = null;
		Bitmap bitmap = null;
		public boolean success = false;
		int width;
		int height;

		public LoadRequest(int type, Uri uri, int width, int height) {
			this.type = type;
			this.uri = uri;
			this.width = width;
			this.height = height;
		}
	}

	static final int INIT_MODE = 0;

	/**
	 * Screen modes handled by setMode and onBackAction; the mode field holds the current one.
	 */
	static final int MODE_MAIN = 0;
	static final int MODE_STRETCH = 1;
	static final int MODE_STRETCH_PROCESS = 2;
	static final int MODE_GUIDE_EDIT = 3;
	static final int MODE_FINGER_EDIT = 4;
	static final int MODE_PARTIAL = 5;
	static final int MODE_PARTIAL_PG = 6;
	static final int MODE_PARTIAL_AG = 7;
	static final int MODE_BACKGROUND = 8;
	static final int MODE_BG_BORDER = 9;
	static final int MODE_BG_PROCESS = 10;
	static final int MODE_ROTATION = 11;
	static final int MODE_SHARE = 12;
	static final int MODE_FILTER = 13;
	static final int MODE_COLOR_ENHANCE = 14;

	static final int LOAD_TYPE_BASE = 0;
	static final int LOAD_TYPE_SHARE = 1;
	static final int LOAD_TYPE_REVERT = 2;
	static final int LOAD_TYPE_GALLERY = 3;

	public static final String EXTRA_PATH = "path";

	/**
	 * Request codes told apart in onActivityResult: the share chooser opened by
	 * showShareUnlockDialog and GalleryActivity opened by openGallery.
	 */
	public static final int REQUEST_CODE_GALLERY = 12;
	public static final int REQUEST_CODE_SHARE = 10;

	/**
	 * Current screen mode, written only at the end of setMode; onBackAction reads it to choose the
	 * previous step.
	 */
	int mode = MODE_MAIN;
	FilterListHolder templateHolder = new FilterListHolder();

	/**
	 * Steps the effect-filter selection by one on a horizontal fling: negative velocityX moves to
	 * the next item, any other value to the previous one, and it stops at either end instead of
	 * wrapping. Example: with item 0 selected, a left-to-right fling gives index -1 and returns
	 * with nothing changed.
	 */
	@Override
	public void onFling(float velocityX, float velocityY) {
		if (effectFilters == null) {
			return;
		}
		if (effectFilters.getAdapter() == null) {
			return;
		}

		int index = effectFilters.getAdapter().getSelectedPosition();

		if (velocityX < 0) { // right to left
			index++;
			if (index >= effectFilters.getAdapter().getItemCount()) {
				return;
			}
		} else { // left to right
			index--;
			if (index < 0) {
				return;
			}
		}
		applyEffectFilter(index);
	}

	/**
	 * Photo to edit, read from the launch intent in onCreate; base, revert and share reloads all
	 * decode from it.
	 */
	Uri imageUri = null;

	/**
	 * Glide signature built from the time this activity object was created; every load here passes
	 * it, so the dimension probe and the later full decodes share cache keys tied to this
	 * instance.
	 */
	Key signature = new ObjectKey(
			(new SimpleDateFormat("yyyMMdd_HHmmss", Locale.KOREAN)).format(new Date()));
	/**
	 * Decode size for base, revert and share reloads; the 1024 x 1024 default holds only until
	 * loadImage replaces it with the fitted size.
	 */
	Point outputSize = new Point(1024, 1024);

	/**
	 * Permission granted after a request: the load starts from here instead of from onCreate.
	 */
	@Override
	void onPermissionGranted(int requestCode) {
		loadImage();
	}

	/**
	 * Nothing happens on denial, so the screen stays without a photo.
	 */
	@Override
	void onPermissionDenied(int requestCode) {
	}

	/**
	 * Editing surface; null until init runs, which is why many callbacks check it first.
	 */
	ResultSurfaceView surfaceView = null;

	/**
	 * Effect-filter thumbnails and the background list used in MODE_BG_PROCESS; each adapter and
	 * recycler is created lazily on first use.
	 */
	RecyclerViewController<PhotoItemAdapter> effectFilters = new RecyclerViewController<>();
	RecyclerViewController<LegacyItemAdapter> backgroundFilters = new RecyclerViewController<>();

	/**
	 * Created in initHandler; task callbacks send message 0 to it to redraw the surface.
	 */
	Handler handler = null;

	/**
	 * Seek bars found in initSeekBars and initBgListeners; most hand their progress straight to
	 * surfaceView.adjustDrawer.
	 */
	SeekBar seekBarOpacity = null;
	SeekBar seekBarStrength = null;
	SeekBar seekBarFingerEdit = null;
	SeekBar seekBarColorEnhance = null;
	SeekBar seekBarBgs = null;
	SeekBar seekBarFilter = null;

	/**
	 * True while a task or the progress overlay is active; clicks, list taps and seek-bar
	 * callbacks return early while it is set.
	 */
	boolean isBusy = false;

	/**
	 * Unlike showProgress, leaves the progress overlay hidden; applyEffectFilter uses it so input
	 * is blocked while the filter preview stays in view.
	 */
	private void setBusy(boolean busy) {
		isBusy = busy;
	}

	/**
	 * Drag pad whose offsets arrive in onPoint; shown and placed by onStateChanged.
	 */
	TouchPadView touchPad = null;
	/**
	 * Whether the photo differs from the loaded original; drives the revert button and the leave
	 * confirmation in onBackAction.
	 */
	boolean isModified = false;
	/**
	 * Popup banner helper created in initMoreApp; setPopupBannerVisible, reached from every
	 * setMode, depends on it.
	 */
	PopupBannerView moreAppManager = null;

	/**
	 * Looks up the views and wires every listener, then runs the setup calls in a needed order:
	 * updateStretchIcons runs before initTemplateList, so on the first call the template adapter
	 * is still null and only the width icon is set, and cleanupTempFiles runs after
	 * initEffectFilterList because it needs the filter items to build the preview paths.
	 */
	private void init() {
		surfaceView = (ResultSurfaceView) findViewById(R.id.process_surface);
		surfaceView.setCallbackRS(this);

		touchPad = (TouchPadView) findViewById(R.id.process_touchpad);
		touchPad.setCallbackOnDrag(this);
		touchPad.setTouchPadMode(1);

		findViewById(R.id.process_iv_top_revert).setOnClickListener(this);
		findViewById(R.id.process_iv_top_share).setOnClickListener(this);
		findViewById(R.id.process_iv_top_back).setOnClickListener(this);
		findViewById(R.id.process_linbtn_base_body).setOnClickListener(this);
		findViewById(R.id.process_linbtn_base_partial).setOnClickListener(this);
		findViewById(R.id.process_linbtn_base_rotate).setOnClickListener(this);
		findViewById(R.id.process_linbtn_base_finger).setOnClickListener(this);
		findViewById(R.id.process_linbtn_base_background).setOnClickListener(this);
		findViewById(R.id.process_linbtn_base_filter).setOnClickListener(this);
		findViewById(R.id.process_linbtn_base_coloren).setOnClickListener(this);
		findViewById(R.id.process_linbtn_base_save_share).setOnClickListener(this);
		findViewById(R.id.process_linbtn_filter_cancel).setOnClickListener(this);
		findViewById(R.id.process_linbtn_filter_vignette).setOnClickListener(this);
		findViewById(R.id.process_linbtn_filter_ok).setOnClickListener(this);
		findViewById(R.id.process_linbtn_coloren_cancel).setOnClickListener(this);
		findViewById(R.id.process_linbtn_coloren_warm).setOnClickListener(this);
		findViewById(R.id.process_linbtn_coloren_cool).setOnClickListener(this);
		findViewById(R.id.process_linbtn_coloren_sm_peanut).setOnClickListener(this);
		findViewById(R.id.process_linbtn_coloren_sm_lomo).setOnClickListener(this);
		findViewById(R.id.process_linbtn_coloren_sm_vintage).setOnClickListener(this);
		findViewById(R.id.process_linbtn_coloren_sm_bright).setOnClickListener(this);
		findViewById(R.id.process_linbtn_coloren_sm_candypop).setOnClickListener(this);
		findViewById(R.id.process_linbtn_coloren_darken).setOnClickListener(this);
		findViewById(R.id.process_linbtn_coloren_c_clahe).setOnClickListener(this);
		findViewById(R.id.process_linbtn_coloren_c_scurve).setOnClickListener(this);
		findViewById(R.id.process_linbtn_coloren_ok).setOnClickListener(this);
		findViewById(R.id.process_linbtn_str_cancel).setOnClickListener(this);
		findViewById(R.id.process_linbtn_str_height).setOnClickListener(this);
		findViewById(R.id.process_linbtn_str_width).setOnClickListener(this);
		findViewById(R.id.process_linbtn_str_next).setOnClickListener(this);
		findViewById(R.id.process_linbtn_strproc_cancel).setOnClickListener(this);
		findViewById(R.id.process_linbtn_strproc_ok).setOnClickListener(this);
		findViewById(R.id.process_linbtn_partial_cancel).setOnClickListener(this);
		findViewById(R.id.process_linbtn_partial_basic).setOnClickListener(this);
		findViewById(R.id.process_linbtn_partial_mysave).setOnClickListener(this);
		findViewById(R.id.process_linbtn_partial_new_template).setOnClickListener(this);
		findViewById(R.id.process_linbtn_ppg_cancel).setOnClickListener(this);
		findViewById(R.id.process_linbtn_ppg_next).setOnClickListener(this);
		findViewById(R.id.process_linbtn_pag_back).setOnClickListener(this);
		findViewById(R.id.process_linbtn_pag_ok).setOnClickListener(this);
		findViewById(R.id.process_linbtn_gpa_cancel).setOnClickListener(this);
		findViewById(R.id.process_linbtn_gpa_add).setOnClickListener(this);
		findViewById(R.id.process_linbtn_gpa_add_line).setOnClickListener(this);
		findViewById(R.id.process_linbtn_gpa_add_straight).setOnClickListener(this);
		findViewById(R.id.process_linbtn_gpa_edit).setOnClickListener(this);
		findViewById(R.id.process_linbtn_gpa_mirror).setOnClickListener(this);
		findViewById(R.id.process_linbtn_gpa_next).setOnClickListener(this);
		findViewById(R.id.process_linbtn_gpaw_back).setOnClickListener(this);
		findViewById(R.id.process_linbtn_gpaw_draw_type).setOnClickListener(this);
		findViewById(R.id.process_linbtn_gpaw_ok).setOnClickListener(this);
		
		// Background-cut, border and background-process buttons get the separate listener from
		// createToolClickListener.
		initBgListeners();
		
		findViewById(R.id.process_linbtn_rot_cancel).setOnClickListener(this);
		findViewById(R.id.process_linbtn_rot_anti_clock).setOnClickListener(this);
		findViewById(R.id.process_linbtn_rot_flip).setOnClickListener(this);
		findViewById(R.id.process_linbtn_rot_clock).setOnClickListener(this);
		findViewById(R.id.process_linbtn_rot_ok).setOnClickListener(this);
		findViewById(R.id.process_linbtn_fe_cancel).setOnClickListener(this);
		findViewById(R.id.process_linbtn_fe_move_circle).setOnClickListener(this);
		findViewById(R.id.process_linbtn_fe_move_circle_fix).setOnClickListener(this);
		findViewById(R.id.process_linbtn_fe_zoom_circle).setOnClickListener(this);
		findViewById(R.id.process_linbtn_fe_zoom_circle_fix).setOnClickListener(this);
		findViewById(R.id.process_linbtn_fe_ok).setOnClickListener(this);

		findViewById(R.id.process_linbtn_feu_move).setOnClickListener(this);
		findViewById(R.id.process_linbtn_feu_undo).setOnClickListener(this);
		// The before/after buttons use touch listeners instead of clicks so the original shows
		// only while pressed; every one of them goes through onAbTouch.
		findViewById(R.id.process_linbtn_feu_ab).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return onAbTouch(event);
			}
		});

		findViewById(R.id.process_linbtn_gpaw_ab).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return onAbTouch(event);
			}
		});
		findViewById(R.id.process_linbtn_ceu_ab).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return onAbTouch(event);
			}
		});
		findViewById(R.id.process_linbtn_share_cancel).setOnClickListener(this);
		findViewById(R.id.process_linbtn_share_save).setOnClickListener(this);
		findViewById(R.id.process_linbtn_share_compare).setOnClickListener(this);
		findViewById(R.id.process_linbtn_share_share).setOnClickListener(this);

		toolboxScroller = new ToolboxScroller(this,
				(HorizontalScrollView) findViewById(R.id.process_hsv_main_toolbox),
				R.id.process_iv_mscroll_arrow_left, R.id.process_iv_mscroll_arrow_right);

		findViewById(R.id.process_iv_trash).setOnClickListener(this);

		initSeekBars();

		// Reads the unlock flags and useSmartCut before updateStretchIcons and the lists use them.
		loadPrefs();

		initSharePlaceholder();

		updateStretchIcons();

		initTemplateList();
		initEffectFilterList();

		cleanupTempFiles();
	}

	/**
	 * Deletes every cached filter preview (the file written in the preview folder and the
	 * adapter's resolved copy), the skin-mask file and the background cache files; with no filter
	 * adapter only the last two go. Called from init and after a rotation is committed, so
	 * applyFilterPreview later finds the previews missing and rebuilds them from the new base.
	 */
	private void cleanupTempFiles() {
		if (effectFilters.getAdapter() != null) {
			for (int i = 0; i < effectFilters.getAdapter().getItemCount(); i++) {
				ItemData item = effectFilters.getAdapter().getItem(i);
				// previewDirPath has no trailing separator, so item id 3 gives the path
				// <cache>/preview3.jpg.
				String filePath = previewDirPath() + String.valueOf(item.itemId)
						+ ".jpg";

				// preview
				FileUtil.deleteFile(filePath);

				// preview apply next filter
				FileUtil.deleteFile(effectFilters.getAdapter().resolvePath(filePath));
			}
		}

		// temp skin preview
		FileUtil.deleteFile(tempSkinPath());

		deleteBgCacheFiles();
	}

	ToolboxScroller toolboxScroller = null;

	/**
	 * The three visibility helpers differ only in the ViewAnimator animation; hidden views end up
	 * GONE, so they take no layout space.
	 */
	private void setToolboxVisible(int toolboxId, boolean visible) {
		ViewAnimator.INSTANCE.slideUp(findViewById(toolboxId), getApplicationContext(), visible, View.GONE);
	}

	private void fadeView(int resId, boolean show) {
		ViewAnimator.INSTANCE.fade(findViewById(resId), getApplicationContext(), show, View.GONE);
	}

	private void setViewVisibilityPopup(int resId, boolean show) {
		ViewAnimator.INSTANCE.slideDown(findViewById(resId), getApplicationContext(), show, View.GONE);
	}

	/**
	 * Sets the bar's progress and the overlay alpha before fading the bar in, so the overlay
	 * matches the shown value. Before init the bar is null and nothing happens.
	 */
	private void showSeekBar(boolean show, int initValue) {
		if (seekBarOpacity == null) {
			return;
		}

		if (show) {
			seekBarOpacity.setProgress(initValue);
			surfaceView.setOverlayAlpha(initValue);

			findViewById(R.id.process_lin_seekbar).setVisibility(View.VISIBLE);
			fadeView(R.id.process_lin_seekbar, true);

		} else {
			fadeView(R.id.process_lin_seekbar, false);
		}
	}
	
	/**
	 * Any show through this path starts the bar at 100.
	 */
	private void setSeekbarVisible(boolean show) {
		showSeekBar(show, 100);
	}

	/**
	 * Runs init, the handler and the banner setup, then starts the two-step load unless the
	 * surface already has a base bitmap, which stops a second call from reloading. Step one asks
	 * Glide only for the image's dimensions as Size2; step two, in LoadRequestTask, decodes at the
	 * size fitted from them.
	 */
	private void loadImage() {

		init();

		initHandler();

		initMoreApp();

		if (surfaceView == null) {
			return;
		}

		if (surfaceView.hasBaseBitmap()) {
			return;
		}

		showProgress(true);

		// Skips the memory cache but keeps the source data in the disk cache, so the full decode
		// that follows can reuse the fetched data.
		RequestOptions op = RequestOptions.skipMemoryCacheOf(true)
				.diskCacheStrategy(DiskCacheStrategy.DATA);

		RequestBuilder<Size2> request = Glide.with(getBaseContext()).as(Size2.class)
				.apply(op).signature(signature);

		request.load(imageUri).into(new CustomTarget<Size2>() {
			@Override
			public void onLoadFailed(@Nullable Drawable errorDrawable) {
				// A failed dimension probe ends the screen with RESULT_CANCELED.
				showErrorAndFinish("Image load failed! Please try again.");
				super.onLoadFailed(errorDrawable);
			}

			@Override
			public void onLoadCleared(@Nullable Drawable placeholder) {
			}

			@Override
			public void onResourceReady(@NonNull Size2 resource, @Nullable Transition<? super Size2> transition) {
				// The fitted size is kept in outputSize so later revert and share reloads decode
				// at the same size.
				int reqSize = AppConfig
						.getMaxPreviewWidth(ProcessActivity.this);
				outputSize = BitmapUtil2.fitSize(
						resource.width, resource.height, reqSize);

				LoadRequest lrq = new LoadRequest(LoadRequest.TYPE_BASE, imageUri, outputSize.x, outputSize.y);
				new LoadRequestTask().execute(lrq);
			}

		});
	}

	/**
	 * Reports RESULT_CANCELED to the caller before closing.
	 */
	private void showErrorAndFinish(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Decodes a file path at the maximum preview width and passes the bitmap, or null for an empty
	 * path or a cancelled task, to onImageLoaded.
	 */
	class ImageDecodeTask extends AsyncTask<String, Integer, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... filePath) {
			String path = filePath[0];
			if (path == null || path.length() == 0) {
				return null;
			}

			int reqSize = AppConfig
					.getMaxPreviewWidth(ProcessActivity.this);
			Bitmap bitmap = BitmapUtil2.loadBitmap(
					ProcessActivity.this, path, reqSize, Bitmap.Config.ARGB_8888);
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			onImageLoaded(result);
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			onImageLoaded(null);
			super.onCancelled();
		}
	}

	/**
	 * Decodes the request's URI on the worker thread by blocking on Glide's FutureTarget. The
	 * decoded bitmap is copied into a mutable ARGB_8888 bitmap before the target is cleared,
	 * because clearing hands Glide's own bitmap back to it; the copy is what the surface edits.
	 */
	class LoadRequestTask extends AsyncTask<LoadRequest, Integer, LoadRequest> {

		@Override
		protected LoadRequest doInBackground(LoadRequest... r) {
			LoadRequest lrq = r[0];

			LoadRequest rResult = new LoadRequest(lrq.type, lrq.uri, lrq.width, lrq.height);

			// Uses the same signature as loadImage's probe, so the disk-cached source data can be
			// reused.
			FutureTarget<Bitmap> target = Glide.with(getBaseContext()).asBitmap()
					.format(DecodeFormat.PREFER_ARGB_8888).load(lrq.uri).signature(signature)
					.submit(lrq.width, lrq.height);

			try {
				Bitmap bitmap = target.get().copy(Bitmap.Config.ARGB_8888, true);
				rResult.bitmap = bitmap;
			} catch (ExecutionException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Either exception leaves bitmap null, so success stays false and onImageLoadResult
			// ends the screen.
			if (rResult.bitmap != null) {
				rResult.success = true;
			}

			if (rResult.success == true) {
				// Only the first load is saved to tempBasePath; revert, share and gallery loads
				// are not.
				if (lrq.type == LoadRequest.TYPE_BASE) {
					AppConfig.getProcessor()
							.saveImage(rResult.bitmap, tempBasePath());
				}
				// Clearing releases Glide's bitmap, which is safe here only because the copy has
				// already been taken.
				Glide.with(getBaseContext()).clear(target);
			}

			return rResult;
		}

		@Override
		protected void onPostExecute(LoadRequest result) {
			onImageLoadResult(result);
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			onImageLoadResult(null);
			super.onCancelled();
		}
	}

	/**
	 * Routes a finished reload by type: base and revert replace the surface's base bitmap, share
	 * composes the signed comparison, and gallery sets the background drawer's preview. A failed
	 * load of any type ends the screen, not only the first load.
	 */
	protected void onImageLoadResult(LoadRequest result) {
		showProgress(false);

		if (result.success == true) {

			if (result.type == LoadRequest.TYPE_BASE || result.type == LoadRequest.TYPE_REVERT) {
				surfaceView.setBaseBitmap(result.bitmap);
				// If the preview mode is already current, it is switched to MODE_NONE2 first, so the
				// following switch back is a real mode change and picks up the new base bitmap.
				if (surfaceView.isMode(ResultSurfaceView.MODE_PREVIEW)) {
					surfaceView.setCurrentDrawMode(ResultSurfaceView.MODE_NONE2);
				}

				surfaceView.setCurrentDrawMode(ResultSurfaceView.MODE_PREVIEW);
			} else if (result.type == LoadRequest.TYPE_SHARE) {
				// If the surface has no share drawer the loaded bitmap is not used.
				SignedSurface drawer = this.surfaceView.getShareDrawer();
				if (drawer != null) {
					drawer.composeWithSign(getBaseContext(), result.bitmap);
					surfaceView.invalidate();
				}
			} else if (result.type == LoadRequest.TYPE_GALLERY) {
				// Gallery images apply only while a BackgroundDrawer is current; view mode 0 just
				// redraws, any other mode reruns background processing on the new picture.
				if (surfaceView.getCurrentDrawer() instanceof BackgroundDrawer) {
					BackgroundDrawer drawer = (BackgroundDrawer) surfaceView.getCurrentDrawer();
					drawer.setPreviewBitmap(result.bitmap);

					if (drawer.getViewMode() != 0) {
						runBgProcessTask();
					} else {
						surfaceView.invalidate();
					}
				}
			}

		} else {
			showErrorAndFinish("Image load failed. Please try again.");
		}
	}

	/**
	 * Unlike onImageLoadResult, a null bitmap here only shows a toast and the screen stays open.
	 */
	protected void onImageLoaded(Bitmap bitmap) {
		showProgress(false);
		if (bitmap == null) {
			Toast.makeText(getApplicationContext(), "Load failed. Please select another image",
					Toast.LENGTH_SHORT).show();
			return;
		} else {
			if (surfaceView == null) {
				return;
			}

			if (surfaceView.getCurrentDrawer() instanceof BackgroundDrawer) {
				BackgroundDrawer drawer = (BackgroundDrawer) surfaceView.getCurrentDrawer();
				drawer.setPreviewBitmap(bitmap);

				if (drawer.getViewMode() != 0) {
					runBgProcessTask();
				} else {
					surfaceView.invalidate();
				}
			}
		}
	}

	private void resetBgDrawer() {
		surfaceView.clearPartialImage();
	}

	/**
	 * Message 0 triggers a redraw; every message is consumed, and nothing is drawn once the
	 * surface is null.
	 */
	private void initHandler() {
		handler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				if (surfaceView == null) {
					return true;
				}

				if (msg.what == 0) {
					surfaceView.invalidate();
				}

				return true;
			}
		});
	}

	/**
	 * Finds each seek bar, sets its default and attaches a listener. Every listener ignores
	 * changes while isBusy, including programmatic setProgress calls made while busy:
	 * applyEffectFilter sets busy before resetting the filter bar to 80, so that reset does not
	 * reach the drawer.
	 */
	private void initSeekBars() {
		seekBarOpacity = (SeekBar) findViewById(R.id.process_seekbar);
		seekBarOpacity.setProgress(100);
		seekBarOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (isBusy) {
					return;
				}
				if (surfaceView != null) {
					surfaceView.adjustDrawer(progress);
				}
			}
		});

		// The main before/after button shares onAbTouch with the mode-specific ones wired in init.
		findViewById(R.id.process_iv_ab).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return onAbTouch(event);
			}
		});

		seekBarFingerEdit = (SeekBar) findViewById(R.id.process_seekbar_feu);
		seekBarFingerEdit.setProgress(50);
		// The surface's drawer is enabled only between the start and the end of a drag on this
		// bar.
		seekBarFingerEdit.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (isBusy) {
					return;
				}
				if (surfaceView != null) {
					surfaceView.setDrawerEnabled(false);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if (isBusy) {
					return;
				}
				if (surfaceView != null) {
					surfaceView.setDrawerEnabled(true);
				}
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (isBusy) {
					return;
				}

				if (surfaceView != null) {
					surfaceView.adjustDrawer(progress);
				}
			}
		});

		seekBarColorEnhance = (SeekBar) findViewById(R.id.process_seekbar_ceu);
		seekBarColorEnhance.setProgress(50);
		seekBarColorEnhance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (isBusy) {
					return;
				}

				if (surfaceView != null) {
					surfaceView.adjustDrawer(progress);
				}
			}
		});

		// Strength runs 0 to 100 with 50 as the neutral middle; MODE_STRETCH_PROCESS resets it to
		// 50.
		seekBarStrength = (SeekBar) findViewById(R.id.process_seekbar_str);
		seekBarStrength.setProgress(50);
		seekBarStrength.setMax(100);
		seekBarStrength.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (isBusy) {
					return;
				}

				// The value label is shown while dragging and hidden on release.
				findViewById(R.id.process_lin_str_pt).setVisibility(View.GONE);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if (isBusy) {
					return;
				}

				findViewById(R.id.process_lin_str_pt).setVisibility(View.VISIBLE);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int p, boolean arg2) {
				if (isBusy) {
					return;
				}

				if (surfaceView != null) {
					surfaceView.setStretchLevel(p);
				}

				findViewById(R.id.process_lin_str_pt).setVisibility(View.VISIBLE);

				// shown relative to the middle position
				int value = p - 50;
				// Example: progress 73 shows +23, 50 shows +0 and 20 shows -30; only values of
				// zero or more get a plus sign.
				String buttonTitle = (value >= 0 ? "" + "+" : "");
				buttonTitle += String.valueOf(value);
				((TextView) findViewById(R.id.process_tv_str_pt)).setText(buttonTitle);

			}
		});

		// Filter strength defaults to 80, the value that applyEffectFilter and MODE_FILTER reset
		// it to.
		seekBarFilter = (SeekBar) findViewById(R.id.process_seekbar_filter);
		seekBarFilter.setProgress(80);
		seekBarFilter.setMax(100);

		seekBarFilter.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (isBusy) {
					return;
				}
				if (surfaceView != null) {
					surfaceView.adjustDrawer(progress);
				}
			}
		});
	}
	
	/**
	 * Writes the current guide edit to a new timestamped file ending in .template; the surface
	 * does the writing.
	 */
	private void saveTemplate() {
		String filePath = FileUtil.INSTANCE.newTimestampedCropPath(this) + ".template";
		
		surfaceView.saveTemplate(filePath, getApplicationContext());
	}
	/**
	 * Built-in guide list, created on first use in initTemplateList.
	 */
	GuideCatalog templateList = null;

	/**
	 * Creates the template adapter and recycler once; repeated init calls leave them alone because
	 * each part is behind a null check.
	 */
	private void initTemplateList() {
		if (templateList == null) {
			templateList = new GuideCatalog();
		}

		if (templateHolder.getAdapter() == null) {
			ArrayList<LegacyItemData> list = new ArrayList<>();
			templateHolder.setAdapter(new LegacyItemAdapter(this, R.layout.list_item_filter,
					R.id.listfilter_iv, R.id.listfilter_tv, list, 90));
		}

		if (templateHolder.recyclerView == null) {
			templateHolder.recyclerView = (RecyclerView) findViewById(
					R.id.process_recyc_partial_template);
			templateHolder.recyclerView.setAdapter(templateHolder.getAdapter());

			templateHolder.setupLayoutManager(getWindowManager(), this);

			final RecyclerView imageListView = templateHolder.recyclerView;

			imageListView.addOnItemTouchListener(new RecyclerItemTouchListener(this,
					imageListView, new RecyclerItemTouchListener.OnItemClickListener() {

						@Override
						public void onItemClick(View view, int position) {
							if (isBusy) {
								return;
							}

							LegacyItemData item = null;

							// Saved templates in STATE_EDIT load directly; built-in ones may be
							// locked, and a locked thumbnail opens the share-to-unlock dialog
							// (type 2 or 3) instead of loading.
							if (templateHolder.getState() == FilterListHolder.STATE_EDIT) {
								item = templateHolder.getAdapter().getItem(position);
							} else {
								item = templateHolder.getAdapter().getItem(position);
								if (item == null) {
									return;
								}

								switch (item.imageResId) {
								case R.drawable.thumb_long_legs_locked:
									showShareUnlockDialog(2);
									return;
								case R.drawable.thumb_inv_triangle_locked:
									showShareUnlockDialog(3);
									return;
								}
							}

							if (item == null) {
								return;
							}
							// itemId is the value given when the item was added: a guide index in
							// STATE_NORMAL, a database id in STATE_EDIT; loadTemplateItem branches
							// on the same state.
							loadTemplateItem(item.itemId);
						}

						@Override
						public void onItemLongClick(View view, int position) {
							// Long press works only on saved templates and offers deletion.
							if (templateHolder.getState() == FilterListHolder.STATE_EDIT) {
								showHistoryDialog(position);
							}
						}
					}));
		}
	}

	/**
	 * Shows the template list and fills it from the built-in guides (type 0) or the saved history
	 * (type 1), clears finger mesh edits on the surface, and stores type as the list state so
	 * later taps and loadTemplateItem know where the items came from. Other type values leave the
	 * list contents as they were.
	 */
	private void openPartialMode(int type) {

		setViewVisibilityAnim(R.id.process_lin_partial_filterbox, true);
		setToolboxVisible(R.id.process_lin_partial_toolbox, true);

		switch (type) {
		case 0:
			loadBgTemplateList();
			break;
		case 1:
			loadHistoryList();
			break;
		}
		templateHolder.getAdapter().notifyDataSetChanged();
		surfaceView.clearMeshEdits();
		templateHolder.setState(type);
	}

	/**
	 * Unlock flags go into AppConfig's static fields, shared by the whole process; useSmartCut is
	 * kept on this activity.
	 */
	private void loadPrefs() {
		PrefsStore prefs = new PrefsStore(getApplicationContext());
		AppConfig.unlockedWidth = prefs.getBoolean("s_width");
		AppConfig.unlockedLongLegs = prefs.getBoolean("s_longlegs");
		AppConfig.unlockedInvTriangle = prefs.getBoolean("s_invtriangle");
		
		useSmartCut = prefs.getBoolean("bg_use_smartcut");
	}

	/**
	 * Builds the filter thumbnails from the current preview base when they are missing. Only the
	 * first item's resolved file is checked, so the previews are treated as one set;
	 * cleanupTempFiles deletes them all together.
	 */
	private void applyFilterPreview() {
		if (surfaceView == null) {
			return;
		}

		if (effectFilters.getAdapter() == null || effectFilters.getAdapter().getItemCount() == 0) {
			return;
		}

		ItemData item = effectFilters.getAdapter().getItem(0);

		String filePath = previewDirPath() + String.valueOf(item.itemId) + ".jpg";

		if (!FileUtil.fileExists(effectFilters.getAdapter().resolvePath(filePath))) {
			showProgress(true);
			new FilterPreviewTask().execute(surfaceView.getBitmapPreviewBase());
		}
	}

	/**
	 * Writes one preview image per filter item into the preview folder and returns 1, or 0 when
	 * there is no bitmap or no items. The input bitmap is recycled at the end, so the caller must
	 * not use it afterwards.
	 */
	class FilterPreviewTask extends AsyncTask<Bitmap, Integer, Integer> {

		@Override
		protected Integer doInBackground(Bitmap... bitmap) {
			if (surfaceView == null) {
				return 0;
			}

			if (bitmap[0] == null || effectFilters.getAdapter() == null
					|| effectFilters.getAdapter().getItemCount() == 0) {
				return 0;
			}

			for (int i = 0; i < effectFilters.getAdapter().getItemCount(); i++) {
				ItemData item = effectFilters.getAdapter().getItem(i);

				// Item id 1 is the original: it was added with no curve tables, so its preview
				// is the photo itself.
				AppConfig.getProcessor().makeEffectFilterPreview(bitmap[0],
						previewDirPath(), item.itemId,
						item.valueTable, item.redTable, item.greenTable,
						item.blueTable);
			}
			bitmap[0].recycle();
			bitmap[0] = null;
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			onFilterPreviewDone(result);
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			onFilterPreviewDone(0);
			super.onCancelled();
		}

	}

	/**
	 * Switches every item from its resource thumbnail to the generated file and copies each file
	 * to the adapter's resolved path, the one applyFilterPreview checks. A result of 0 leaves the
	 * list untouched; a failed copy is only logged.
	 */
	private void onFilterPreviewDone(int result) {
		showProgress(false);
		if (effectFilters.getAdapter() == null || effectFilters.getAdapter().getItemCount() == 0) {
			return;
		}

		if (result <= 0) {
			return;
		}

		for (int i = 0; i < effectFilters.getAdapter().getItemCount(); i++) {
			ItemData item = effectFilters.getAdapter().getItem(i);
			String filePath = previewDirPath() + String.valueOf(item.itemId) + ".jpg";
			item.imageResId = 0;
			item.imagePath = filePath;
			try {
				FileUtil.INSTANCE.copyFile(new File(filePath), new File(effectFilters.getAdapter().resolvePath(filePath)));
			} catch (java.io.IOException e) {
				e.printStackTrace();
			}
		}
		effectFilters.getAdapter().notifyDataSetChanged();
	}

	/**
	 * Builds the effect-filter adapter and its items once, then binds the recycler; a tap applies
	 * the filter at that position.
	 */
	private void initEffectFilterList() {
		if (effectFilters.getAdapter() == null) {
			ArrayList<ItemData> list = new ArrayList<>();
			effectFilters.setAdapter(new PhotoItemAdapter(this, R.layout.list_item_effect_filter,
					R.id.effect_listfilter_iv, R.id.effect_listfilter_tv, list, AppConfig.thumbSize));

			initEffectFilterItems();
		}

		if (effectFilters.recyclerView == null) {
			effectFilters.recyclerView = (RecyclerView) findViewById(
					R.id.process_recyc_effect_filter);
			effectFilters.recyclerView.setAdapter(effectFilters.getAdapter());

			effectFilters.setupLayoutManager(getWindowManager(), this);

			final RecyclerView imageListView = effectFilters.recyclerView;

			imageListView.addOnItemTouchListener(new RecyclerItemTouchListener(this, imageListView,
					new RecyclerItemTouchListener.OnItemClickListener() {

						@Override
						public void onItemClick(View view, int position) {
							applyEffectFilter(position);
						}

						@Override
						public void onItemLongClick(View view, int position) {

						}
					}));

		}
	}

	/**
	 * Rebuilds the filter list: Original first with no tables, then one item per LutFiller preset
	 * with its value, red, green and blue tables. This order is the order onFling steps through
	 * and the positions the list reports.
	 */
	private void initEffectFilterItems() {
		PhotoItemAdapter adapter = effectFilters.getAdapter();
		if (adapter == null) {
			return;
		}

		adapter.clearItems();
		adapter.addItem(0, "", "Original", null, null, null, null);
		adapter.addItem(0, "", "Peach", LutFiller.Peach.INSTANCE.valueTable(), LutFiller.Peach.INSTANCE.redTable(), LutFiller.Peach.INSTANCE.greenTable(), LutFiller.Peach.INSTANCE.blueTable());
		adapter.addItem(0, "", "Peanuts", LutFiller.Peanuts.INSTANCE.valueTable(), LutFiller.Peanuts.INSTANCE.redTable(), LutFiller.Peanuts.INSTANCE.greenTable(), LutFiller.Peanuts.INSTANCE.blueTable());
		adapter.addItem(0, "", "Lemon", LutFiller.Lemon.INSTANCE.valueTable(), LutFiller.Lemon.INSTANCE.redTable(), LutFiller.Lemon.INSTANCE.greenTable(), LutFiller.Lemon.INSTANCE.blueTable());
		adapter.addItem(0, "", "Carolina", LutFiller.Carolina.INSTANCE.valueTable(), LutFiller.Carolina.INSTANCE.redTable(), LutFiller.Carolina.INSTANCE.greenTable(), LutFiller.Carolina.INSTANCE.blueTable());
		adapter.addItem(0, "", "Aqua", LutFiller.Aqua.INSTANCE.valueTable(), LutFiller.Aqua.INSTANCE.redTable(), LutFiller.Aqua.INSTANCE.greenTable(), LutFiller.Aqua.INSTANCE.blueTable());
		adapter.addItem(0, "", "ColdCity", LutFiller.ColdCity.INSTANCE.valueTable(), LutFiller.ColdCity.INSTANCE.redTable(), LutFiller.ColdCity.INSTANCE.greenTable(), LutFiller.ColdCity.INSTANCE.blueTable());
		adapter.addItem(0, "", "Chili", LutFiller.Chili.INSTANCE.valueTable(), LutFiller.Chili.INSTANCE.redTable(), LutFiller.Chili.INSTANCE.greenTable(), LutFiller.Chili.INSTANCE.blueTable());
		adapter.addItem(0, "", "Sunset", LutFiller.Sunset.INSTANCE.valueTable(), LutFiller.Sunset.INSTANCE.redTable(), LutFiller.Sunset.INSTANCE.greenTable(), LutFiller.Sunset.INSTANCE.blueTable());
		adapter.addItem(0, "", "Columbine", LutFiller.Columbine.INSTANCE.valueTable(), LutFiller.Columbine.INSTANCE.redTable(), LutFiller.Columbine.INSTANCE.greenTable(), LutFiller.Columbine.INSTANCE.blueTable());
		adapter.addItem(0, "", "Rose", LutFiller.Rose.INSTANCE.valueTable(), LutFiller.Rose.INSTANCE.redTable(), LutFiller.Rose.INSTANCE.greenTable(), LutFiller.Rose.INSTANCE.blueTable());
		adapter.addItem(0, "", "Sand", LutFiller.Sand.INSTANCE.valueTable(), LutFiller.Sand.INSTANCE.redTable(), LutFiller.Sand.INSTANCE.greenTable(), LutFiller.Sand.INSTANCE.blueTable());
		adapter.addItem(0, "", "ButterCream", LutFiller.ButterCream.INSTANCE.valueTable(), LutFiller.ButterCream.INSTANCE.redTable(), LutFiller.ButterCream.INSTANCE.greenTable(), LutFiller.ButterCream.INSTANCE.blueTable());
		adapter.addItem(0, "", "Carnation", LutFiller.Carnation.INSTANCE.valueTable(), LutFiller.Carnation.INSTANCE.redTable(), LutFiller.Carnation.INSTANCE.greenTable(), LutFiller.Carnation.INSTANCE.blueTable());
		adapter.addItem(0, "", "Vintage_O", LutFiller.VintageO.INSTANCE.valueTable(), LutFiller.VintageO.INSTANCE.redTable(), LutFiller.VintageO.INSTANCE.greenTable(), LutFiller.VintageO.INSTANCE.blueTable());
		adapter.addItem(0, "", "Ruby", LutFiller.Ruby.INSTANCE.valueTable(), LutFiller.Ruby.INSTANCE.redTable(), LutFiller.Ruby.INSTANCE.greenTable(), LutFiller.Ruby.INSTANCE.blueTable());
		adapter.addItem(0, "", "Skyblue", LutFiller.Skyblue.INSTANCE.valueTable(), LutFiller.Skyblue.INSTANCE.redTable(), LutFiller.Skyblue.INSTANCE.greenTable(), LutFiller.Skyblue.INSTANCE.blueTable());
		adapter.addItem(0, "", "Forest", LutFiller.Forest.INSTANCE.valueTable(), LutFiller.Forest.INSTANCE.redTable(), LutFiller.Forest.INSTANCE.greenTable(), LutFiller.Forest.INSTANCE.blueTable());
		adapter.addItem(0, "", "Evening", LutFiller.Evening.INSTANCE.valueTable(), LutFiller.Evening.INSTANCE.redTable(), LutFiller.Evening.INSTANCE.greenTable(), LutFiller.Evening.INSTANCE.blueTable());
		adapter.addItem(0, "", "Lilac", LutFiller.Lilac.INSTANCE.valueTable(), LutFiller.Lilac.INSTANCE.redTable(), LutFiller.Lilac.INSTANCE.greenTable(), LutFiller.Lilac.INSTANCE.blueTable());
		adapter.addItem(0, "", "BB", LutFiller.BB.INSTANCE.valueTable(), LutFiller.BB.INSTANCE.redTable(), LutFiller.BB.INSTANCE.greenTable(), LutFiller.BB.INSTANCE.blueTable());
		adapter.addItem(0, "", "Pure", LutFiller.Pure.INSTANCE.valueTable(), LutFiller.Pure.INSTANCE.redTable(), LutFiller.Pure.INSTANCE.greenTable(), LutFiller.Pure.INSTANCE.blueTable());
		adapter.addItem(0, "", "Beige", LutFiller.Beige.INSTANCE.valueTable(), LutFiller.Beige.INSTANCE.redTable(), LutFiller.Beige.INSTANCE.greenTable(), LutFiller.Beige.INSTANCE.blueTable());
		adapter.addItem(0, "", "Raspberry", LutFiller.Raspberry.INSTANCE.valueTable(), LutFiller.Raspberry.INSTANCE.redTable(), LutFiller.Raspberry.INSTANCE.greenTable(), LutFiller.Raspberry.INSTANCE.blueTable());
		adapter.addItem(0, "", "Honey", LutFiller.Honey.INSTANCE.valueTable(), LutFiller.Honey.INSTANCE.redTable(), LutFiller.Honey.INSTANCE.greenTable(), LutFiller.Honey.INSTANCE.blueTable());
		adapter.addItem(0, "", "Vintage", LutFiller.Vintage.INSTANCE.valueTable(), LutFiller.Vintage.INSTANCE.redTable(), LutFiller.Vintage.INSTANCE.greenTable(), LutFiller.Vintage.INSTANCE.blueTable());
		adapter.addItem(0, "", "Brighten", LutFiller.Brighten.INSTANCE.valueTable(), LutFiller.Brighten.INSTANCE.redTable(), LutFiller.Brighten.INSTANCE.greenTable(), LutFiller.Brighten.INSTANCE.blueTable());
		adapter.addItem(0, "", "Lomo", LutFiller.Lomo.INSTANCE.valueTable(), LutFiller.Lomo.INSTANCE.redTable(), LutFiller.Lomo.INSTANCE.greenTable(), LutFiller.Lomo.INSTANCE.blueTable());
		adapter.addItem(0, "", "Retro", LutFiller.Retro.INSTANCE.valueTable(), LutFiller.Retro.INSTANCE.redTable(), LutFiller.Retro.INSTANCE.greenTable(), LutFiller.Retro.INSTANCE.blueTable());
		adapter.addItem(0, "", "Yellowpink", LutFiller.Yellowpink.INSTANCE.valueTable(), LutFiller.Yellowpink.INSTANCE.redTable(), LutFiller.Yellowpink.INSTANCE.greenTable(), LutFiller.Yellowpink.INSTANCE.blueTable());
		adapter.addItem(0, "", "Vivid", LutFiller.Vivid.INSTANCE.valueTable(), LutFiller.Vivid.INSTANCE.redTable(), LutFiller.Vivid.INSTANCE.greenTable(), LutFiller.Vivid.INSTANCE.blueTable());
		adapter.addItem(0, "", "Vivid2", LutFiller.Vivid2.INSTANCE.valueTable(), LutFiller.Vivid2.INSTANCE.redTable(), LutFiller.Vivid2.INSTANCE.greenTable(), LutFiller.Vivid2.INSTANCE.blueTable());
		adapter.addItem(0, "", "Summer", LutFiller.Summer.INSTANCE.valueTable(), LutFiller.Summer.INSTANCE.redTable(), LutFiller.Summer.INSTANCE.greenTable(), LutFiller.Summer.INSTANCE.blueTable());
		adapter.addItem(0, "", "Daylily", LutFiller.Daylily.INSTANCE.valueTable(), LutFiller.Daylily.INSTANCE.redTable(), LutFiller.Daylily.INSTANCE.greenTable(), LutFiller.Daylily.INSTANCE.blueTable());
		adapter.addItem(0, "", "BubbleGum", LutFiller.BubbleGum.INSTANCE.valueTable(), LutFiller.BubbleGum.INSTANCE.redTable(), LutFiller.BubbleGum.INSTANCE.greenTable(), LutFiller.BubbleGum.INSTANCE.blueTable());
		adapter.addItem(0, "", "Plum", LutFiller.Plum.INSTANCE.valueTable(), LutFiller.Plum.INSTANCE.redTable(), LutFiller.Plum.INSTANCE.greenTable(), LutFiller.Plum.INSTANCE.blueTable());
		adapter.addItem(0, "", "Mustard", LutFiller.Mustard.INSTANCE.valueTable(), LutFiller.Mustard.INSTANCE.redTable(), LutFiller.Mustard.INSTANCE.greenTable(), LutFiller.Mustard.INSTANCE.blueTable());
		adapter.addItem(0, "", "Lake", LutFiller.Lake.INSTANCE.valueTable(), LutFiller.Lake.INSTANCE.redTable(), LutFiller.Lake.INSTANCE.greenTable(), LutFiller.Lake.INSTANCE.blueTable());
		adapter.addItem(0, "", "Autumnflower", LutFiller.Autumnflower.INSTANCE.valueTable(), LutFiller.Autumnflower.INSTANCE.redTable(), LutFiller.Autumnflower.INSTANCE.greenTable(), LutFiller.Autumnflower.INSTANCE.blueTable());
		adapter.addItem(0, "", "Dayflower", LutFiller.Dayflower.INSTANCE.valueTable(), LutFiller.Dayflower.INSTANCE.redTable(), LutFiller.Dayflower.INSTANCE.greenTable(), LutFiller.Dayflower.INSTANCE.blueTable());
		adapter.addItem(0, "", "Deepsea", LutFiller.Deepsea.INSTANCE.valueTable(), LutFiller.Deepsea.INSTANCE.redTable(), LutFiller.Deepsea.INSTANCE.greenTable(), LutFiller.Deepsea.INSTANCE.blueTable());
	}

	private void setFilterVisible(boolean visible) {
	}

	/**
	 * The vignette button is highlighted whenever the surface reports the vignette on.
	 */
	private void updateVignetteButton() {
		if (surfaceView == null) {
			return;
		}

		if (surfaceView.getVignette()) {
			findViewById(R.id.process_linbtn_filter_vignette).setBackgroundResource(
					R.drawable.selector_process_toolbtn_select);
		} else {
			findViewById(R.id.process_linbtn_filter_vignette).setBackgroundResource(
					R.drawable.selector_process_toolbtn);
		}
	}

	/**
	 * Works only while a VignetteLayer is the current drawer. Original hides the strength bar and
	 * turns the preview off without a task; any other filter sets busy, resets the bar to 80,
	 * turns the preview on and runs ApplyFilterTask on the drawer's base bitmap. The list
	 * selection moves only in that drawer case.
	 */
	private void applyEffectFilter(int position) {
		if (isBusy) {
			return;
		}
		if (effectFilters == null) {
			return;
		}
		if (effectFilters.getAdapter() == null) {
			return;
		}
		ItemData item = effectFilters.getAdapter().getItem(position);
		if (item == null) {
			return;
		}

		if (surfaceView.getCurrentDrawer() instanceof VignetteLayer) {
			VignetteLayer drawer = (VignetteLayer) surfaceView.getCurrentDrawer();

			// params.bitmap is what the task edits in place and what later becomes the overlay.
			FilterParams params = new FilterParams();
			params.bitmap = drawer.getBaseBitmap(true);
			params.item = item;

			drawer.setNameText(item.label);

			if (item.itemId == 1) { // 1 : original
				drawer.setPreviewEnabled(false);
				surfaceView.invalidate();

				if (seekBarFilter != null) {
					seekBarFilter.setVisibility(View.GONE);
				}

			} else {
				setBusy(true);

				if (seekBarFilter != null) {
					seekBarFilter.setVisibility(View.VISIBLE);
					seekBarFilter.setProgress(80);
				}
				drawer.setPreviewEnabled(true);

				new ApplyFilterTask().execute(params);
			}
			effectFilters.selectPosition(position);
		}
	}

	/**
	 * Applies the item's tables with the same bitmap as source and target, so it is changed in
	 * place and returned; a null or recycled bitmap is returned unchanged.
	 */
	class ApplyFilterTask extends AsyncTask<FilterParams, Integer, Bitmap> {

		@Override
		protected Bitmap doInBackground(FilterParams... params) {
			FilterParams p = params[0];

			if (surfaceView == null) {
				return null;
			}

			if (p.bitmap != null && !p.bitmap.isRecycled()) {
				AppConfig.getProcessor().applyTable(p.bitmap, p.bitmap, p.item.valueTable,
						p.item.redTable, p.item.greenTable,
						p.item.blueTable);
			}

			return p.bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			onFilterApplied(result);
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			onFilterApplied(null);
			super.onCancelled();
		}

	}

	/**
	 * Clears busy first, so input works again even for a null result; the result becomes the
	 * VignetteLayer overlay only if that drawer is still current.
	 */
	private void onFilterApplied(Bitmap result) {
		setBusy(false);
		if (result == null) {
			return;
		}

		if (surfaceView == null) {
			return;
		}

		if (surfaceView.getCurrentDrawer() instanceof VignetteLayer) {
			((VignetteLayer) surfaceView.getCurrentDrawer()).setOverlayBitmap(result);
		}
		surfaceView.invalidate();
	}

	/**
	 * Builds the share message from the app's string resources and package name, then appends a
	 * store link chosen by AppConfig.storeType; values other than 0, 2 and 3 add nothing.
	 */
	private String shareText() {
		String pkg = getApplicationContext().getPackageName();
		String msg = getResources().getString(R.string.share_checkout) + " \""
				+ getResources().getString(R.string.app_name) + "\"";

		switch (AppConfig.storeType) {
		case 0:
			msg += " - https://play.google.com/store/apps/details?id=" + pkg;
			break;
		case 2:
			msg += " -  http://tsto.re/0000673074";
			break;
		case 3:
			msg += " - http://m.nstore.naver.com/appstore/web/detail.nhn?originalProductId=48262";
			break;
		}

		return msg;
	}

	/**
	 * Saves the share rendering to the path FileUtil gives and hands that file to
	 * AppConfig.shareImageFile; a null path does nothing.
	 */
	private void shareImage() {
		String filePath = FileUtil.INSTANCE.getShareImagePath(this);
		if (filePath == null) {
			return;
		}

		surfaceView.saveShareImage(filePath);
		AppConfig.shareImageFile(this, filePath);
	}

	/**
	 * Toggles the share drawer between signed and original. Turning it on reloads the photo at
	 * outputSize as a TYPE_SHARE request, and onImageLoadResult composes it with the sign; turning
	 * it off captures the original at once.
	 */
	private void shareDrawerCompare() {
		SignedSurface dr = this.surfaceView.getShareDrawer();
		if (dr == null) {
			return;
		}
		dr.toggleSigned();

		if (dr.isSigned()) {
			showProgress(true);

			LoadRequest lrq = new LoadRequest(LoadRequest.TYPE_SHARE, imageUri, outputSize.x, outputSize.y);
			new LoadRequestTask().execute(lrq);
		} else {

			dr.captureOriginal();
			surfaceView.invalidate();
		}
	}

	/**
	 * Animates only real changes: showing needs the view GONE, a popup banner type other than
	 * MODE_NONE and showPopupBanner accepting the configured banners; hiding needs it VISIBLE.
	 */
	private void setPopupBannerVisible(boolean visible) {
		LinearLayout lin = (LinearLayout) findViewById(R.id.process_lin_popup_banner);

		if (visible) {
			if (lin.getVisibility() == View.GONE) {
				if (AppConfig.popupBannerType != MoreAppJsonParser.MODE_NONE && moreAppManager.showPopupBanner(lin, AppConfig.popupBanners)) {
					Animation an = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_left_in);
					lin.setVisibility(View.VISIBLE);
					lin.startAnimation(an);
				}
			}
		} else {
			if (lin.getVisibility() == View.VISIBLE) {
				Animation an = AnimationUtils.loadAnimation(getApplicationContext(),
						R.anim.anim_right_out);

				lin.setVisibility(View.GONE);
				lin.startAnimation(an);
			}
		}

	}

	private void setViewVisibilityAnim(int resId, boolean show) {
		ViewAnimator.INSTANCE.slideRight(findViewById(resId), getApplicationContext(), show, View.GONE);
	}

	/**
	 * Every mode change starts from hideAllToolboxes, then shows the new mode's toolbox and in
	 * most cases sets the surface's draw mode. MODE_PARTIAL_PG, MODE_PARTIAL_AG, MODE_BG_PROCESS
	 * and MODE_BG_BORDER keep the draw mode as it was, so callers that need one, such as
	 * loadTemplateItem, set it after this call. mode is written last and the title bar follows it.
	 */
	private void setMode(int newMode) {
		hideAllToolboxes();

		switch (newMode) {
		case MODE_MAIN: {
			setToolboxVisible(R.id.process_lin_toolbox, true);
			surfaceView.setCurrentDrawMode(ResultSurfaceView.MODE_PREVIEW);

			setModeTag("MAIN");
			break;
		}
		case MODE_STRETCH: {
			setToolboxVisible(R.id.process_lin_stretch_toolbox, true);
			surfaceView.setCurrentDrawMode(ResultSurfaceView.MODE_OVERLAY);

			updateStretchModeButtons(surfaceView.getCurrentStretchMode());

			setModeTag("STERTCH");
			break;
		}
		case MODE_STRETCH_PROCESS:
			setToolboxVisible(R.id.process_lin_strproc_toolbox, true);
			// Resetting to 50 reaches setStretchLevel through the bar's listener unless busy.
			seekBarStrength.setProgress(50);

			surfaceView.setCurrentDrawMode(ResultSurfaceView.MODE_SHAPE);
			surfaceView.invalidate();

			break;
		case MODE_GUIDE_EDIT: {
			setToolboxVisible(R.id.process_lin_addguide_edit_toolbox, true);

			setPagUpperVisible(true);

			surfaceView.setCurrentDrawMode(ResultSurfaceView.MODE_POINT_EDIT);
			// Guide editing starts in edit mode 0, the add button.
			surfaceView.setGPEditMode(0);
			break;
		}
		case MODE_ROTATION:
			setToolboxVisible(R.id.process_lin_rotate_toolbox, true);
			surfaceView.setCurrentDrawMode(ResultSurfaceView.MODE_ROTATE);

			setModeTag("ROTATION");
			break;
		case MODE_PARTIAL_PG: {
			setToolboxVisible(R.id.process_lin_partial_pg_toolbox, true);
			break;
		}
		case MODE_PARTIAL_AG: {
			setToolboxVisible(R.id.process_lin_partial_ag_toolbox, true);

			showSeekBar(true, 80);
			resetBgDrawer();
			break;
		}
		case MODE_BACKGROUND: {
			setToolboxVisible(R.id.process_lin_background_toolbox, true);
			setViewVisibilityAnim(R.id.process_lin_background_upper_toolbox, true);

			surfaceView.setCurrentDrawMode(ResultSurfaceView.MODE_BACKGROUND);

			// The highlighted tool follows the saved preference; prepareBackground switches the
			// drawer itself afterwards.
			if (useSmartCut) {
				selectBgToolButton(R.id.process_linbtn_bg_smart);	
			}
			else {
				selectBgToolButton(R.id.process_linbtn_bg_lasso);
			}
			selectBgUpperButton(R.id.process_linbtn_bgup_add);
			updateBgUndoRedo();
			updateAutoCutButton();
			updateBgMoveButton();

			updateBgHelpButton();

			setModeTag("BACKGROUND");
			break;
		}
		case MODE_SHARE: {
			setToolboxVisible(R.id.process_lin_share_toolbox, true);
			setPopupBannerVisible(true);

			surfaceView.setCurrentDrawMode(ResultSurfaceView.MODE_SHARE);

			setModeTag("SHARE");
			break;
		}
		case MODE_BG_PROCESS: {
			setToolboxVisible(R.id.process_lin_bgprocess_toolbox, true);

			initBgProcessList();

			updateBgProcessStepButtons();

			if (backgroundFilters != null) {
				// Selection starts centred on the first background.
				backgroundFilters.centerAndSelect(0);
			}
			break;
		}
		case MODE_COLOR_ENHANCE: {
			setToolboxVisible(R.id.process_lin_coloren_toolbox, true);
			findViewById(R.id.process_lin_ceu_toolbox).setVisibility(View.VISIBLE);
			surfaceView.setCurrentDrawMode(ResultSurfaceView.MODE_COLOR_ENHANCE);

			// Entering the mode applies the first preset, type 1, at once, so progress shows until
			// that task returns.
			applyColorEnhance(R.id.process_linbtn_coloren_warm, 1);

			final HorizontalScrollView hscrollButtons = (HorizontalScrollView) findViewById(
					R.id.process_hsv_coloren);

			// Scrolls the preset row back to its start 100 ms later, once the toolbox has been
			// shown.
			hscrollButtons.postDelayed(new Runnable() {
				@Override
				public void run() {

					hscrollButtons.smoothScrollTo(0, 0);
				}
			}, 100);

			setModeTag("ENHANCE");
			break;
		}
		case MODE_FINGER_EDIT: {
			setToolboxVisible(R.id.process_lin_fingeredit_toolbox, true);
			findViewById(R.id.process_lin_feu_toolbox).setVisibility(View.VISIBLE);
			setUndoVisible(false);

			surfaceView.setCurrentDrawMode(ResultSurfaceView.MODE_MESH_EDIT);
			// Finger edit starts with tool 0 loaded and its matching button selected.
			surfaceView.loadDrawerResource(0);

			selectFingerEditButton(R.id.process_linbtn_fe_move_circle);

			seekBarFingerEdit.setProgress(50);

			updateFingerEditNotice();

			setModeTag("FINGEREDIT");
			break;
		}
		case MODE_PARTIAL: {
			// Reopens the list from whichever source was used last, so after saving a template the
			// history list shows.
			openPartialMode(templateHolder.getState());
			surfaceView.setCurrentDrawMode(ResultSurfaceView.MODE_PREVIEW);
			setModeTag("P_TEMPLATE");
			break;
		}
		case MODE_FILTER: {
			setToolboxVisible(R.id.process_lin_filter_toolbox, true);
			surfaceView.setCurrentDrawMode(ResultSurfaceView.MODE_VIGNETTE);

			seekBarFilter.setProgress(80);
			seekBarFilter.setVisibility(View.GONE);

			updateVignetteButton();

			setFilterVisible(true);
			effectFilters.centerAndSelect(0);

			setModeTag("FILTER");
			break;
		}

		case MODE_BG_BORDER: {
			setToolboxVisible(R.id.process_lin_bgborder_toolbox, true);

			// Entering border mode sets step 3, which also runs the border task.
			setBorderStep(3);

			break;
		}

		}

		mode = newMode;
		updateTitleBar(newMode);
	}

	/**
	 * Hides every toolbox, the guide and finger-edit upper rows, the opacity bar, the touch pad
	 * through onStateChanged, the stretch value label, the finger-edit notice and the popup
	 * banner, so the next mode starts from an empty bottom area.
	 */
	private void hideAllToolboxes() {
		setToolboxVisible(R.id.process_lin_toolbox, false);

		findViewById(R.id.process_lin_pag_upper).setVisibility(View.GONE);

		setToolboxVisible(R.id.process_lin_filter_toolbox, false);
		setFilterVisible(false);

		setToolboxVisible(R.id.process_lin_coloren_toolbox, false);
		findViewById(R.id.process_lin_ceu_toolbox).setVisibility(View.GONE);

		setToolboxVisible(R.id.process_lin_stretch_toolbox, false);
		setToolboxVisible(R.id.process_lin_strproc_toolbox, false);

		setToolboxVisible(R.id.process_lin_partial_toolbox, false);
		setViewVisibilityAnim(R.id.process_lin_partial_filterbox, false);
		setToolboxVisible(R.id.process_lin_partial_pg_toolbox, false);
		setToolboxVisible(R.id.process_lin_partial_ag_toolbox, false);

		setToolboxVisible(R.id.process_lin_addguide_edit_toolbox, false);
		setToolboxVisible(R.id.process_lin_addguide_warp_toolbox, false);

		setToolboxVisible(R.id.process_lin_fingeredit_toolbox, false);
		findViewById(R.id.process_lin_feu_toolbox).setVisibility(View.GONE);

		findViewById(R.id.process_lin_background_upper_toolbox).setVisibility(View.GONE);
		setToolboxVisible(R.id.process_lin_background_toolbox, false);
		setToolboxVisible(R.id.process_lin_bgborder_toolbox, false);
		setToolboxVisible(R.id.process_lin_bgprocess_toolbox, false);

		setToolboxVisible(R.id.process_lin_rotate_toolbox, false);

		setSeekbarVisible(false);
		onStateChanged(false, false);
		findViewById(R.id.process_lin_str_pt).setVisibility(View.GONE);

		setToolboxVisible(R.id.process_lin_share_toolbox, false);
		findViewById(R.id.process_lin_feu_notice).setVisibility(View.GONE);

		setPopupBannerVisible(false);
	}

	/**
	 * The auto-cut icon is on or off according to the surface's isBackgroundEnabled.
	 */
	private void updateAutoCutButton() {
		boolean isAuto = surfaceView.isBackgroundEnabled();

		ImageView iv = (ImageView) findViewById(R.id.process_iv_bgs_auto);

		if (isAuto) {
			iv.setBackgroundResource(R.drawable.icon40_bg_cutauto_on);
		} else {
			iv.setBackgroundResource(R.drawable.icon40_bg_cutauto_d);
		}
	}

	/**
	 * Mode 1 highlights the width button; any other value highlights height.
	 */
	private void updateStretchModeButtons(int mode) {
		if (mode == 1) {
			findViewById(R.id.process_linbtn_str_height).setBackgroundResource(
					R.drawable.selector_process_toolbtn);
			findViewById(R.id.process_linbtn_str_width).setBackgroundResource(
					R.drawable.selector_process_toolbtn_select);
		} else {
			findViewById(R.id.process_linbtn_str_height).setBackgroundResource(
					R.drawable.selector_process_toolbtn_select);
			findViewById(R.id.process_linbtn_str_width).setBackgroundResource(
					R.drawable.selector_process_toolbtn);
		}
	}

	/**
	 * Chooses one of five title layouts: main, finger edit, background, filter, and a default with
	 * a back button for the other modes. The title text then comes from the mode; MAIN, STRETCH
	 * and BACKGROUND fall to the stretch title. The underline is hidden only in background mode.
	 */
	private void updateTitleBar(int mode) {
		TextView tv = (TextView) findViewById(R.id.process_tv_top_desc);

		boolean isUnderline = true;

		if (mode == MODE_MAIN) {
			setViewVisibilityAnim(R.id.process_lin_title, true);

			findViewById(R.id.process_lin_fe_title).setVisibility(View.GONE);

			findViewById(R.id.process_iv_top_back).setVisibility(View.GONE);
			findViewById(R.id.process_lin_top_text).setVisibility(View.GONE);
			findViewById(R.id.process_tv_top_title_single).setVisibility(View.VISIBLE);

			// Revert appears only after a change and is kept INVISIBLE otherwise, so the title
			// layout does not shift.
			if (isModified) {
				findViewById(R.id.process_iv_top_revert).setVisibility(View.VISIBLE);
			} else {

				findViewById(R.id.process_iv_top_revert).setVisibility(View.INVISIBLE);
			}

			findViewById(R.id.process_iv_top_share).setVisibility(View.VISIBLE);
		} else if (mode == MODE_FINGER_EDIT) {
			findViewById(R.id.process_lin_title).setVisibility(View.GONE);
			findViewById(R.id.process_lin_fe_title).setVisibility(View.VISIBLE);

			// In finger edit the title text goes to the finger-edit view, so tv is switched here.
			tv = (TextView) findViewById(R.id.process_tv_fe_top_desc);
			if (surfaceView.isDrawerFlagSet()) {
				findViewById(R.id.process_lin_fe_title).setBackgroundColor(
						ContextCompat.getColor(this, R.color.ts_down_bg1));
				tv.setTextColor(ContextCompat.getColor(this, R.color.ts_up_txt_white));
			} else {
				findViewById(R.id.process_lin_fe_title).setBackgroundColor(
						ContextCompat.getColor(this, R.color.ts_up_bg1));
				tv.setTextColor(ContextCompat.getColor(this, R.color.ts_up_txt1));
			}
		} else if (mode == MODE_BACKGROUND) {
			findViewById(R.id.process_lin_title).setVisibility(View.GONE);
			findViewById(R.id.process_lin_fe_title).setVisibility(View.GONE);
			findViewById(R.id.process_iv_top_revert).setVisibility(View.GONE);
			findViewById(R.id.process_iv_top_share).setVisibility(View.GONE);
			findViewById(R.id.process_tv_top_title_single).setVisibility(View.GONE);
			findViewById(R.id.process_iv_top_back).setVisibility(View.VISIBLE);
			findViewById(R.id.process_lin_top_text).setVisibility(View.VISIBLE);
			isUnderline = false;
		} else if (mode == MODE_FILTER) {
			setViewVisibilityAnim(R.id.process_lin_title, false);
			findViewById(R.id.process_lin_fe_title).setVisibility(View.GONE);
			findViewById(R.id.process_iv_top_revert).setVisibility(View.GONE);
			findViewById(R.id.process_iv_top_share).setVisibility(View.GONE);
			findViewById(R.id.process_tv_top_title_single).setVisibility(View.GONE);
			findViewById(R.id.process_iv_top_back).setVisibility(View.GONE);
			findViewById(R.id.process_lin_top_text).setVisibility(View.GONE);
		} else {
			findViewById(R.id.process_lin_title).setVisibility(View.VISIBLE);
			findViewById(R.id.process_lin_fe_title).setVisibility(View.GONE);
			findViewById(R.id.process_iv_top_revert).setVisibility(View.GONE);
			findViewById(R.id.process_iv_top_share).setVisibility(View.GONE);
			findViewById(R.id.process_tv_top_title_single).setVisibility(View.GONE);
			findViewById(R.id.process_iv_top_back).setVisibility(View.VISIBLE);
			findViewById(R.id.process_lin_top_text).setVisibility(View.VISIBLE);
		}

		if (isUnderline) {
			findViewById(R.id.process_iv_title_underline).setVisibility(View.VISIBLE);
		} else {

			findViewById(R.id.process_iv_title_underline).setVisibility(View.GONE);
		}

		int underlineColor = R.color.title_underline_normal;
		int titleResId;

		switch (mode) {
		case MODE_STRETCH_PROCESS:
			titleResId = R.string.stm_stretch_process;
			break;
		case MODE_GUIDE_EDIT:
			titleResId = R.string.stm_partial_new_2;
			break;
		case MODE_FINGER_EDIT: {
			if (surfaceView.isDrawerFlagSet()) {
				titleResId = R.string.feu_move_freely;
				underlineColor = R.color.title_underline_fe_screen;
			} else {
				// Edit modes 0 and 1 get the move title; any other value gets the zoom title.
				if (surfaceView.getFEEditMode() != 0
						&& surfaceView.getFEEditMode() != 1) {
					titleResId = R.string.stm_fingeredit_zoom;
				} else {
					titleResId = R.string.stm_fingeredit_move;
				}
			}
			break;
		}
		case MODE_PARTIAL:
			titleResId = R.string.stm_partial;
			break;
		case MODE_PARTIAL_PG:
			titleResId = R.string.stm_partial_pg;
			break;
		case MODE_PARTIAL_AG:
			titleResId = R.string.stm_partial_pg_process;
			break;
		case MODE_BG_BORDER:
			titleResId = R.string.stm_bg_border;
			break;
		case MODE_BG_PROCESS:
			titleResId = R.string.stm_bg_process;
			break;
		case MODE_ROTATION:
			titleResId = R.string.stm_rotation;
			break;
		case MODE_SHARE:
			titleResId = R.string.stm_share;
			break;
		case MODE_FILTER:
			titleResId = R.string.stm_effect_filter;
			break;
		case MODE_COLOR_ENHANCE:
			titleResId = R.string.stm_color_enhance;
			break;
		default:
			titleResId = R.string.stm_stretch;
			break;
		}

		findViewById(R.id.process_iv_title_underline).setBackgroundColor(
				ContextCompat.getColor(this, underlineColor));

		tv.setText(titleResId);
	}

	/**
	 * GalleryActivity is asked for load type 2; the picked image comes back in onActivityResult
	 * under REQUEST_CODE_GALLERY.
	 */
	private void openGallery() {
		Intent intent = new Intent(this, GalleryActivity.class);
		intent.putExtra("load_type", 2);
		startActivityForResult(intent, REQUEST_CODE_GALLERY);
	}

	/**
	 * For shares only the elapsed time decides success; the result code plays no part. Gallery
	 * results count only with RESULT_OK and a non-null URI.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_SHARE) {
			if (System.currentTimeMillis() - shareStartTime < 6000) { // a share returning within 6 seconds counts as not shared
				// showShareUnlockDialog stored the unlock preference as true when the share began,
				// so a quick return sets it back to false. Example: a return 4000 ms after launch
				// is under 6000, so the share counts as failed.
				String key = shareKeyFor(pendingShareType);
				if (key != null) {
					PrefsStore prefs = new PrefsStore(getApplicationContext());
					prefs.putBoolean(key, false);
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(ProcessActivity.this,
						R.style.AppCompatAlertDialogStyle);
				builder.setTitle(R.string.share_failed);
				builder.setMessage(R.string.share_failed_msg);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});

				builder.show();
			} else {

				// A longer share unlocks the matching feature in AppConfig for this process; the
				// preference was already written when the share began.
				switch (pendingShareType) {
				case 1:
					AppConfig.unlockedWidth = true;
					break;
				case 2:
					AppConfig.unlockedLongLegs = true;
					break;
				case 3:
					AppConfig.unlockedInvTriangle = true;
					break;
				}

				updateStretchIcons();

				AlertDialog.Builder builder = new AlertDialog.Builder(ProcessActivity.this,
						R.style.AppCompatAlertDialogStyle);
				builder.setTitle(R.string.share_success);
				builder.setMessage(R.string.share_success_msg);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});

				builder.show();
			}
		} else if (requestCode == REQUEST_CODE_GALLERY && resultCode == RESULT_OK) {
			// The gallery pick goes through the same two-step load as loadImage, with TYPE_GALLERY
			// so the result goes to the background drawer; a failed probe here only shows a toast.
			final Uri uri = data.getData();

			if (uri != null) {
				showProgress(true);
				RequestOptions op = RequestOptions.skipMemoryCacheOf(true)
						.diskCacheStrategy(DiskCacheStrategy.DATA);

				RequestBuilder<Size2> request = Glide.with(getBaseContext())
						.as(Size2.class).apply(op).signature(signature);

				request.load(uri).into(new CustomTarget<Size2>() {
					@Override
					public void onLoadFailed(@Nullable Drawable errorDrawable) {
						showProgress(false);
						Toast.makeText(getBaseContext(),
								"Image load failed. Please try again.", Toast.LENGTH_SHORT).show();
						super.onLoadFailed(errorDrawable);
					}

					@Override
					public void onLoadCleared(@Nullable Drawable placeholder) {
					}

					@Override
					public void onResourceReady(@NonNull Size2 resource,
							@Nullable Transition<? super Size2> transition) {
						int reqSize = AppConfig
								.getMaxPreviewWidth(ProcessActivity.this);
						Point size = BitmapUtil2.fitSize(
								resource.width, resource.height, reqSize);

						// Sized like the first load but kept local, so outputSize still describes
						// the edited photo.
						LoadRequest lq = new LoadRequest(LoadRequest.TYPE_GALLERY, uri, size.x, size.y);
						new LoadRequestTask().execute(lq);
					}

				});

			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Also sets isBusy, so showing progress blocks input and hiding it unblocks input, whatever
	 * setBusy set before.
	 */
	private void showProgress(boolean show) {
		isBusy = show;
		if (show == true) {
			findViewById(R.id.process_lin_progress).setVisibility(View.VISIBLE);
		} else {

			findViewById(R.id.process_lin_progress).setVisibility(View.GONE);
		}
	}

	private void initSharePlaceholder() {
	}

	/**
	 * Ignored while busy or before init has created the surface. Several cases call setMode first,
	 * because the follow-up call (resetDrawerState, prepareBackground, applyFilterPreview) relies
	 * on the draw mode that setMode selects.
	 */
	@Override
	public void onClick(View v) {
		if (isBusy) {
			return;
		}

		if (surfaceView == null) {
			return;
		}

		switch (v.getId()) {
		case R.id.process_iv_top_back:
			onBackAction();
			break;
		case R.id.process_iv_top_revert:
			confirmRevert();
			break;
		case R.id.process_iv_top_share:
			setMode(MODE_SHARE);
			break;
		case R.id.process_linbtn_base_body:
			setMode(MODE_STRETCH);
			break;
		case R.id.process_linbtn_base_partial:
			setMode(MODE_PARTIAL);
			break;
		case R.id.process_linbtn_base_rotate:
			setMode(MODE_ROTATION);
			break;
		case R.id.process_linbtn_base_finger:
			setMode(MODE_FINGER_EDIT);
			// resetDrawerState and clearMeshEdits act on the mesh-edit mode that setMode has just
			// selected.
			surfaceView.resetDrawerState();
			surfaceView.clearMeshEdits();
			break;
		case R.id.process_linbtn_base_background:
			setMode(MODE_BACKGROUND);
			prepareBackground();
			break;
		case R.id.process_linbtn_base_filter:
			setMode(MODE_FILTER);
			applyFilterPreview();
			break;
		case R.id.process_linbtn_base_coloren:
			setMode(MODE_COLOR_ENHANCE);
			break;
		case R.id.process_linbtn_base_save_share:
			setMode(MODE_SHARE);
			break;
		case R.id.process_iv_trash:
			// When deleteSelected returns true the trash button takes its disabled look; the touch
			// pad is hidden either way.
			boolean isIn = surfaceView.deleteSelected();
			if (isIn == true) {
				onEnabledChanged(false);
			}
			touchPad.setVisibility(View.GONE);
			break;
		case R.id.process_linbtn_coloren_cancel:
			onBackAction();
			break;
		case R.id.process_linbtn_coloren_warm:
			// The second argument is the colour enhancement type handed to the processor;
			// ColorEnhanceHelper decides which types need the skin mask and their default
			// strength.
			applyColorEnhance(v.getId(), 1);
			break;
		case R.id.process_linbtn_coloren_cool:
			applyColorEnhance(v.getId(), 2);
			break;
		case R.id.process_linbtn_coloren_sm_peanut:
			applyColorEnhance(v.getId(), 4);
			break;
		case R.id.process_linbtn_coloren_sm_lomo:
			applyColorEnhance(v.getId(), 5);
			break;
		case R.id.process_linbtn_coloren_sm_vintage:
			applyColorEnhance(v.getId(), 6);
			break;
		case R.id.process_linbtn_coloren_sm_bright:
			applyColorEnhance(v.getId(), 7);
			break;
		case R.id.process_linbtn_coloren_c_clahe:
			applyColorEnhance(v.getId(), 10);
			break;
		case R.id.process_linbtn_coloren_c_scurve:
			applyColorEnhance(v.getId(), 11);
			break;
		case R.id.process_linbtn_coloren_darken:
			applyColorEnhance(v.getId(), 3);
			break;
		case R.id.process_linbtn_coloren_sm_candypop:
			applyColorEnhance(v.getId(), 8);
			break;
		case R.id.process_linbtn_coloren_ok:
			commitSurface();
			setMode(MODE_MAIN);
			break;
		case R.id.process_linbtn_str_cancel:
			setMode(MODE_MAIN);
			break;
		case R.id.process_linbtn_str_height:
			// 0 selects height and 1 width, the same values updateStretchModeButtons reads back.
			surfaceView.setStrMode(0);
			updateStretchModeButtons(surfaceView.getCurrentStretchMode());
			break;
		case R.id.process_linbtn_str_width:
			surfaceView.setStrMode(1);
			updateStretchModeButtons(surfaceView.getCurrentStretchMode());
			break;
		case R.id.process_linbtn_str_next:
			setMode(MODE_STRETCH_PROCESS);
			break;
		case R.id.process_linbtn_strproc_cancel:
			setMode(MODE_STRETCH);
			break;
		case R.id.process_linbtn_strproc_ok:
			// applyStretch switches mode itself: at once if the size did not change, otherwise in
			// onResizeResult.
			applyStretch();
			break;
		case R.id.process_linbtn_partial_basic:
			openPartialMode(0);
			break;
		case R.id.process_linbtn_partial_cancel:
			setMode(MODE_MAIN);
			break;
		case R.id.process_linbtn_partial_mysave:
			openPartialMode(1);
			break;
		case R.id.process_linbtn_ppg_cancel:
			setMode(MODE_PARTIAL);
			break;
		case R.id.process_linbtn_ppg_next:
			setMode(MODE_PARTIAL_AG);
			break;
		case R.id.process_linbtn_partial_new_template:
			boolean expert = AppConfig.expertAlertShown;
			// The expert notice is shown once per process, since the flag is a static field and
			// not a saved preference; the first time, guide editing starts only after OK in the
			// dialog.
			if (expert == false) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ProcessActivity.this,
						R.style.AppCompatAlertDialogStyle);
				builder.setTitle(R.string.alt_expert_mode);
				builder.setMessage(R.string.alt_expert_mode_desc);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						setMode(MODE_GUIDE_EDIT);

						onEnabledChanged(false);
					}
				});
				builder.show();

				AppConfig.expertAlertShown = true;
			} else {
				setMode(MODE_GUIDE_EDIT);
				onEnabledChanged(false);
			}
			break;
		case R.id.process_linbtn_pag_back:
			setMode(MODE_PARTIAL_PG);
			// clearTemplate runs after the mode switch; onBackAction repeats the same pair for
			// MODE_PARTIAL_AG.
			surfaceView.clearTemplate();
			break;
		case R.id.process_linbtn_pag_ok:
			commitSurface();
			setMode(MODE_MAIN);
			break;
		case R.id.process_linbtn_rot_cancel:
			setMode(MODE_MAIN);
			break;
		case R.id.process_linbtn_rot_anti_clock:
			// Values passed to setStretchParam: 2 for anticlockwise, 1 for clockwise and 3 for
			// flip.
			surfaceView.setStretchParam(2);
			break;
		case R.id.process_linbtn_rot_clock:
			surfaceView.setStretchParam(1);
			break;
		case R.id.process_linbtn_rot_flip:
			surfaceView.setStretchParam(3);
			break;
		case R.id.process_linbtn_rot_ok:
			commitSurface();

			setMode(MODE_MAIN);

			// Previews and caches made from the old orientation are removed so they get rebuilt
			// from the rotated base.
			cleanupTempFiles();

			break;
		case R.id.process_linbtn_fe_cancel:
			setMode(MODE_MAIN);
			break;
		case R.id.process_linbtn_fe_move_circle:
			surfaceView.loadDrawerResource(0);
			updateTitleBar(MODE_FINGER_EDIT);
			selectFingerEditButton(v.getId());
			surfaceView.invalidate();
			break;
		case R.id.process_linbtn_fe_move_circle_fix:
			surfaceView.loadDrawerResource(1);
			updateTitleBar(MODE_FINGER_EDIT);
			selectFingerEditButton(v.getId());
			surfaceView.invalidate();
			break;
		case R.id.process_linbtn_fe_zoom_circle:
			surfaceView.loadDrawerResource(2);
			updateTitleBar(MODE_FINGER_EDIT);
			selectFingerEditButton(v.getId());
			surfaceView.invalidate();
			break;
		case R.id.process_linbtn_fe_zoom_circle_fix:
			surfaceView.loadDrawerResource(3);
			updateTitleBar(MODE_FINGER_EDIT);
			selectFingerEditButton(v.getId());
			surfaceView.invalidate();
			break;
		case R.id.process_linbtn_fe_ok:
			commitSurface();
			setMode(MODE_MAIN);
			break;
		case R.id.process_linbtn_feu_move:
			surfaceView.toggleFEFrozen();
			surfaceView.invalidate();
			updateFingerEditNotice();
			break;
		case R.id.process_linbtn_feu_undo:
			// commitEdit returns the remaining undo state; 0 hides the undo button until
			// onVisibilityChanged shows it again.
			int state = surfaceView.commitEdit();
			if (state == 0) {
				setUndoVisible(false);
			}
			break;
		case R.id.process_linbtn_filter_cancel:
			onBackAction();
			break;
		case R.id.process_linbtn_filter_vignette:
			surfaceView.resetVignette();
			updateVignetteButton();
			surfaceView.invalidate();
			break;
		case R.id.process_linbtn_filter_ok:
			commitSurface();
			setMode(MODE_MAIN);
			break;
		case R.id.process_linbtn_share_cancel:
			setMode(MODE_MAIN);
			break;
		case R.id.process_linbtn_share_save:
			saveShareBitmap();
			break;
		case R.id.process_linbtn_share_compare:
			shareDrawerCompare();
			break;
		case R.id.process_linbtn_share_share:
			shareImage();
			break;
		case R.id.process_linbtn_gpa_cancel:
			setMode(MODE_PARTIAL);
			break;
		case R.id.process_linbtn_gpa_add:
			// Edit mode values 0 to 3 belong to the add, add-line, add-straight and edit buttons;
			// onLevelChanged highlights the button for the same value.
			surfaceView.setGPEditMode(0);
			break;
		case R.id.process_linbtn_gpa_add_line:
			surfaceView.setGPEditMode(1);
			break;
		case R.id.process_linbtn_gpa_add_straight:
			surfaceView.setGPEditMode(2);
			break;
		case R.id.process_linbtn_gpa_edit:
			surfaceView.setGPEditMode(3);
			break;
		case R.id.process_linbtn_gpa_mirror:
			surfaceView.mirrorGuidePoints();
			break;
		case R.id.process_linbtn_gpa_next:
			// Warping needs pending guide changes; without them a dialog asks for points. The warp
			// toolbox is shown without changing mode, so back still leads to MODE_PARTIAL, and
			// edit mode 4 is set only when prepareWarp succeeds.
			boolean canNext = surfaceView.hasPendingChanges();
			if (canNext == true) {
				hideAllToolboxes();
				setToolboxVisible(R.id.process_lin_addguide_warp_toolbox, true);

				if (surfaceView.prepareWarp()) {
					surfaceView.setGPEditMode(4);
					surfaceView.invalidate();
				}
			} else {

				AlertDialog.Builder builder = new AlertDialog.Builder(ProcessActivity.this,
						R.style.AppCompatAlertDialogStyle);
				builder.setTitle(R.string.alt_point_need);
				builder.setMessage(R.string.alt_point_need_desc);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
				builder.show();
			}
			break;
		case R.id.process_linbtn_gpaw_back:
			hideAllToolboxes();
			setToolboxVisible(R.id.process_lin_addguide_edit_toolbox, true);
			setPagUpperVisible(true);

			surfaceView.setGPEditMode(3);
			surfaceView.invalidate();
			break;
		case R.id.process_linbtn_gpaw_ok:
			// The state is set to STATE_EDIT before setMode, so MODE_PARTIAL reopens the list with
			// the saved history, including the template just written.
			saveTemplate();

			templateHolder.setState(FilterListHolder.STATE_EDIT);
			setMode(MODE_PARTIAL);
			break;
		case R.id.process_linbtn_gpaw_draw_type:
			surfaceView.toggleWarpDrawType();
			break;

		default:
			break;
		}

	}

	/**
	 * Returns the one listener shared by all background-cut, border and background-process buttons
	 * wired in initBgListeners. It checks isBusy but not surfaceView, since those buttons are
	 * wired only inside init after the surface is found.
	 */
	private View.OnClickListener createToolClickListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (isBusy) {
					return;
				}

				switch (view.getId()) {
				case R.id.process_linbtn_bg_brush:
				case R.id.process_linbtn_bg_lasso:
				case R.id.process_linbtn_bg_smart:
					onBgToolClick(view.getId());
					break;
				case R.id.process_linbtn_bg_cancel:
					setMode(MODE_MAIN);
					break;
				case R.id.process_linbtn_bg_next:
					onBgNext();
					break;
				case R.id.process_linbtn_bgborder_back:
					onBgBorderBack();
					break;
				case R.id.process_linbtn_bgborder_next:
					applyBorderCrop();
					break;
				case R.id.process_linbtn_bgborder_normal:
					// Border mask styles: normal 0, sb 1, outline 2; updateBgBorderButtons maps
					// them back to the buttons.
					setBorderType(0);
					break;
				case R.id.process_linbtn_bgborder_outline:
					setBorderType(2);
					break;
				case R.id.process_linbtn_bgborder_save:
					saveCutImage();
					break;
				case R.id.process_linbtn_bgborder_sb:
					setBorderType(1);
					break;
				case R.id.process_linbtn_bgborder_step1:
					setBorderStep(1);
					break;
				case R.id.process_linbtn_bgborder_step2:
					setBorderStep(2);
					break;
				case R.id.process_linbtn_bgborder_step3:
					setBorderStep(3);
					break;
				case R.id.process_linbtn_bgborder_step4:
					setBorderStep(4);
					break;
				case R.id.process_linbtn_bgborder_step5:
					setBorderStep(5);
					break;
				case R.id.process_linbtn_bgprocess_back:
					onBgProcessBack();
					break;
				case R.id.process_linbtn_bgprocess_ok:
					// The current tool choice is saved as the smart-cut preference only when the
					// result is accepted here.
					saveSmartCutPref();
					commitSurface();
					setMode(MODE_MAIN);
					break;
				case R.id.process_linbtn_bgprocess_open:
					openGallery();
					break;
				case R.id.process_linbtn_bgprocess_step1:
					setBgProcessStep(1);
					break;
				case R.id.process_linbtn_bgprocess_step2:
					setBgProcessStep(2);
					break;
				case R.id.process_linbtn_bgprocess_step3:
					setBgProcessStep(3);
					break;
				case R.id.process_linbtn_bgprocess_step4:
					setBgProcessStep(4);
					break;
				case R.id.process_linbtn_bgprocess_step5:
					setBgProcessStep(5);
					break;
				case R.id.process_linbtn_bgs_auto:
					runAutoCut();
					break;
				case R.id.process_linbtn_bgs_move:
					toggleBgMove();
					break;
				case R.id.process_linbtn_bgup_add:
					// Level 1 goes with the add button and level 2 with sub; the upper buttons'
					// highlight follows.
					surfaceView.setBackgroundLevel(1);
					selectBgUpperButton(view.getId());
					break;
				case R.id.process_linbtn_bgup_help:
					openHelp();
					break;
				case R.id.process_linbtn_bgup_redo:
					// Redo passes true and undo false to setBackgroundPreview; the undo and redo
					// icons are refreshed afterwards.
					surfaceView.setBackgroundPreview(true);
					updateBgUndoRedo();
					break;
				case R.id.process_linbtn_bgup_sub:
					surfaceView.setBackgroundLevel(2);
					selectBgUpperButton(view.getId());
					break;
				case R.id.process_linbtn_bgup_undo:
					surfaceView.setBackgroundPreview(false);
					updateBgUndoRedo();
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * Sets the surface's drawer flag on press and clears it on release; other actions are ignored.
	 * Returning false lets the view handle the event too, so its own press feedback still shows.
	 */
	private boolean onAbTouch(MotionEvent ev) {
		if (surfaceView == null) {
			return false;
		}
		if (isBusy) {
			return false;
		}

		// show the original image while pressed
		int action = (ev.getAction() & MotionEvent.ACTION_MASK);
		switch (action) {
		case MotionEvent.ACTION_UP:
			surfaceView.setDrawerFlag(false);
			break;
		case MotionEvent.ACTION_DOWN:
			surfaceView.setDrawerFlag(true);
			break;
		}

		return false;
	}

	/**
	 * Always shows the unlocked width icon, then swaps the two lockable built-in thumbnails
	 * between locked and unlocked forms from the AppConfig flags; it does nothing more when the
	 * list is missing or shows saved templates.
	 */
	private void updateStretchIcons() {
		((TextView) findViewById(R.id.process_tv_str_width)).setCompoundDrawablesWithIntrinsicBounds(
				0, R.drawable.icon40_str_width_w, 0, 0);

		if (templateHolder.getAdapter() == null || templateHolder.getState() != FilterListHolder.STATE_NORMAL) {
			return;
		}

		for (int i = 0; i < templateHolder.getAdapter().getItemCount(); i++) {
			LegacyItemData item = templateHolder.getAdapter().getItem(i);

			switch (item.imageResId) {
			case R.drawable.thumb_inv_triangle:
			case R.drawable.thumb_inv_triangle_locked:
				if (!AppConfig.unlockedInvTriangle) {
					item.imageResId = R.drawable.thumb_inv_triangle_locked;
				} else {
					item.imageResId = R.drawable.thumb_inv_triangle;
				}
				break;
			case R.drawable.thumb_long_legs:
			case R.drawable.thumb_long_legs_locked:
				if (!AppConfig.unlockedLongLegs) {
					item.imageResId = R.drawable.thumb_long_legs_locked;
				} else {
					item.imageResId = R.drawable.thumb_long_legs;
				}
				break;

			}
		}
		templateHolder.getAdapter().notifyDataSetChanged();
	}

	/**
	 * Feature a pending share will unlock (1 width, 2 long legs, 3 inverted triangle) and the time
	 * the chooser opened; onActivityResult reads both.
	 */
	int pendingShareType = 0;
	long shareStartTime = 0;

	/**
	 * On confirm, records the pending type and start time, opens a text share chooser with
	 * shareText, and writes the unlock preference as true straight away; onActivityResult clears
	 * it again if the share returns too quickly. Types 2 and 3 have their own keys and any other
	 * type uses s_width.
	 */
	private void showShareUnlockDialog(final int type) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(ProcessActivity.this,
				R.style.AppCompatAlertDialogStyle);
		dialog.setCancelable(true);
		dialog.setTitle(R.string.share_and_unlock);
		dialog.setMessage(R.string.share_and_unlock_desc);

		dialog.setPositiveButton(R.string.unlock_now, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String msg = shareText();
				pendingShareType = type;
				shareStartTime = System.currentTimeMillis();

				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
				shareIntent.setType("text/plain");
				startActivityForResult(Intent.createChooser(shareIntent,
						getResources().getText(R.string.send_to)), REQUEST_CODE_SHARE);

				String key;
				switch (type) {
				case 2:
					key = "s_longlegs";
					break;
				case 3:
					key = "s_invtriangle";
					break;
				default:
					key = "s_width";
					break;
				}

				PrefsStore prefs = new PrefsStore(getApplicationContext());
				prefs.putBoolean(key, true);
			}
		});
		dialog.setNegativeButton(android.R.string.cancel, null);
		dialog.create();
		dialog.show();
	}

	/**
	 * The processor resizes the BitmapPair in place and the same object goes to onResizeResult.
	 */
	class ResizeTask extends AsyncTask<BitmapPair, Integer, BitmapPair> {

		@Override
		protected BitmapPair doInBackground(BitmapPair... info) {
			AppConfig.getProcessor().resizeBitmap(info[0]);

			return info[0];
		}

		@Override
		protected void onPostExecute(BitmapPair result) {
			onResizeResult(result);
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			onResizeResult(null);
			super.onCancelled();
		}

	}

	/**
	 * A null pair, from cancellation, only hides progress and stays in the current mode.
	 */
	private void onResizeResult(BitmapPair info) {
		showProgress(false);

		if (info == null) {
			return;
		}
		surfaceView.setResizedImage(info);

		setMode(MODE_MAIN);

		surfaceView.invalidate();
	}

	/**
	 * Takes the surface's resize info; an unchanged size releases it and returns to main without
	 * marking the photo modified. Otherwise the resize runs in ResizeTask and the photo is marked
	 * modified before the result arrives.
	 */
	private void applyStretch() {
		BitmapPair ret = surfaceView.getResizeInfo();
		if (ret == null) {
			return;
		}

		if (ret.matchesSize()) {
			ret.release(); // not changed : delete resources
			setMode(MODE_MAIN);
			return;
		}

		showProgress(true);
		new ResizeTask().execute(ret);

		setModified(true);
	}

	/**
	 * Also deletes the skin-mask file that ColorEnhanceTask passes to the processor, on every call
	 * whichever way the flag goes.
	 */
	private void setModified(boolean modified) {
		isModified = modified;
		if (modified) {
			findViewById(R.id.process_iv_top_revert).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.process_iv_top_revert).setVisibility(View.INVISIBLE);
		}
		FileUtil.deleteFile(tempSkinPath());
	}

	/**
	 * On OK, reloads the photo from imageUri at outputSize as TYPE_REVERT, which replaces the base
	 * bitmap like the first load but is not saved to tempBasePath, and clears the modified flag at
	 * once.
	 */
	private void confirmRevert() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(ProcessActivity.this,
				R.style.AppCompatAlertDialogStyle);
		dialog.setTitle(R.string.revert);
		dialog.setMessage(R.string.revert_msg);
		dialog.setNegativeButton(android.R.string.cancel, null);
		dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				showProgress(true);
				LoadRequest lrq = new LoadRequest(LoadRequest.TYPE_REVERT, imageUri, outputSize.x, outputSize.y);
				new LoadRequestTask().execute(lrq);
				setModified(false);

			}
		});
		dialog.show();
	}

	/**
	 * Moves one step back from the current mode; from main it closes the screen, asking first when
	 * the photo was modified. Sub-steps that keep the same mode value, such as the guide warp
	 * toolbox, go back as their mode does.
	 */
	private void onBackAction() {
		if (isBusy) {
			return;
		}

		switch (mode) {
		case MODE_MAIN:
			if (isModified == true) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(ProcessActivity.this,
						R.style.AppCompatAlertDialogStyle);
				dialog.setTitle(R.string.leaving);
				dialog.setMessage(R.string.leaving_msg);
				dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				dialog.setNegativeButton(android.R.string.cancel, null);
				dialog.show();
			} else {
				finish();
			}
			break;
		case MODE_STRETCH:
			setMode(MODE_MAIN);
			break;
		case MODE_STRETCH_PROCESS:
			setMode(MODE_STRETCH);
			break;
		case MODE_BACKGROUND:
			setMode(MODE_MAIN);
			break;
		case MODE_BG_PROCESS:
			setMode(MODE_MAIN);
			break;
		case MODE_PARTIAL:
			setMode(MODE_MAIN);
			break;
		case MODE_PARTIAL_PG:
			setMode(MODE_PARTIAL);
			break;
		case MODE_PARTIAL_AG:
			setMode(MODE_PARTIAL_PG);
			surfaceView.clearTemplate();
			break;
		case MODE_GUIDE_EDIT:
			setMode(MODE_PARTIAL);
			break;
		case MODE_SHARE:
			setMode(MODE_MAIN);
			break;
		case MODE_COLOR_ENHANCE:
			setMode(MODE_MAIN);
			break;
		case MODE_FINGER_EDIT:
			setMode(MODE_MAIN);
			break;
		case MODE_ROTATION:
			setMode(MODE_MAIN);
			break;
		case MODE_FILTER:
			setMode(MODE_MAIN);
			break;
		case MODE_BG_BORDER:
			setMode(MODE_MAIN);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		onBackAction();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window flags and the no-title feature are set before setContentView, which the feature
		// request requires.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_process);

		analytics = FirebaseAnalytics.getInstance(this);

		// Without a readable URI the screen closes at once and nothing else is set up.
		imageUri = IntentUtil.getUriFromIntent(getIntent(), this);
		if (imageUri == null) {
			showErrorAndFinish("Bitmap error : please try again!");
			return;
		}

		// Consent is requested before the load; ads are created from its callback.
		initConsent();
		// While permission is still pending, onPermissionGranted starts the load later.
		if (ensureStoragePermission()) {
			loadImage();
		}
	}

	/**
	 * Set in onCreate; the banner click callback skips logging while it is null.
	 */
	private FirebaseAnalytics analytics = null;

	/**
	 * Releases the ad manager and every bitmap the surface holds before the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		if (adManager != null) {
			adManager.destroy(false);
			adManager = null;
		}

		if (surfaceView != null) {
			surfaceView.recycleAllBitmaps();
		}

		super.onDestroy();
	}

	/**
	 * Switches the trash button between its active and disabled looks.
	 */
	@Override
	public void onEnabledChanged(boolean isIn) {
		if (isIn == true) {
			findViewById(R.id.process_iv_trash).setBackgroundResource(
					R.drawable.selector_round_type1);
		} else {
			findViewById(R.id.process_iv_trash).setBackgroundResource(
					R.drawable.selector_round_disable1);
		}
	}

	/**
	 * Offsets from the touch pad move the surface's drawer.
	 */
	@Override
	public void onPoint(float offsetX, float offsetY) {
		if (surfaceView == null) {
			return;
		}

		surfaceView.moveDrawer(offsetX, offsetY);
	}

	@Override
	public void onClear() {
		if (surfaceView == null) {
			return;
		}
		surfaceView.endGesture();
	}

	/**
	 * When the drawer flag is set, highlights the move button and shows the notice for one second
	 * before fading it out; otherwise restores the button. The title is refreshed either way,
	 * because its text and colours depend on the same flag.
	 */
	private void updateFingerEditNotice() {
		if (surfaceView == null) {
			return;
		}

		if (surfaceView.isDrawerFlagSet()) {
			findViewById(R.id.process_linbtn_feu_move).setBackgroundResource(
					R.drawable.selector_process_feu_select);

			final LinearLayout linear = (LinearLayout) findViewById(R.id.process_lin_feu_notice);
			linear.setVisibility(View.VISIBLE);
			linear.postDelayed(new Runnable() {
				@Override
				public void run() {
					ViewAnimator.INSTANCE.fade(linear, getApplicationContext(), false, View.GONE);
				}
			}, 1000);
		} else {
			findViewById(R.id.process_linbtn_feu_move).setBackgroundResource(
					R.drawable.selector_process_feu);
		}

		updateTitleBar(mode);
	}

	@Override
	public void onVisibilityChanged(boolean isStartOCV) {
		// The argument is not used; every call shows the undo button.
		setUndoVisible(true);
	}

	private void setUndoVisible(boolean visible) {
		if (visible) {
			findViewById(R.id.process_linbtn_feu_undo).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.process_linbtn_feu_undo).setVisibility(View.INVISIBLE);
		}

	}

	private void setPagUpperVisible(boolean visible) {
		if (visible == true) {
			findViewById(R.id.process_lin_pag_upper).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.process_lin_pag_upper).setVisibility(View.GONE);
		}
	}

	/**
	 * Created in showAdvertise from the consent callback; null before that and after onDestroy.
	 */
	private AdManager adManager = null;

	ConsentManager consentManager = null;
	/**
	 * Loaded by loadPrefs, changed by setBgTool and saved by saveSmartCutPref.
	 */
	boolean useSmartCut = false;
	
	
	private void initConsent() {
		consentManager = new ConsentManager(this, new ConsentCallback() {

			@Override
			public void onConsentResult(boolean isFirst, ConsentStatus status) {
				showAdvertise(isFirst, status == ConsentStatus.PERSONALIZED);
			}
		});
	}

	/**
	 * No ads when AppConfig.noAds is set; otherwise builds the ad manager in the ad box,
	 * personalized only when consent was PERSONALIZED.
	 */
	private void showAdvertise(boolean isFirst, boolean isPersonalized) {
		if (AppConfig.noAds == true) {
			return;
		}

		LinearLayout linAdBox = (LinearLayout) findViewById(R.id.process_lin_advertise);
		adManager = new AdManager(this, this, linAdBox, AppConfig.adUnitType, isPersonalized, isFirst);
	}

	private void saveShareBitmap() {
		Bitmap bitmap = surfaceView.getShareDrawerBitmap();
		if (bitmap == null) {
			return;
		}

		FileUtil.INSTANCE.saveJpegImage(this, bitmap);
	}

	/**
	 * The ad manager, when present, follows the activity's pause here and its resume below.
	 */
	@Override
	protected void onPause() {
		if (adManager != null) {
			adManager.pause(true);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (adManager != null) {
			adManager.showAd();
		}
	}

	/**
	 * Logs a select_content analytics event for taps on the popup banner, with a fixed
	 * content_type instead of the callback's contentType.
	 */
	private void initMoreApp() {
		moreAppManager = new PopupBannerView(this, this);
		moreAppManager.setOnMoreAppClickListener(new OnMoreAppClickListener() {

			@Override
			public void onAppClicked(String itemId, String itemName, String contentType) {

				if (analytics == null) {
					return;
				}

				Bundle bundle = new Bundle();
				bundle.putString("item_id", itemId);
				bundle.putString("item_name", itemName);
				bundle.putString("content_type", "proc_bodyps");
				analytics.logEvent("select_content", bundle);
			}
		});
	}

	/**
	 * Creates the background list once, filled by CutBackgrounds. A tap sets the drawer's view
	 * mode to the item's id, refreshes the step buttons and reruns background processing.
	 */
	private void initBgProcessList() {
		if (backgroundFilters.getAdapter() == null) {
			ArrayList<LegacyItemData> list = new ArrayList<>();
			backgroundFilters.setAdapter(new LegacyItemAdapter(this, R.layout.list_item_background_filter,
					R.id.background_listfilter_iv, R.id.background_listfilter_tv, list,
					AppConfig.thumbSize));

			CutBackgrounds.addBackgroundItems(this, backgroundFilters.getAdapter());
		}

		if (backgroundFilters.recyclerView == null) {
			backgroundFilters.recyclerView = (RecyclerView) findViewById(
					R.id.process_recyc_bgp_filter);
			backgroundFilters.recyclerView.setAdapter(backgroundFilters.getAdapter());

			backgroundFilters.setupLayoutManager(getWindowManager(), this);

			final RecyclerView imageListView = backgroundFilters.recyclerView;

			imageListView.addOnItemTouchListener(new RecyclerItemTouchListener(this, imageListView,
					new RecyclerItemTouchListener.OnItemClickListener() {

						@Override
						public void onItemClick(View view, int position) {
							if (isBusy) {
								return;
							}

							surfaceView.getBackgroundDrawer()
									.setViewMode(backgroundFilters.getAdapter().getItem(position).itemId);
							updateBgProcessStepButtons();
							runBgProcessTask();

							backgroundFilters.selectPosition(position);
						}

						@Override
						public void onItemLongClick(View view, int position) {
						}
					}));
		}

	}

	/**
	 * Runs BackgroundTask on the drawer's preview bitmap with its view mode, tool mode and mask
	 * bounds. A non-null result becomes the drawer's base bitmap and the surface redraws through
	 * the handler; a null one only hides progress.
	 */
	private void runBgProcessTask() {
		BackgroundDrawer drawer = surfaceView.getBackgroundDrawer();
		if (drawer == null) {
			return;
		}
		int type = drawer.getViewMode();

		showProgress(true);

		BackgroundTask task = new BackgroundTask(ProcessActivity.this, drawer.getPreviewBitmap(),
				type, drawer.getToolMode(), drawer.getMaskBounds());
		task.setListener(new ResultCallback<Bitmap>() {

			@Override
			public void onResult(Bitmap result) {
				showProgress(false);
				if (result != null) {
					surfaceView.getBackgroundDrawer().setBaseBitmap(result);
					handler.sendEmptyMessage(0);
				}
			}
		});
		task.execute(type);

	}

	/**
	 * resetPath clears the drawer's cut path, then the auto-cut icon is refreshed from the
	 * surface.
	 */
	private void runAutoCut() {
		BackgroundDrawer drawer = surfaceView.getBackgroundDrawer();
		if (drawer == null) {
			return;
		}

		drawer.resetPath();
		updateAutoCutButton();
	}

	/**
	 * Flips the drawer's hidden state and updates the move button to match.
	 */
	private void toggleBgMove() {
		BackgroundDrawer drawer = surfaceView.getBackgroundDrawer();
		if (drawer == null) {
			return;
		}

		drawer.toggleHidden();
		updateBgMoveButton();
	}

	private void updateBgMoveButton() {
		BackgroundDrawer drawer = surfaceView.getBackgroundDrawer();
		if (drawer == null) {
			return;
		}

		if (drawer.isHiddenState()) {
			findViewById(R.id.process_linbtn_bgs_move).setBackgroundResource(
					R.drawable.selector_process_feu_select);
		} else {
			findViewById(R.id.process_linbtn_bgs_move).setBackgroundResource(
					R.drawable.selector_process_feu);
		}
	}

	/**
	 * Steps 1 to 5 set the drawer's tool mode, which runBgProcessTask passes to BackgroundTask,
	 * then processing reruns.
	 */
	private void setBgProcessStep(int value) {
		BackgroundDrawer drawer = surfaceView.getBackgroundDrawer();
		if (drawer == null) {
			return;
		}

		drawer.setToolMode(value);

		updateBgProcessStepButtons();
		runBgProcessTask();
	}

	/**
	 * The step row shows only for backgrounds CutBackgrounds reports as textured; INVISIBLE keeps
	 * its space. Tool mode k highlights button k-1, so mode 3 lights the third button and a mode
	 * outside 1 to 5 lights none.
	 */
	private void updateBgProcessStepButtons() {
		BackgroundDrawer drawer = surfaceView.getBackgroundDrawer();
		if (drawer == null) {
			return;
		}

		boolean visible = CutBackgrounds.isTexturedBackground(drawer.getViewMode());
		if (visible) {
			findViewById(R.id.process_lin_bgp_intense_box).setVisibility(View.VISIBLE);

			int[] vRes = {
					R.id.process_linbtn_bgprocess_step1,
					R.id.process_linbtn_bgprocess_step2,
					R.id.process_linbtn_bgprocess_step3,
					R.id.process_linbtn_bgprocess_step4,
					R.id.process_linbtn_bgprocess_step5
			};

			int step = drawer.getToolMode();
			for (int i = 0; i < vRes.length; i++) {
				if (step - 1 == i) {
					findViewById(vRes[i]).setBackgroundResource(
							R.drawable.selector_process_feu_select);
				} else {
					findViewById(vRes[i]).setBackgroundResource(
							R.drawable.selector_process_feu);
				}
			}

		} else {
			findViewById(R.id.process_lin_bgp_intense_box).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Goes back to border editing if the lasso mask saved at bgMaskPath loads, otherwise to the
	 * main mode.
	 */
	private void onBgProcessBack() {
		BackgroundDrawer drawer = surfaceView.getBackgroundDrawer();
		if (drawer == null) {
			return;
		}

		if (!drawer.loadLassoMask(bgMaskPath())) {
			setMode(MODE_MAIN);
		} else {
			setMode(MODE_BG_BORDER);
			surfaceView.invalidate();
		}
	}

	/**
	 * Persists the current smart-cut choice; called only from the final OK of background
	 * processing.
	 */
	private void saveSmartCutPref() {
		new PrefsStore(getApplicationContext()).putBoolean("bg_use_smartcut", useSmartCut);
	}

	protected void initBgListeners() {
		View.OnClickListener click = createToolClickListener();
		
		findViewById(R.id.process_linbtn_bg_cancel).setOnClickListener(click);
		findViewById(R.id.process_linbtn_bg_smart).setOnClickListener(click);
		findViewById(R.id.process_linbtn_bg_lasso).setOnClickListener(click);
		findViewById(R.id.process_linbtn_bg_brush).setOnClickListener(click);
		findViewById(R.id.process_linbtn_bg_next).setOnClickListener(click);
		findViewById(R.id.process_linbtn_bgs_move).setOnClickListener(click);
		findViewById(R.id.process_linbtn_bgs_auto).setOnClickListener(click);
		findViewById(R.id.process_linbtn_bgup_add).setOnClickListener(click);
		findViewById(R.id.process_linbtn_bgup_sub).setOnClickListener(click);
		findViewById(R.id.process_linbtn_bgup_undo).setOnClickListener(click);
		findViewById(R.id.process_linbtn_bgup_redo).setOnClickListener(click);
		findViewById(R.id.process_linbtn_bgup_help).setOnClickListener(click);
		findViewById(R.id.process_linbtn_bgborder_back).setOnClickListener(click);
		findViewById(R.id.process_linbtn_bgborder_normal).setOnClickListener(click);
		findViewById(R.id.process_linbtn_bgborder_sb).setOnClickListener(click);
		findViewById(R.id.process_linbtn_bgborder_outline).setOnClickListener(click);
		findViewById(R.id.process_linbtn_bgborder_next).setOnClickListener(click);
		findViewById(R.id.process_linbtn_bgborder_step1).setOnClickListener(click);
		findViewById(R.id.process_linbtn_bgborder_step2).setOnClickListener(click);
		findViewById(R.id.process_linbtn_bgborder_step3).setOnClickListener(click);
		findViewById(R.id.process_linbtn_bgborder_step4).setOnClickListener(click);
		findViewById(R.id.process_linbtn_bgborder_step5).setOnClickListener(click);
		findViewById(R.id.process_linbtn_bgborder_save).setOnClickListener(click);
		findViewById(R.id.process_linbtn_bgprocess_back).setOnClickListener(click);
		findViewById(R.id.process_linbtn_bgprocess_open).setOnClickListener(click);
		findViewById(R.id.process_linbtn_bgprocess_step1).setOnClickListener(click);
		findViewById(R.id.process_linbtn_bgprocess_step2).setOnClickListener(click);
		findViewById(R.id.process_linbtn_bgprocess_step3).setOnClickListener(click);
		findViewById(R.id.process_linbtn_bgprocess_step4).setOnClickListener(click);
		findViewById(R.id.process_linbtn_bgprocess_step5).setOnClickListener(click);
		findViewById(R.id.process_linbtn_bgprocess_ok).setOnClickListener(click);
		
		// Starts at 40, the value setBgTool gives the brush; like the finger-edit bar it enables
		// the drawer only while dragged.
		seekBarBgs = (SeekBar) findViewById(R.id.process_seekbar_bgs);
		seekBarBgs.setProgress(40);
		seekBarBgs.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (isBusy) {
					return;
				}
				
				surfaceView.setDrawerEnabled(false);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if (isBusy) {
					return;
				}
				
				surfaceView.setDrawerEnabled(true);
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (isBusy) {
					return;
				}
				
				if (surfaceView != null) {
					surfaceView.adjustDrawer(progress);
				}
			}
		});
	}
	
	/**
	 * Maps the button to a path type: smart 1, lasso 2, brush 4. When canSwitchTo returns true for
	 * that type the switch waits for OK in a dialog; otherwise setBgTool runs at once.
	 */
	protected void onBgToolClick(final int id) {
		BackgroundDrawer drawer = surfaceView.getBackgroundDrawer();
		if (drawer == null) {
			return;
		}

		int type = 2;

		if (id == R.id.process_linbtn_bg_brush) {
			type = 4;
		} else if (id == R.id.process_linbtn_bg_smart) {
			type = 1;
		}

		boolean isUse = drawer.canSwitchTo(type);

		if (isUse == true) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(ProcessActivity.this,
					R.style.AppCompatAlertDialogStyle);
			dialog.setTitle(R.string.bgs_changing_mode);
			dialog.setMessage(R.string.bgs_history_reset);

			dialog.setNegativeButton(android.R.string.cancel, null);
			dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					setBgTool(id);
				}
			});
			dialog.show();
		} else {
			setBgTool(id);
		}
	}

	/**
	 * Help type 0 goes with smart cut (path type 1) and 1 with lasso (path type 2); other path
	 * types open help without the extra.
	 */
	private void openHelp() {
		BackgroundDrawer drawer = surfaceView.getBackgroundDrawer();
		if (drawer == null) {
			return;
		}

		int type = drawer.getPathType();

		Intent intent = new Intent(this, HelpActivity.class);
		switch (type) {
		case 1:
			intent.putExtra("helptype", 0);
			break;
		case 2:
			intent.putExtra("helptype", 1);
			break;
		}

		startActivity(intent);
	}

	/**
	 * Common commit step for several modes: rotateBaseBitmap on the surface, then mark the photo
	 * modified, which also shows revert and drops the skin-mask file.
	 */
	private void commitSurface() {
		surfaceView.rotateBaseBitmap();
		setModified(true);
	}

	/**
	 * Shows the touch pad on the requested side or hides it. In addRule, -1 is RelativeLayout.TRUE
	 * and 0 removes the rule, so only one side alignment stays set.
	 */
	@Override
	public void onStateChanged(boolean visible, boolean isLeft) {
		if (touchPad == null)
			return;

		if (visible == true) {
			touchPad.setVisibility(View.VISIBLE);

			RelativeLayout.LayoutParams rs = (RelativeLayout.LayoutParams) touchPad.getLayoutParams();

			if (isLeft == true) { // force left
				rs.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
				rs.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			} else { // force right
				rs.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
				rs.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
			}
			touchPad.setLayoutParams(rs);
		} else {

			touchPad.setVisibility(View.GONE);
		}
	}

	/**
	 * Undo and redo icons switch between enabled and disabled forms from the drawer's canUndo and
	 * canRedo.
	 */
	private void updateBgUndoRedo() {
		BackgroundDrawer drawer = surfaceView.getBackgroundDrawer();
		if (drawer == null) {
			return;
		}

		if (drawer.canUndo() == true) {
			findViewById(R.id.process_iv_bgup_undo).setBackgroundResource(
					R.drawable.icon48_bgs_undo);
		} else {

			findViewById(R.id.process_iv_bgup_undo).setBackgroundResource(
					R.drawable.icon48_bgs_undo_d);
		}

		if (drawer.canRedo() == true) {
			findViewById(R.id.process_iv_bgup_redo).setBackgroundResource(
					R.drawable.icon48_bgs_redo);
		} else {

			findViewById(R.id.process_iv_bgup_redo).setBackgroundResource(
					R.drawable.icon48_bgs_redo_d);
		}
	}

	/**
	 * Runs SmartCutTask on the drawer's mask 2 with the background cache prefix; a non-null result
	 * replaces the drawer's mask, refreshes undo and redo and redraws. The drawer is fetched again
	 * in the callback instead of reusing the one captured here.
	 */
	@Override
	public void onCancel() {
		BackgroundDrawer drawer = surfaceView.getBackgroundDrawer();
		if (drawer == null) {
			return;
		}

		showProgress(true);

		SmartCutTask task = new SmartCutTask(this,
				drawer.getMask(2),
				bgCachePath());
		task.setListener(new ResultCallback<Bitmap>() {

			@Override
			public void onResult(Bitmap result) {
				showProgress(false);
				if (result == null) {
					return;
				}

				BackgroundDrawer drawer = surfaceView.getBackgroundDrawer();
				if (drawer == null) {
					return;
				}
				drawer.setMaskBitmap(result);
				updateBgUndoRedo();
				surfaceView.invalidate();
			}
		});
		task.execute(0);
	}

	/**
	 * Removes the cache files named from the bgCachePath prefix and the saved mask file.
	 */
	private void deleteBgCacheFiles() {
		FileUtil.deleteFile(bgCachePath() + "_cm.jpg");
		FileUtil.deleteFile(bgCachePath() + "_cb.jpg");
		FileUtil.deleteFile(bgCachePath() + "_cmb.jpg");
		FileUtil.deleteFile(bgMaskPath());
	}

	/**
	 * Refills the list from GuideCatalog, first setting each lockable thumbnail to match the
	 * unlock flags. Each guide's index in getGuides is passed as the first addItem argument, the
	 * value loadTemplateItem later hands to getGuide.
	 */
	private void loadBgTemplateList() {
		if (templateHolder.getAdapter() == null) {
			return;
		}

		templateHolder.getAdapter().clearItems();

		List<GuideCatalog.GuideInfo> list = templateList.getGuides();
		for (int i = 0; i < list.size(); i++) {
			GuideCatalog.GuideInfo item = list.get(i);
			switch (item.getThumbRes()) {
			case R.drawable.thumb_inv_triangle:
			case R.drawable.thumb_inv_triangle_locked:
				if (!AppConfig.unlockedInvTriangle) {
					item.setThumbRes(R.drawable.thumb_inv_triangle_locked);
				} else {
					item.setThumbRes(R.drawable.thumb_inv_triangle);
				}
				break;
			case R.drawable.thumb_long_legs:
			case R.drawable.thumb_long_legs_locked:
				if (!AppConfig.unlockedLongLegs) {
					item.setThumbRes(R.drawable.thumb_long_legs_locked);
				} else {
					item.setThumbRes(R.drawable.thumb_long_legs);
				}
				break;

			}
			templateHolder.getAdapter().addItem(i, item.getThumbRes(), "",
					item.getName(getResources()));
		}
	}

	/**
	 * Prefix for the background cache files, to which callers append suffixes. Example:
	 * bgCacheFilePath(3) gives <cache>/bg_cache3.png and bgMaskPath gives
	 * <cache>/bg_cache_mask.jpg.
	 */
	private String bgCachePath() {
		return FileUtil.getCacheFolder(this) + File.separator + "bg_cache";
	}

	private String bgMaskPath() {
		return bgCachePath() + "_mask.jpg";
	}

	private String bgCacheFilePath(int position) {
		return bgCachePath() + String.valueOf(position) + ".png";
	}

	private String tempBasePath() {
		return FileUtil.getCacheFolder(this) + File.separator + "_tmp_base.jpg";
	}

	/**
	 * No trailing separator: callers append item ids straight to the folder name.
	 */
	private String previewDirPath() {
		return FileUtil.getCacheFolder(this) + File.separator + "preview";
	}

	private String tempSkinPath() {
		return FileUtil.getCacheFolder(this) + File.separator + "_tmpskin_base.jpg";
	}

	/**
	 * Path types 1 and 2 show the help button, 4 hides it, and any other type leaves it as it was.
	 */
	private void updateBgHelpButton() {
		BackgroundDrawer drawer = surfaceView.getBackgroundDrawer();
		if (drawer == null) {
			return;
		}

		// lassocut, smartcut
		int type = drawer.getPathType();

		View vhelp = findViewById(R.id.process_linbtn_bgup_help);

		switch (type) {
		case 1:
		case 2: {
			vhelp.setVisibility(View.VISIBLE);
			break;
		}
		case 4: {
			vhelp.setVisibility(View.INVISIBLE);
			break;
		}
		default:
			break;
		}
	}

	private void prepareBackground() {
		// the photo at the mask's size, for the smart and edge-snapping cuts
		BackgroundDrawer drawer = surfaceView.getBackgroundDrawer();
		if (drawer != null) {
			BackgroundCacheHelper.cacheBackground(drawer.getBaseBitmap(), bgCachePath());
		}
		// With the smart-cut preference on, the drawer is switched to the smart tool too;
		// otherwise it keeps its current tool.
		if (useSmartCut) {
			setBgTool(R.id.process_linbtn_bg_smart);
		}
	}

	/**
	 * Highlights add or sub and tints both icons to match; any id other than add is treated as sub
	 * for the tint.
	 */
	private void selectBgUpperButton(int rid) {
		findViewById(rid).setBackgroundResource(R.color.bgs_upper_select);

		if (rid != R.id.process_linbtn_bgup_add) {
			findViewById(R.id.process_linbtn_bgup_add).setBackgroundResource(
					R.color.bgs_upper_unselect);
		}
		if (rid != R.id.process_linbtn_bgup_sub) {
			findViewById(R.id.process_linbtn_bgup_sub).setBackgroundResource(
					R.color.bgs_upper_unselect);
		}

		if (rid == R.id.process_linbtn_bgup_add) {
			((ImageView) findViewById(R.id.process_iv_bgup_add)).setColorFilter(ContextCompat.getColor(this, R.color.bgs_upper_select_icon));
			((ImageView) findViewById(R.id.process_iv_bgup_sub)).setColorFilter(ContextCompat.getColor(this, R.color.bgs_upper_unselect_icon));
		} else {
			((ImageView) findViewById(R.id.process_iv_bgup_add)).setColorFilter(ContextCompat.getColor(this, R.color.bgs_upper_unselect_icon));
			((ImageView) findViewById(R.id.process_iv_bgup_sub)).setColorFilter(ContextCompat.getColor(this, R.color.bgs_upper_select_icon));
		}
	}

	private void selectBgToolButton(int rid) {
		findViewById(rid).setBackgroundResource(R.drawable.selector_process_toolbtn_select);

		if (rid != R.id.process_linbtn_bg_smart) {
			findViewById(R.id.process_linbtn_bg_smart).setBackgroundResource(
					R.drawable.selector_process_toolbtn);
		}
		if (rid != R.id.process_linbtn_bg_lasso) {
			findViewById(R.id.process_linbtn_bg_lasso).setBackgroundResource(
					R.drawable.selector_process_toolbtn);
		}
		if (rid != R.id.process_linbtn_bg_brush) {
			findViewById(R.id.process_linbtn_bg_brush).setBackgroundResource(
					R.drawable.selector_process_toolbtn);
		}
	}

	/**
	 * processToBorder writes the mask to bgMaskPath and reports whether the area is big enough; if
	 * so border mode starts and the border task runs, otherwise a message says the area is too
	 * small.
	 */
	private void onBgNext() {
		BackgroundDrawer drawer = surfaceView.getBackgroundDrawer();
		if (drawer == null) {
			return;
		}

		boolean v = drawer.processToBorder(bgMaskPath());
		if (v == true) {
			setMode(MODE_BG_BORDER);
			runBgCutTask();
		} else {
			AlertDialog.Builder option = new AlertDialog.Builder(ProcessActivity.this,
					R.style.AppCompatAlertDialogStyle);
			option.setMessage(R.string.bg_small_area);
			option.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			option.show();
		}
	}

	/**
	 * Restores the cut mask saved at bgMaskPath and returns to cutting with the tool matching the
	 * drawer's path type (1 smart, 4 brush, anything else lasso); if nothing can be restored it
	 * goes back to the main mode.
	 */
	private void onBgBorderBack() {
		BackgroundDrawer drawer = surfaceView.getBackgroundDrawer();
		if (drawer == null) {
			return;
		}

		if (!drawer.restoreMaskFromCache(bgMaskPath())) {
			setMode(MODE_MAIN);
		} else {
			setMode(MODE_BACKGROUND);

			int type = drawer.getPathType();
			int rid = R.id.process_linbtn_bg_lasso;
			if (type == 1) {
				rid = R.id.process_linbtn_bg_smart;
			} else if (type == 4) {
				rid = R.id.process_linbtn_bg_brush;
			}
			setBgTool(rid);
			surfaceView.invalidate();
		}
	}

	/**
	 * Brush sets index 4, hides the background and sets the bar to 40; lasso (index 2) and smart
	 * (index 1) show it and use 20. The bar change reaches adjustDrawer through its listener
	 * unless busy. useSmartCut follows the choice but is saved only on the final OK, an unknown id
	 * changes only the button refresh, and help opens the first time a cut tool is chosen.
	 */
	private void setBgTool(int rid) {
		if (rid == R.id.process_linbtn_bg_brush) {
			surfaceView.setBackgroundIndex(4);
			surfaceView.setBackgroundVisible(false);
			seekBarBgs.setProgress(40);
			useSmartCut = false;
		} else if (rid == R.id.process_linbtn_bg_lasso) {
			surfaceView.setBackgroundIndex(2);
			surfaceView.setBackgroundVisible(true);
			seekBarBgs.setProgress(20);
			useSmartCut = false;
		} else if (rid == R.id.process_linbtn_bg_smart) {
			surfaceView.setBackgroundIndex(1);
			surfaceView.setBackgroundVisible(true);
			seekBarBgs.setProgress(20);
			useSmartCut = true;
		}

		selectBgToolButton(rid);
		updateAutoCutButton();
		updateBgUndoRedo();

		updateBgHelpButton();

		if (checkHelpShown()) {
			openHelp();
		}
	}

	/**
	 * Returns true only the first time for lasso (path type 2) and smart cut (path type 1),
	 * recording that in preferences; other types never open help.
	 */
	private boolean checkHelpShown() {
		BackgroundDrawer drawer = surfaceView.getBackgroundDrawer();
		if (drawer == null) {
			return false;
		}

		int type = drawer.getPathType();

		PrefsStore pref = new PrefsStore(getApplicationContext());

		switch (type) {
		case 2:
			if (!pref.getBoolean("help_lassocut")) {
				pref.putBoolean("help_lassocut", true);
				return true;
			}
			break;
		case 1:
			if (!pref.getBoolean("help_smartcut")) {
				pref.putBoolean("help_smartcut", true);
				return true;
			}
			break;
		default:
		}
		return false;
	}

	/**
	 * Refills the list with saved templates from the database. Column 0 is the id, 1 the name and
	 * 2 the save time, shown as dd/MM/yyyy; the image is given as -1 and rows with an empty name
	 * are skipped. Cursor and database are closed on both paths.
	 */
	private void loadHistoryList() {
		if (templateHolder.getAdapter() == null) {
			return;
		}

		templateHolder.getAdapter().clearItems();

		DatabaseAdapter dbhelper = new DatabaseAdapter(getApplicationContext());
		dbhelper.open();
		Cursor cursor = dbhelper.queryRecentLocalHist();

		// With no rows the list stays empty after the clear above.
		if (cursor.getCount() == 0) {
			cursor.close();
			dbhelper.close();
			return;
		}

		cursor.moveToFirst();
		for (; !cursor.isAfterLast(); cursor.moveToNext()) {
			long id = cursor.getLong(0);
			String name = cursor.getString(1);
			long savedDate = cursor.getLong(2);
			String templatePath = cursor.getString(3);
			String orgPath = cursor.getString(4);
			int width = cursor.getInt(5);
			int height = cursor.getInt(6);

			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
			String date = formatter.format(new Date(savedDate));

			if (name != null && name.length() > 0) {
				templateHolder.getAdapter().addItem((int) id, -1, name, date);
			}
		}
		cursor.close();
		dbhelper.close();
	}

	/**
	 * Highlights the guide-edit button for flags 0 to 3, the values the gpa buttons pass to
	 * setGPEditMode; other flags change nothing.
	 */
	@Override
	public void onLevelChanged(int flag) {
		switch (flag) {
		case 3:
			findViewById(R.id.process_linbtn_gpa_add).setBackgroundResource(
					R.drawable.selector_process_toolbtn);
			findViewById(R.id.process_linbtn_gpa_add_line).setBackgroundResource(
					R.drawable.selector_process_toolbtn);
			findViewById(R.id.process_linbtn_gpa_add_straight).setBackgroundResource(
					R.drawable.selector_process_toolbtn);
			findViewById(R.id.process_linbtn_gpa_edit).setBackgroundResource(
					R.drawable.selector_process_toolbtn_select);
			break;
		case 0:
			findViewById(R.id.process_linbtn_gpa_add).setBackgroundResource(
					R.drawable.selector_process_toolbtn_select);
			findViewById(R.id.process_linbtn_gpa_add_line).setBackgroundResource(
					R.drawable.selector_process_toolbtn);
			findViewById(R.id.process_linbtn_gpa_add_straight).setBackgroundResource(
					R.drawable.selector_process_toolbtn);
			findViewById(R.id.process_linbtn_gpa_edit).setBackgroundResource(
					R.drawable.selector_process_toolbtn);
			break;
		case 1:
			findViewById(R.id.process_linbtn_gpa_add).setBackgroundResource(
					R.drawable.selector_process_toolbtn);
			findViewById(R.id.process_linbtn_gpa_add_line).setBackgroundResource(
					R.drawable.selector_process_toolbtn_select);
			findViewById(R.id.process_linbtn_gpa_add_straight).setBackgroundResource(
					R.drawable.selector_process_toolbtn);
			findViewById(R.id.process_linbtn_gpa_edit).setBackgroundResource(
					R.drawable.selector_process_toolbtn);
			break;
		case 2:
			findViewById(R.id.process_linbtn_gpa_add).setBackgroundResource(
					R.drawable.selector_process_toolbtn);
			findViewById(R.id.process_linbtn_gpa_add_line).setBackgroundResource(
					R.drawable.selector_process_toolbtn);
			findViewById(R.id.process_linbtn_gpa_add_straight).setBackgroundResource(
					R.drawable.selector_process_toolbtn_select);
			findViewById(R.id.process_linbtn_gpa_edit).setBackgroundResource(
					R.drawable.selector_process_toolbtn);
			break;
		default:
			break;
		}
	}

	/**
	 * Runs CutTask with the result, a mutable RGB_565 copy of mask 1, mask 2 and a cache file
	 * named by result.shapeType. A non-null result sets the drawer's mask and the surface's cut
	 * path settings, then refreshes undo and redo.
	 */
	@Override
	public void onSelect(CutSnapshot result) {
		BackgroundDrawer drawer = surfaceView.getBackgroundDrawer();
		if (drawer == null) {
			return;
		}

		Bitmap base = drawer.getMask(1).copy(Bitmap.Config.RGB_565, true);

		Bitmap cuted = drawer.getMask(2);

		if (base == null) {
			return;
		}

		if (cuted == null) {
			return;
		}

		showProgress(true);

		CutTask task = new CutTask(ProcessActivity.this, result,
				base, cuted, bgCachePath(),
				bgCacheFilePath(result.shapeType));
		task.setListener(new ResultCallback<CutTask.CutResult>() {

			@Override
			public void onResult(CutTask.CutResult result) {
				showProgress(false);

				BackgroundDrawer drawer = surfaceView.getBackgroundDrawer();
				if (drawer == null) {
					return;
				}

				if (result != null) {
					handler.sendEmptyMessage(0);
					drawer.setMaskBitmap(result.bitmap);
					surfaceView.setCutPathInput(result.cutSettings);
					updateBgUndoRedo();
				}
			}
		});
		task.execute(0);
	}

	/**
	 * Runs BorderProcessTask on the drawer's bitmap and mask 1 with its mask style and tool mode;
	 * the result becomes the drawer's base bitmap and the surface redraws through the handler.
	 */
	private void runBgCutTask() {
		BackgroundDrawer drawer = surfaceView.getBackgroundDrawer();
		if (drawer == null) {
			return;
		}

		showProgress(true);

		BorderProcessTask task = new BorderProcessTask(this, drawer.getBitmap(), drawer.getMask(1),
				drawer.getMaskStyle(), drawer.getToolMode(), 1, 1);

		task.setListener(new ResultCallback<Bitmap>() {

			@Override
			public void onResult(Bitmap result) {
				BackgroundDrawer drawer = surfaceView.getBackgroundDrawer();
				if (drawer != null) {
					drawer.setBaseBitmap(result);
				}

				showProgress(false);
				handler.sendEmptyMessage(0);
			}
		});
		task.execute(0);
	}

	/**
	 * Only for saved templates: deletes the database row for the item's id, the item's image file
	 * and the list entry.
	 */
	private void deleteHistory(int position) {
		if (templateHolder.getState() != FilterListHolder.STATE_EDIT) {
			return;
		}

		LegacyItemData item = templateHolder.getAdapter().getItem(position);
		if (item == null) {
			return;
		}

		DatabaseAdapter dbhelper = new DatabaseAdapter(getApplicationContext());
		dbhelper.open();
		dbhelper.deleteLocalHistByUid(item.itemId);
		dbhelper.close();

		FileUtil.deleteFile(item.imagePath);
		templateHolder.getAdapter().removeItemById(item.itemId);
		templateHolder.getAdapter().notifyDataSetChanged();
	}

	/**
	 * The first option of the edit menu deletes the long-pressed template; the others do nothing
	 * here.
	 */
	private void showHistoryDialog(final int position) {
		AlertDialog.Builder options = new AlertDialog.Builder(ProcessActivity.this,
				R.style.AppCompatAlertDialogStyle);
		options.setTitle(R.string.app_name);
		options.setItems(R.array.main_history_edit, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					deleteHistory(position);
				}
			}
		});
		options.setNegativeButton(android.R.string.cancel, null);
		options.create();
		options.show();
	}

	/**
	 * Negative ids are ignored. In STATE_NORMAL the id picks a built-in guide; in STATE_EDIT it
	 * picks a database row. Both switch to MODE_PARTIAL_PG and then set the warp draw mode,
	 * because setMode leaves the draw mode alone for that mode.
	 */
	private void loadTemplateItem(int listId) {
		if (listId < 0) {
			return;
		}
		int state = templateHolder.getState();

		switch (state) {
		case FilterListHolder.STATE_NORMAL: {

			GuideCatalog.GuideInfo item = templateList.getGuide(listId);
			if (item == null) {
				return;
			}

			setMode(MODE_PARTIAL_PG);
			surfaceView.setCurrentDrawMode(ResultSurfaceView.MODE_WARP);
			surfaceView.loadTemplate(item.getGuideRes(), item.getMData(), item.getMDataApply(),
					item.getWidth(), item.getHeight());
			break;
		}
		case FilterListHolder.STATE_EDIT: {
			DatabaseAdapter dbhelper = new DatabaseAdapter(getApplicationContext());
			dbhelper.open();

			String templatePath = null;
			String orgPath = null;
			int width = SurgeryGuideView.CANVAS_WIDTH;
			int height = SurgeryGuideView.CANVAS_HEIGHT;
			Cursor cursor = dbhelper.queryLocalHistByUid(listId);
			// A missing row keeps the canvas-size defaults above and a null templatePath, so
			// nothing loads.
			if (cursor.moveToFirst()) {
				templatePath = cursor.getString(3);
				orgPath = cursor.getString(4);
				width = cursor.getInt(5);
				height = cursor.getInt(6);
			}
			cursor.close();
			dbhelper.close();

			if (templatePath != null) {
				setMode(MODE_PARTIAL_PG);
				surfaceView.setCurrentDrawMode(ResultSurfaceView.MODE_WARP);
				surfaceView.loadTemplate(0, templatePath, orgPath, width, height);
			}
			break;
		}
		}
	}

	private void loadUriDebug() {
		if (imageUri == null) {
			return;
		}

		RequestOptions op = RequestOptions.skipMemoryCacheOf(true)
				.diskCacheStrategy(DiskCacheStrategy.NONE);

		RequestBuilder<Size2> request = Glide.with(getBaseContext())
				.as(Size2.class).apply(op);

		request.load(imageUri).into(new CustomTarget<Size2>() {
			@Override
			public void onLoadCleared(@Nullable Drawable placeholder) {
			}

			@Override
			public void onResourceReady(@NonNull Size2 resource, @Nullable Transition<? super Size2> transition) {
			}

		});
	}

	private void requestSurfaceLayout(int value) {
		surfaceView.requestLayout();
	}

	/**
	 * Works only while a OpacityLayer is current. The drawer's source bitmap is enhanced in
	 * place by the task. The button is highlighted at once, before the result arrives.
	 */
	private void applyColorEnhance(int resourceId, final int type) {
		if (surfaceView == null) {
			return;
		}

		if (surfaceView.getCurrentDrawer() == null) {
			return;
		}

		if (surfaceView.getCurrentDrawer() instanceof OpacityLayer == false) {
			return;
		}

		showProgress(true);

		OpacityLayer drawer = (OpacityLayer) surfaceView.getCurrentDrawer();

		ColorEnhanceParams params = new ColorEnhanceParams();
		// getResultBitmap(true) supplies the bitmap the task enhances; onEnhanceResult swaps it
		// into the drawer.
		params.bitmap = drawer.getResultBitmap(true);
		params.type = type;

		new ColorEnhanceTask().execute(params);

		selectColorEnhanceButton(resourceId);
	}

	private void setModeTag(String tag) {
	}

	private void selectColorEnhanceButton(int rid) {
		int[] ids = new int[] {
				R.id.process_linbtn_coloren_warm,
				R.id.process_linbtn_coloren_cool,
				R.id.process_linbtn_coloren_sm_peanut,
				R.id.process_linbtn_coloren_sm_lomo,
				R.id.process_linbtn_coloren_sm_vintage,
				R.id.process_linbtn_coloren_sm_bright,
				R.id.process_linbtn_coloren_sm_candypop,
				R.id.process_linbtn_coloren_darken,
				R.id.process_linbtn_coloren_c_clahe,
				R.id.process_linbtn_coloren_c_scurve };

		for (int i = 0; i < ids.length; i++) {
			if (rid == ids[i]) {
				findViewById(ids[i]).setBackgroundResource(
						R.drawable.selector_process_toolbtn_select);
			} else {
				findViewById(ids[i]).setBackgroundResource(
						R.drawable.selector_process_toolbtn);
			}
		}
	}

	/**
	 * Runs the processor's colour enhancement on the params bitmap for its type and returns the
	 * same params.
	 */
	class ColorEnhanceTask extends
			AsyncTask<ColorEnhanceParams, Integer, ColorEnhanceParams> {

		@Override
		protected ColorEnhanceParams doInBackground(ColorEnhanceParams... params) {
			if (surfaceView == null) {
				return null;
			}

			ColorEnhanceParams param = params[0];
			// Only types ColorEnhanceHelper marks as needing the skin mask get tempSkinPath; the
			// others get an empty path.
			String filePath = ColorEnhanceHelper.needsSkinMask(param.type) ? tempSkinPath() : "";

			AppConfig.getProcessor()
					.colorEnhance(param.bitmap, param.type, filePath, 0, 0);

			return param;
		}

		@Override
		protected void onPostExecute(ColorEnhanceParams result) {
			onEnhanceResult(result);
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			onEnhanceResult(null);
			super.onCancelled();
		}
	}

	/**
	 * Progress is hidden first, so isBusy is false when the bar is set and, when the value
	 * changes, its listener passes the type's default strength to the drawer. Types 0 or below, a
	 * null result and a drawer that is no longer an OpacityLayer skip the swap.
	 */
	private void onEnhanceResult(ColorEnhanceParams result) {
		showProgress(false);

		if (surfaceView == null || result == null || result.type <= 0) {
			return;
		}

		if (surfaceView.getCurrentDrawer() instanceof OpacityLayer) {
			((OpacityLayer) surfaceView.getCurrentDrawer()).swapBitmap(result.bitmap);

			int progress = ColorEnhanceHelper.getDefaultProgress(result.type);
			if (seekBarColorEnhance != null) {
				seekBarColorEnhance.setProgress(progress);
			}
		}
		surfaceView.invalidate();
	}

	/**
	 * Sets the drawer's tool mode to the step, refreshes the buttons and reruns the border task.
	 */
	private void setBorderStep(int value) {
		BackgroundDrawer dr = surfaceView.getBackgroundDrawer();
		if (dr == null) {
			return;
		}

		dr.setToolMode(value);

		updateBgBorderButtons();

		runBgCutTask();
	}

	/**
	 * Reruns the border task only when the style really changes; the buttons refresh in both
	 * cases.
	 */
	private void setBorderType(int type) {
		BackgroundDrawer dr = surfaceView.getBackgroundDrawer();
		if (dr == null) {
			return;
		}

		boolean needUpdate = (dr.getMaskStyle() == type) ? false : true;

		dr.setMaskStyle(type);

		updateBgBorderButtons();

		if (needUpdate) {
			runBgCutTask();
		}
	}

	/**
	 * borderCheckBound returns left, top, width, height (so the Rect's right and bottom hold the
	 * width and height); fewer than four values means nothing was found. The canvas is shifted by
	 * (-left, -top), so source pixel (left, top) lands at (0, 0).
	 * The mode changes only if the drawer accepts the crop.
	 */
	private void applyBorderCrop() {
		BackgroundDrawer drawer = surfaceView.getBackgroundDrawer();
		if (drawer == null) {
			return;
		}

		Bitmap bitmap = drawer.getBaseBitmap();
		if (bitmap == null || bitmap.isRecycled()) {
			return;
		}

		Rect rect = null;
		int[] res = AppConfig.getProcessor()
				.borderCheckBound(bitmap);
		if (res.length < 4) {
			return;
		}
		rect = new Rect(res[0], res[1], res[2], res[3]);

		// Example: res {10, 20, 300, 400} gives a 300 x 400 bitmap holding the source pixels from
		// x 10 and y 20 onward.
		Bitmap cuted = Bitmap.createBitmap(rect.right, rect.bottom,
				Bitmap.Config.ARGB_8888);

		Canvas c = new Canvas(cuted);
		c.translate(-rect.left, -rect.top);
		c.drawBitmap(bitmap, 0, 0, null);

		if (drawer.applyMaskFromBitmap(cuted, rect)) {
			setMode(MODE_BG_PROCESS);

			surfaceView.invalidate();
		}
	}

	/**
	 * Applies the same crop as applyBorderCrop but saves the result as PNG, which keeps
	 * transparency. FileUtil puts it in the device gallery (the media store, or a scanned file before Q).
	 */
	private void saveCutImage() {
		BackgroundDrawer drawer = surfaceView.getBackgroundDrawer();
		if (drawer == null) {
			return;
		}

		Bitmap bitmap = drawer.getBaseBitmap();
		if (bitmap == null || bitmap.isRecycled()) {
			return;
		}

		int[] res = AppConfig.getProcessor()
				.borderCheckBound(bitmap);
		if (res.length < 4) {
			return;
		}
		Rect rect = new Rect(res[0], res[1], res[2], res[3]);

		Bitmap cuted = Bitmap.createBitmap(rect.right, rect.bottom,
				Bitmap.Config.ARGB_8888);

		Canvas c = new Canvas(cuted);
		c.translate(-rect.left, -rect.top);
		c.drawBitmap(bitmap, 0, 0, null);

		FileUtil.INSTANCE.savePngImage(this, cuted);
	}

	/**
	 * Highlights step button k-1 for tool mode k, then the style button: 0 normal, 2 outline,
	 * anything else sb.
	 */
	private void updateBgBorderButtons() {
		BackgroundDrawer drawer = surfaceView.getBackgroundDrawer();
		if (drawer == null) {
			return;
		}

		int[] rids = {
				R.id.process_linbtn_bgborder_step1,
				R.id.process_linbtn_bgborder_step2,
				R.id.process_linbtn_bgborder_step3,
				R.id.process_linbtn_bgborder_step4,
				R.id.process_linbtn_bgborder_step5
		};

		int value = drawer.getToolMode();
		for (int i = 0; i < rids.length; i++) {
			if (value - 1 == i) {
				findViewById(rids[i]).setBackgroundResource(
						R.drawable.selector_process_feu_select);
			} else {
				findViewById(rids[i]).setBackgroundResource(
						R.drawable.selector_process_feu);
			}
		}

		int sel;
		switch (drawer.getMaskStyle()) {
		case 0:
			sel = R.id.process_linbtn_bgborder_normal;
			break;
		case 2:
			sel = R.id.process_linbtn_bgborder_outline;
			break;
		default:
			sel = R.id.process_linbtn_bgborder_sb;
			break;
		}

		findViewById(sel).setBackgroundResource(
				R.drawable.selector_process_toolbtn_select);

		if (sel != R.id.process_linbtn_bgborder_normal) {
			findViewById(R.id.process_linbtn_bgborder_normal).setBackgroundResource(
					R.drawable.selector_process_toolbtn);
		}

		if (sel != R.id.process_linbtn_bgborder_sb) {
			findViewById(R.id.process_linbtn_bgborder_sb).setBackgroundResource(
					R.drawable.selector_process_toolbtn);
		}

		if (sel != R.id.process_linbtn_bgborder_outline) {
			findViewById(R.id.process_linbtn_bgborder_outline).setBackgroundResource(
					R.drawable.selector_process_toolbtn);
		}
	}

	private void selectFingerEditButton(int rid) {
		int[] ids = new int[] {
				R.id.process_linbtn_fe_move_circle,
				R.id.process_linbtn_fe_move_circle_fix,
				R.id.process_linbtn_fe_zoom_circle,
				R.id.process_linbtn_fe_zoom_circle_fix };

		for (int i = 0; i < ids.length; i++) {
			if (rid == ids[i]) {
				findViewById(ids[i]).setBackgroundResource(
						R.drawable.selector_process_toolbtn_select);
			} else {
				findViewById(ids[i]).setBackgroundResource(
						R.drawable.selector_process_toolbtn);
			}
		}
	}

	/**
	 * Inverse of the key choice in showShareUnlockDialog for types 1 to 3; other types return null
	 * and onActivityResult then writes nothing.
	 */
	private String shareKeyFor(int type) {
		switch (type) {
		case 1:
			return "s_width";
		case 2:
			return "s_longlegs";
		case 3:
			return "s_invtriangle";
		}
		
		return null; 
	}
}
