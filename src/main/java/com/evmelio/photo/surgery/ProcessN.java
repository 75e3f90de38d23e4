package com.evmelio.photo.surgery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.evmelio.photo.surgery.ui.BaseFragment;
import com.evmelio.photo.surgery.ui.ViewModelMain;
import com.evmelio.photo.surgery.ui.aicolor.AIColorFragment;
import com.evmelio.photo.surgery.ui.filter.FragmentFilter;
import com.evmelio.photo.surgery.ui.background.FragmentBackground;
import com.evmelio.photo.surgery.ui.coloren.FragmentColorEn;
import com.evmelio.photo.surgery.ui.save.FragmentSave;
import com.evmelio.photo.surgery.ui.template.FragmentTemplate;
import com.evmelio.photo.surgery.ui.labstemplate.FragmentLabsTemplate;
import com.evmelio.photo.surgery.ui.fingeradd.FragmentFingerAdd;
import com.evmelio.photo.surgery.ui.templateadd.FragmentTemplateAdd;
import com.evmelio.photo.surgery.util.AppConfig;
import com.evmelio.photo.surgery.util.BitmapUtil2;

/**
 * The editor. It is opened with ACTION_SEND and EXTRA_STREAM = a photo's file uri (crop screen, photo pages), holds
 * the photo (getSourceBitmap: as opened or last committed; getBitmap: the working copy) and shows either its home
 * screen (the photo and a toolbox with a button per tool) or one tool fragment (ui.BaseFragment).
 */
public class ProcessN extends AppCompatActivity {
    static {
        try {
            System.loadLibrary("native-lib");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /** The screens a tool asks for (BaseFragment.requestChangeToolBox); a toolbox button names its own in android:tag. */
    public enum FragmentReplaceRequest { Home, Filter, Template, Background, AIColor, ColorEn, Labs, Save, TemplateAdd, FingerAdd }

    /** The fragment of each tool: a tool joins the editor with its line here. Null for Home. */
    static Class<? extends Fragment> toolFragment(FragmentReplaceRequest request) {
        switch (request) {
            case AIColor:
                return AIColorFragment.class;
            case Filter:
                return FragmentFilter.class;
            case Background:
                return FragmentBackground.class;
            case ColorEn: return FragmentColorEn.class;
            case Save: return FragmentSave.class;
            case Template:
                return FragmentTemplate.class;
            case Labs: return FragmentLabsTemplate.class;
            case TemplateAdd:
                return FragmentTemplateAdd.class;
            case FingerAdd:
                return FragmentFingerAdd.class;
            default:
                return null;
        }
    }

    private Bitmap mSourceBitmap;
    private Bitmap mBitmap;
    private ViewModelMain model;

    /** The photo the editor was opened on (EXTRA_STREAM), loaded at the preview size; null when it can't be read. */
    public Bitmap loadOpenedPhoto() {
        Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        return uri == null ? null
                : BitmapUtil2.loadBitmap(this, uri.getPath(), AppConfig.getMaxPreviewWidth(this), Bitmap.Config.ARGB_8888);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_process_n);
        model = new ViewModelProvider(this).get(ViewModelMain.class);

        Bitmap bitmap = loadOpenedPhoto();
        if (bitmap == null) {
            showMessage(R.string.error_filenotfound);
            finish();
            return;
        }
        mSourceBitmap = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        mBitmap = mSourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        // caches (filter previews, sketches) made from an earlier photo are stale
        model.reset(this, true);

        ViewGroup toolbox = findViewById(R.id.process_toolbox);
        for (int i = 0; i < toolbox.getChildCount(); i++) {
            View button = toolbox.getChildAt(i);
            FragmentReplaceRequest request = FragmentReplaceRequest.valueOf((String) button.getTag());
            button.setOnClickListener(v -> replaceFragment(request));
        }
        replaceFragment(FragmentReplaceRequest.Home);
    }

    public Bitmap getSourceBitmap() {
        return mSourceBitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public void showMessage(@StringRes int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    /** While busy (model.processing) the tools ignore input; showProgress shows the progress circle too. */
    public void setBusy(boolean busy, boolean showProgress) {
        model.setProcessing(busy);
        findViewById(R.id.process_progress).setVisibility(busy && showProgress ? View.VISIBLE : View.GONE);
    }

    /** Shows the tool's fragment (busy until the tool calls setBusy(false)), or the home screen with the working photo. */
    public void replaceFragment(FragmentReplaceRequest request) {
        Class<? extends Fragment> tool = toolFragment(request);
        FragmentManager fm = getSupportFragmentManager();
        if (tool != null) {
            // A tool starts from the photo home shows, whatever the last tool left in the source.
            if (!mBitmap.sameAs(mSourceBitmap)) mSourceBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
            setBusy(true, true);
            fm.beginTransaction().replace(R.id.process_container, tool, null).commit();
        } else {
            setBusy(false, false);
            Fragment shown = fm.findFragmentById(R.id.process_container);
            if (shown != null) fm.beginTransaction().remove(shown).commit();
            ((ImageView) findViewById(R.id.process_iv_photo)).setImageBitmap(mBitmap);
        }
        findViewById(R.id.process_home).setVisibility(tool == null ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.process_container);
        if (shown instanceof BaseFragment) ((BaseFragment) shown).onBindViews();
        else super.onBackPressed();
    }
}
