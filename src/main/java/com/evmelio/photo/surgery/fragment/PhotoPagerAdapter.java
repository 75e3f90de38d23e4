/*
 * Legacy ViewPager adapter that builds one PhotoPageFragment per TextPair, using pair.first as the
 * image path. Every getItem queues a decode on a five-thread pool. The task picks a large or small
 * target width from the page's state and a one-time selectedPosition. It then hands the bitmap to
 * the fragment and posts a refresh. A single lock object is shared with every fragment, so the
 * adapter's selection state and each page's flags are guarded together.
 */
package com.evmelio.photo.surgery.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.velvitia.base.util.Logger;
import com.evmelio.photo.surgery.util.AppConfig;
import com.evmelio.photo.surgery.util.BitmapUtil2;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhotoPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Fractions of targetSize used as the decode width. SMALL is for pages not being edited, LARGE
     * for the editable or initially selected page. With targetSize 1000, these give widths of 300
     * and 800.
     */
    public static final float SMALL_SCALE = 0.3f;
    public static final float LARGE_SCALE = 0.8f;
    public PhotoActionListener listener = null;
    Context context = null;
    List<TextPair> items = null;
    /**
     * Page that gets a large decode on its first load even before it is visible. It is set by
     * setItems and reset to -1 after one use.
     */
    int selectedPosition = -1;
    int displayMode = 1;
    ExecutorService executor = null;

    /**
     * Default only; the constructor replaces it with AppConfig's maximum preview width.
     */
    int targetSize = 1000;

    private final Object lock = new Object();
    /**
     * The no-argument Handler binds to the looper of the thread that builds the adapter, so posted
     * refreshes run on that thread.
     */
    Handler handler = new Handler();

    public PhotoPagerAdapter(FragmentManager fm, Context context, Activity activity, PhotoActionListener listener) {
        super(fm);
        // At most five decodes run at once; further tasks wait in the pool's queue.
        executor = Executors.newFixedThreadPool(5);
        this.context = context;
        targetSize = AppConfig.getMaxPreviewWidth(activity);
        this.listener = listener;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        PhotoPageFragment pf = (PhotoPageFragment) object;
        Logger.verbose("destroyItem : " + position
                + ", pf.position : " + pf.position
                + ", pf.path : " + pf.getPath()
        );
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // 每次都重新创建页面
        return -2;
    }

    @Override
    public Fragment getItem(int position) {
        Logger.verbose("PagerAdapterPhoto getItem : " + position);
        // Out-of-range positions produce no page.
        if (position < 0 || position >= items.size()) {
            return null;
        }
        TextPair pair = items.get(position);
        PhotoPageFragment fragment = new PhotoPageFragment();
        // setup must come before loadImage, because the task at once reads lock-guarded flags
        // through the fragment.
        fragment.setup(pair.first, position, lock, this, listener);
        loadImage(pair.first, position, fragment);
        return fragment;
    }

    private class LoadRequest {
        public String path;
        public int position;
        public PhotoPageFragment fragment;
        public LoadRequest(String path, int position, PhotoPageFragment fragment) {
            this.path = path;
            this.position = position;
            this.fragment = fragment;
        }
    }
    class LoadTask implements Runnable {
        LoadRequest request;

        public LoadTask(LoadRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            // Skips the request while a large decode for this fragment is already under way.
            if (request.fragment == null || request.fragment.isRendering()) {
                return;
            }
            boolean editable = false;
            if (request.fragment.isEditable()) {
                editable = true;
            } else {
                // For a page that is not yet visible, only the initially selected page gets a
                // large decode. Clearing selectedPosition under the lock means only the first task
                // for that page takes it.
                synchronized (lock) {
                    if (selectedPosition >= 0 && selectedPosition == request.fragment.position) {
                        editable = true;
                        //保证只读第一次
                        selectedPosition = -1;
                    }
                }
            }
            int desireWidth = 0;
            Bitmap.Config config = Bitmap.Config.RGB_565;
            if (editable) {
                // The float product is truncated: with targetSize 1000, this gives 800, and the
                // small branch gives 300.
                desireWidth = (int)(targetSize*LARGE_SCALE);
                // Set before decoding so that other tasks for this fragment return early at the
                // top.
                request.fragment.setRendering(true);
            } else {
                desireWidth = (int)(targetSize*SMALL_SCALE);
            }
            Point size = new Point(-1, -1);
            Bitmap bitmap = BitmapUtil2.loadOrientedBitmap(context, request.path, desireWidth, config, size);

            if (request.fragment != null) {
                request.fragment.setBitmap(bitmap);
                if (editable) {
                    // processing is set before rendering is cleared, so there is no moment when
                    // another task would pass both checks and start a second large decode.
                    request.fragment.setProcessing(true);
                    request.fragment.setRendering(false);
                }
                // Runs on the adapter handler's thread instead of the pool thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        request.fragment.refreshView();
                    }
                });
            }
        }
    }

    public void loadImage(String path, int position, PhotoPageFragment photoPageFragment) {
        LoadRequest request = new LoadRequest(path, position, photoPageFragment);
        executor.submit(new LoadTask(request));
    }

    public void setDisplayMode(int mode) {
        this.displayMode = mode;
    }

    /**
     * Items and the initial selection are replaced together. A negative position turns off the
     * one-time large decode.
     */
    public void setItems(List<TextPair> items, int position) {
        this.items = items;
        selectedPosition = position;
    }
}
