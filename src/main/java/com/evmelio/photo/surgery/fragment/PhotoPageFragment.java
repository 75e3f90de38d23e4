/*
 * One page of the photo pager, showing a single image in an HPhotoView with a crop toolbox.
 * PhotoPagerAdapter calls setup right after construction to supply the path, position, a lock
 * shared with the adapter, the adapter itself and a listener. The adapter's pool threads then
 * deliver the decoded image through setBitmap and move the rendering and processing flags.
 * Visibility hints ask the adapter to reload while the page is editable. The crop buttons either
 * leave the toolbox or save the crop to a temp file, share it and report its path.
 */
package com.evmelio.photo.surgery.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.velvitia.base.util.Logger;
import com.velvitia.base.util.ViewUtil;
import com.evmelio.photo.surgery.CropActivity;
import com.evmelio.photo.surgery.ProcessN;
import com.evmelio.photo.surgery.R;
import com.evmelio.photo.surgery.util.FileUtil;

import java.io.File;

public class PhotoPageFragment extends Fragment implements View.OnClickListener {
    /**
     * Set true by the adapter's load task after a large decode. While it is true, isEditable
     * returns false, so visibility changes stop queuing loads.
     */
    boolean processing = false;
    PhotoPagerAdapter adapter = null;
    /**
     * Shared monitor from setup, the same object for every page of one adapter. Each synchronized
     * accessor throws NullPointerException if called before setup.
     */
    Object lock = null;
    /**
     * True once onCreateView has inflated the views. setBitmap uses it to decide whether to push
     * the bitmap to photoView now or leave it for onCreateView.
     */
    boolean ready = false;
    boolean rendering = false;
    /**
     * Latest decoded image, owned by this fragment. It is recycled when replaced or when the view
     * is destroyed.
     */
    Bitmap bitmap = null;
    PhotoActionListener listener = null;
    String path = "";
    int position = 0;

    ViewGroup rootView = null;
    HPhotoView photoView = null;

    boolean userVisible = false;

    /**
     * While true, onClick ignores both crop buttons.
     */
    boolean cropping = false;

    private boolean isReady() {
        synchronized (lock) {
            return ready;
        }
    }
    private boolean isUserVisible() {
        synchronized (lock) {
            return userVisible;
        }
    }
    private void setReady(boolean b) {
        synchronized (lock) {
            ready = b;
        }
    }
    private void setUserVisible(boolean b) {
        synchronized (lock) {
            userVisible = b;
        }
    }

