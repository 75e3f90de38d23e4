package com.evmelio.photo.surgery.ui;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.evmelio.photo.surgery.ProcessN;
import com.evmelio.photo.surgery.util.ViewAnimator;

/**
 * A tool of the editor, shown by ProcessN in its fragment container. The tool inflates its layout with inflateLayout
 * (its surface is bound to the host's photos; its toolbox slides up on the first show), goes back with
 * requestChangeToolBox(toolbox, Home), and gets the back key as onBindViews(). ProcessN marks the editor busy while
 * a tool opens; the tool calls setBusy(false) once it is ready.
 */
public abstract class BaseFragment extends Fragment {

    private ViewModelMain model;
    private BaseSurfaceView surfaceView;
    private View rootView;
    private int toolboxId;
    private boolean firstShown;

    public ViewModelMain getModel() {
        if (model == null) model = new ViewModelProvider(requireActivity()).get(ViewModelMain.class);
        return model;
    }

    public ProcessN getProcess() {
        return (ProcessN) requireActivity();
    }

    public BaseSurfaceView getSurfaceView() {
        return surfaceView;
    }

    public View getRootView() {
        return rootView;
    }

    /** The back key, while this tool is shown. */
    public abstract void onBindViews();

    /** Once per inflated view, on its first onResume. */
    public abstract void onFirstShow();

    public View inflateLayout(LayoutInflater inflater, ViewGroup container, int layoutId, int surfaceId, int toolboxId) {
        firstShown = false;
        this.toolboxId = toolboxId;
        rootView = inflater.inflate(layoutId, container, false);
        surfaceView = rootView.findViewById(surfaceId);
        if (surfaceView != null) surfaceView.bind(this);
        View toolbox = rootView.findViewById(toolboxId);
        if (toolbox != null) toolbox.setVisibility(View.INVISIBLE);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!firstShown) {
            firstShown = true;
            showUp(toolboxId, true);
            onFirstShow();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (surfaceView != null) surfaceView.clearBitmaps();
    }

    /** Slides the toolbox down, then (150 ms later) has the host show the screen asked for. */
    public void requestChangeToolBox(int hideToolboxId, ProcessN.FragmentReplaceRequest request) {
        showUp(hideToolboxId, false);
        setBusy(true, false);
        requireView().postDelayed(() -> {
            if (isAdded()) getProcess().replaceFragment(request);
        }, 150);
    }

    public void setBusy(boolean busy) {
        setBusy(busy, true);
    }

    public void setBusy(boolean busy, boolean showProgress) {
        if (isAdded()) getProcess().setBusy(busy, showProgress);
    }

    /** Slides the view up into sight (show) or down out of it. */
    public void showUp(int resId, boolean show) {
        View view = rootView == null ? null : rootView.findViewById(resId);
        if (view != null) ViewAnimator.INSTANCE.slideUp(view, requireContext().getApplicationContext(), show, View.INVISIBLE);
    }

    public void refreshSurfaceView() {
        if (surfaceView == null) return;
        surfaceView.updateAnimation();
        surfaceView.invalidate();
    }

    /** The before/after button: while it is held, model.isGuideShown is true and the surfaces show the photo as it was. */
    public boolean handleTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getModel().setGuideShown(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getModel().setGuideShown(false);
                break;
        }
        return true;
    }

    /** handleTouch and a redraw, for a button that takes its touches. */
    public static class BlockTouchListener implements View.OnTouchListener {
        private final BaseFragment fragment;

        public BlockTouchListener(BaseFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            fragment.handleTouch(event);
            fragment.refreshSurfaceView();
            return true;
        }
    }

    /** Gets an image the tool asked for (e.g. a picked background). */
    public interface ImageCallback {
        void onImageLoaded(ImageData imageData);
    }

    public static class ImageData {
        public boolean isLoaded;
        public Bitmap bitmap;
    }
}
