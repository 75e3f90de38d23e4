package com.evmelio.photo.surgery.ui.aicolor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.evmelio.photo.surgery.GalleryActivity;
import com.evmelio.photo.surgery.ProcessN;
import com.evmelio.photo.surgery.R;
import com.evmelio.photo.surgery.cutpa.CutBackgrounds;
import com.evmelio.photo.surgery.ui.BaseFragment;
import com.evmelio.photo.surgery.util.BitmapUtil2;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * The AI colour tool: pick a region of the photo (SubMask: a segmented region, refined with the detail sliders or
 * drawn with the brush), then recolour it (SubHLS) or put an effect or scene through it (SubEffect). OK in the
 * colour panel puts the result into the editor's photo and stays (applyEdit); OK in the effect panel puts it there and
 * goes home (saveAndClose). The segmentation runs once as the tool opens (MaskSegmenter on the photo fitted into
 * 256 x 256); if it cannot run, picking a region says so and the brush is the way to a region.
 */
public class AIColorFragment extends BaseFragment {

    public enum ColorKind { Color, Effect, Image }

    public enum EditMode { Base, MaskTypeSelect, MaskDetail, MaskEdit, Color, EffectImage }

    /** The segmentation model in assets (not in the tree: see README). */
    static final String MODEL_ASSET = "aicolor_segment.tflite";
    private static final int MODEL_SIZE = 256;

    private SubMask subMask;
    private SubHLS subHls;
    private SubEffect subEffect;
    private EditMode mode = EditMode.MaskTypeSelect;
    private final ArrayList<ColorItem> colorItems = new ArrayList<>();
    private int seekProgress = 100;
    private ByteBuffer maskInputBuffer;
    private final Point maskInputSize = new Point();
    private boolean segmentFailed;
    private boolean editing;
    private boolean applied;