    private void recycleBitmap() {
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = null;
        }
    }

    private void bindViews(ViewGroup parent) {
        if (parent == null) {
            return;
        }
        // photoView stays null when path is null or empty or getActivity() is null, so every later use
        // checks it first.
        if (path != null && path.length() > 0 && getActivity() != null) {
            photoView = parent.findViewById(R.id.fp_surface);
        }
        // Listeners are attached even when photoView stays null, but onClick returns early in that
        // case.
        parent.findViewById(R.id.fp_linbtn_crop_cancel).setOnClickListener(this);
        parent.findViewById(R.id.fp_linbtn_crop_edit).setOnClickListener(this);
    }

    private void saveEditedImage() {
        if (photoView != null) {
            // The previous temp file is deleted before saving. Sharing and the listener callback
            // run only when saveCroppedImage returns true.
            String tempFile = CropActivity.tempCropPath(getActivity());
            FileUtil.deleteFile(tempFile);
            if (photoView.saveCroppedImage(getActivity(), path, tempFile)) {
                shareImage(tempFile);
                if (listener != null) {
                    listener.onImageSaved(tempFile);
                }
            }
        }
    }

    private void setCropping(boolean b) {
        cropping = b;
        if (listener != null) {
            listener.onCropModeChanged(b);
        }
    }

    /**
     * Does nothing until the view is created and the fragment is attached.
     */
    private void setViewVisible(int viewId, boolean visible) {
        if (rootView != null && getActivity() != null) {
            ViewUtil.setVisible(rootView.findViewById(viewId),
                    getActivity().getApplicationContext(),
                    visible
            );
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Logger.verbose("setUserVisibleHine : position : " + position
                + ", path : " + path
                + ", " + isVisibleToUser);
        super.setUserVisibleHint(isVisibleToUser);
        setUserVisible(isVisibleToUser);
        // While visible and not yet processed, each hint change queues a new load. The adapter's
        // task sees isEditable true and decodes at the large size.
        if (isEditable()) {
            adapter.loadImage(path, position, this);
        }
        if (photoView != null && !isVisibleToUser) {
            //不可见时关闭动画
            photoView.setEnableAnimation(false);
        }
    }

    public String getPath() {
        return path;
    }

    public boolean isEditable() {
        synchronized (lock) {
            // Editable means shown to the user and not yet given a large decode. The load task
            // uses this to choose between the large and small decode widths.
            if (userVisible && !processing) {
                return true;
            }
            return false;
        }
    }

    public boolean isRendering() {
        synchronized (lock) {
            return rendering;
        }
    }

    public void enableCropMode() {
        if (photoView == null) {
            return;
        }
        photoView.setEnableAnimation(true);
        setViewVisible(R.id.fp_lin_toolbox_crop, true);
        photoView.setCurrentMode(1);
        // Posted to the view's queue so the refresh runs on the UI thread after the toolbox and
        // mode changes above have been applied.
        photoView.post(new Runnable() {
            @Override
            public void run() {
                photoView.refreshView();
            }
        });
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_photos, container, false);
        bindViews(rootView);
        // Marked ready before the stored bitmap is applied. A bitmap delivered by setBitmap before
        // this point was only kept in the field, so it is shown here.
        setReady(true);
        if (bitmap != null) {
            photoView.setBitmap(bitmap);
        }
        return rootView;
    }

    /**
     * Called from pool threads; the work is posted to the UI thread. The old bitmap is recycled
     * first, and the new one reaches photoView only once the view is ready.
     */
    public void setBitmap(final Bitmap b) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Doing the recycle and assignment on the main thread keeps bitmap swaps in order
                // with onCreateView and onDestroyView, which also run there.
                recycleBitmap();
                bitmap = b;
                if (isReady() && photoView != null) {
                    photoView.setBitmap(bitmap);
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Frees the pixels once the view is gone. A load that finishes later still hands its
        // bitmap over through setBitmap.
        recycleBitmap();
    }

    public void setRendering(boolean b) {
        synchronized (lock) {
            rendering = b;
        }
    }

    public void setProcessing(boolean b) {
        synchronized (lock) {
            processing = b;
        }
    }

    /**
     * Must run before any other call, because the synchronized accessors rely on lock.
     * PhotoPagerAdapter.getItem calls it right after constructing the fragment.
     */
    public void setup(String path, int position, Object lock, PhotoPagerAdapter adapter, PhotoActionListener listener) {
        this.path = path;
        this.position = position;
        this.lock = lock;
        this.adapter = adapter;
        this.listener = listener;
    }

    protected void shareImage(String path) {
        // An explicit intent to ProcessN carrying the saved file as an ACTION_SEND stream with a
        // file URI and a generic image type.
        Intent intent = new Intent(getActivity(), ProcessN.class);
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        intent.setType("image/*");
        getActivity().startActivity(intent);
    }

    public void refreshView() {
        if (photoView != null) {
            photoView.fitImageToView();
            photoView.invalidate();
        }
    }

    @Override
    public void onClick(View v) {
        // Both buttons are ignored while cropping or when no image view was bound.
        if (photoView == null || cropping) {
            return;
        }
        switch (v.getId()) {
            case R.id.fp_linbtn_crop_cancel:
                setViewVisible(R.id.fp_lin_toolbox_crop, false);
                photoView.setCurrentMode(0);
                if (listener != null) {
                    listener.onModeSelected(1);
                }
                break;
            case R.id.fp_linbtn_crop_edit:
                saveEditedImage();
                break;
        }
    }
}