    private final ActivityResultLauncher<Intent> galleryLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onGalleryResult);

    public static void addItem(ArrayList<ColorItem> list, ColorKind type, int left, int top, int hue, int light, String name) {
        list.add(new ColorItem(list.size() + 1, type, left, top, hue, light, name));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflateLayout(inflater, container, R.layout.fragment_aicolor, R.id.aicolor_surface, R.id.toolbox_aicolor);
        loadColorItems();
        subMask = new SubMask(this);
        subHls = new SubHLS(this);
        subEffect = new SubEffect(this);
        subMask.bindViews();
        subHls.bindViews();
        subEffect.bindListeners();
        subEffect.setupRecycler();
        root.findViewById(R.id.aicolor_linbtn_types).setOnClickListener(v -> changeEditMode(EditMode.MaskTypeSelect));
        root.findViewById(R.id.aicolor_linbtn_color).setOnClickListener(v -> changeEditMode(EditMode.Color));
        root.findViewById(R.id.aicolor_linbtn_effect).setOnClickListener(v -> {
            surface().resetMask();
            changeEditMode(EditMode.EffectImage);
        });
        updateVisibility();
        return root;
    }

    @Override
    public void onDestroyView() {
        subMask.release();
        subEffect.releaseRecycler();
        super.onDestroyView();
    }

    /** Segments the photo in the background; the tool is ready (not busy) when that has run or failed. */
    @Override
    public void onFirstShow() {
        Context context = requireContext().getApplicationContext();
        Bitmap base = surface().mBitmapBase;
        Point size = BitmapUtil2.fitSize(base.getWidth(), base.getHeight(), MODEL_SIZE);
        View view = requireView();
        new Thread(() -> {
            ByteBuffer buffer = null;
            try {
                Bitmap input = Bitmap.createBitmap(MODEL_SIZE, MODEL_SIZE, Bitmap.Config.ARGB_8888);
                new Canvas(input).drawBitmap(base, null, new Rect(0, 0, size.x, size.y), null);
                MaskSegmenter segmenter = new MaskSegmenter(context, MODEL_ASSET);
                buffer = segmenter.segment(input);
                segmenter.close();
            } catch (Exception | LinkageError e) {
                // no model, or no interpreter for this machine: no regions from segmentation
            }
            ByteBuffer result = buffer;
            view.post(() -> {
                maskInputBuffer = result;
                maskInputSize.set(size.x, size.y);
                segmentFailed = result == null;
                setBusy(false);
            });
        }).start();
    }

    /** Back key: one step back in the tool. */
    @Override
    public void onBindViews() {
        switch (mode) {
            case Color:
                subHls.cancel();
                break;
            case EffectImage:
                subEffect.resetToBase();
                break;
            case Base:
                changeEditMode(EditMode.MaskTypeSelect);
                break;
            default:
                subMask.onConfirmClick();
        }
    }

    private void loadColorItems() {
        int[][] effects = {
                {CutBackgrounds.BG_ORIGINAL, R.drawable.icon40_bg_original, R.string.fns_original},
                {CutBackgrounds.BG_BLUR, R.drawable.icon40_bg_blur, R.string.bgp_blur},
                {CutBackgrounds.BG_GRAY, R.drawable.icon40_bg_gray, R.string.bgp_gray},
                {CutBackgrounds.BG_LIGHT, R.drawable.icon40_bg_light, R.string.bgp_light},
                {CutBackgrounds.BG_SEPIA, R.drawable.icon40_bg_sepia, R.string.bgp_sepia},
                {CutBackgrounds.BG_MOSAIC, R.drawable.icon40_bg_mosaic, R.string.bgp_mosaic},
                {CutBackgrounds.BG_HEART, R.drawable.icon40_bg_heart, R.string.bgp_heart},
                {CutBackgrounds.BG_BUTTERFLY, R.drawable.icon40_bg_butterfly, R.string.bgp_butterfly},
                {CutBackgrounds.BG_STAR, R.drawable.icon40_bg_star, R.string.bgp_star},
                {CutBackgrounds.BG_BLURMORE, R.drawable.icon40_bg_blurmore, R.string.bgp_blurmore},
                {CutBackgrounds.BG_RAINBOW, R.drawable.icon40_bg_rainbow, R.string.bgp_rainbow}};
        colorItems.clear();
        for (int[] e : effects) addItem(colorItems, ColorKind.Effect, e[1], e[0], 50, 50, getString(e[2]));
        for (int scene = CutBackgrounds.SCENE_21; scene <= CutBackgrounds.SCENE_28; scene++) {
            addItem(colorItems, ColorKind.Image, CutBackgrounds.getSceneRawRes(scene), scene, 50, 50,
                    getString(R.string.aice_scene, scene - CutBackgrounds.SCENE_21 + 1));
        }
    }

    private SurfaceViewAIColor surface() {
        return (SurfaceViewAIColor) getSurfaceView();
    }

    public EditMode getMode() {
        return mode;
    }

    /** Shows the panel of the mode; entering MaskEdit starts a brush edit of the region as it is. */
    public void changeEditMode(EditMode mode) {
        this.mode = mode;
        if (mode == EditMode.MaskEdit) surface().finishEdit();
        if (mode == EditMode.Color || mode == EditMode.EffectImage) setEditing(true);
        if (mode == EditMode.Color) subHls.updateHlsColor();
        updateVisibility();
    }

    private void updateVisibility() {
        View root = getRootView();
        boolean maskPanel = mode != EditMode.Color && mode != EditMode.EffectImage;
        root.findViewById(R.id.aicolor_lin_mask).setVisibility(maskPanel ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.aicolor_lin_hls).setVisibility(mode == EditMode.Color ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.aicolor_lin_effect).setVisibility(mode == EditMode.EffectImage ? View.VISIBLE : View.GONE);
        subMask.updateVisibility();
        if (mode == EditMode.Base) {
            root.findViewById(R.id.aicmask_lin_type_selected).setVisibility(View.VISIBLE);
            root.findViewById(R.id.aicmask_linbtn_ok).setVisibility(View.INVISIBLE);
        }
        root.findViewById(R.id.aicmask_linbtn_cancel).setVisibility(mode == EditMode.Base ? View.INVISIBLE : View.VISIBLE);
        if (mode == EditMode.EffectImage) subEffect.updateStepButtons();
        surface().invalidate();
    }

    public SubMask getSubMask() {
        return subMask;
    }

    public SubHLS getSubHls() {
        return subHls;
    }

    public SubEffect getSubEffect() {
        return subEffect;
    }

    public ArrayList<ColorItem> getColorItems() {
        return colorItems;
    }

    /** The scene intensity (0..100); a picked region sets it from its preset. */
    public int getSeekProgress() {
        return seekProgress;
    }

    public void setMaskIntensity(int intensity) {
        seekProgress = intensity;
    }

    /** The segmentation output (256 x 256 x 6 floats); null, with a message, when the segmentation could not run. */
    public ByteBuffer getMaskInputBuffer() {
        if (maskInputBuffer == null && segmentFailed) getProcess().showMessage(R.string.aicmsg_segment_unavailable);
        return maskInputBuffer;
    }

    /** The photo's size within the segmentation input (its top left part). */
    public Point getMaskInputSize() {
        return maskInputSize;
    }

    public boolean isEditing() {
        return editing;
    }

    /** Whether the view shows the result (recolour or effect) rather than the region. */
    public void setEditing(boolean editing) {
        this.editing = editing;
        surface().invalidate();
    }

    /** The value of the slider being dragged, over the photo (the int is 0 at every caller). */
    public void updateValueOverlay(String text, int unused) {
        ((TextView) getRootView().findViewById(R.id.aicolor_tv_value)).setText(text);
    }

    public void setValueOverlayVisible(boolean visible) {
        getRootView().findViewById(R.id.aicolor_tv_value).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void showTooSmallMask() {
        getProcess().showMessage(R.string.aicmsg_small_mask);
    }

    /** Leaving asks first once an edit has gone into the photo. */
    public boolean isChangeConfirmNeeded() {
        return applied;
    }

    public void refreshResult() {
        refreshSurfaceView();
    }

    /** OK of the colour panel: the result into the editor's photo, which the next edits start from. */
    public void applyEdit() {
        apply();
        changeEditMode(EditMode.Base);
    }

    /** OK of the effect panel: the result into the editor's photo, then home. */
    public void saveAndClose() {
        apply();
        requestChangeToolBox(R.id.toolbox_aicolor, ProcessN.FragmentReplaceRequest.Home);
    }

    private void apply() {
        Bitmap result = surface().composeResult();
        getProcess().setBitmap(result);
        surface().setBase(result);
        surface().resetMask();
        setEditing(false);
        applied = true;
    }

    /** The photo picker; the picked picture becomes the scene behind the region. */
    public void openGallery() {
        galleryLauncher.launch(new Intent(requireContext(), GalleryActivity.class).putExtra(GalleryActivity.EXTRA_LOAD_TYPE, 2));
    }

    private void onGalleryResult(ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null) return;
        Bitmap base = surface().mBitmapBase;
        Glide.with(this).asBitmap().load(result.getData().getData()).into(new CustomTarget<Bitmap>(base.getWidth(), base.getHeight()) {
            @Override
            public void onResourceReady(Bitmap picture, Transition<? super Bitmap> transition) {
                if (getView() == null) return;
                surface().setEffectImage(picture, true);
                changeEditMode(EditMode.EffectImage);
                subEffect.applyInverseMerge();
                getRootView().findViewById(R.id.aiceffect_seek_bg).setVisibility(View.VISIBLE);
                getRootView().findViewById(R.id.aiceffect_lin_intense_box).setVisibility(View.INVISIBLE);
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
            }
        });
    }
}
