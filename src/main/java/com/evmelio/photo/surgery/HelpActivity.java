/*
 * Shows a step-by-step how-to screen for one of three tools, chosen by an int extra. onCreate
 * reads the type, and setupViews shows step 0 directly, sets the button to "next" and sets
 * currentStep to 1. Each tap on that button sends the type's image and text id arrays to showStep.
 * showStep cross-fades from the previous picture to the current one, sets the text, advances
 * currentStep, and finishes the activity once every step has been shown. The close icon finishes
 * the activity at any point.
 */
package com.evmelio.photo.surgery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

public class HelpActivity extends Activity implements View.OnClickListener {

    /**
     * HelpActivity 표시해야 하는 타입을 전달.
     * integer 타입 넘겨받음
     */
    public static final String EXTRA_HELP_TYPE = "helptype";

    public static final int TYPE_SMART = 0;
    public static final int TYPE_LASSO = 1;
    public static final int TYPE_STAMP = 2;

    /**
     * TYPE_LASSO is also the value used when the intent has no extra.
     */
    int helpType = TYPE_LASSO;
    /**
     * Holds the index of the next step that showStep will display; 0 means no step sequence has
     * been set up.
     */
    int currentStep = 0;

    private void setupViews() {
        findViewById(R.id.help_tv_ok).setOnClickListener(this);
        findViewById(R.id.help_iv_top_close).setOnClickListener(this);
        TextView tv_title = (TextView) findViewById(R.id.help_tv_title);
        TextView tv_desc = (TextView) findViewById(R.id.help_tv_desc);
        ImageView iv_pic = (ImageView) findViewById(R.id.help_iv_image);
        // Each case repeats step 0 of the matching show*Steps arrays, so the two must stay in
        // sync. An unknown type leaves currentStep at 0, and the first button tap then finishes
        // the activity through the default branch in onClick.
        switch (helpType) {
        case TYPE_STAMP: {
            tv_title.setText(R.string.tool_stamp);
            tv_desc.setText(R.string.howto_stamp1);
            iv_pic.setImageResource(R.drawable.howto_stamp1);
            TextView tv_next = (TextView) findViewById(R.id.help_tv_ok);
            tv_next.setText(R.string.next);
            currentStep = 1;
            }
            break;
        case TYPE_LASSO: {
            tv_title.setText(R.string.tbg_lasso);
            tv_desc.setText(R.string.howto_bg_lasso1);
            iv_pic.setImageResource(R.drawable.howto_lasso1);
            TextView tv_next = (TextView) findViewById(R.id.help_tv_ok);
            tv_next.setText(R.string.next);
            currentStep = 1;
            }
            break;
        case TYPE_SMART: {
            tv_title.setText(R.string.tbg_smart);
            tv_desc.setText(R.string.howto_bg_smart1);
            iv_pic.setImageResource(R.drawable.howto_smart1);
            TextView tv_next = (TextView) findViewById(R.id.help_tv_ok);
            tv_next.setText(R.string.next);
            currentStep = 1;
        }
        default:
            break;
        }
    }

    private void showLassoSteps() {
        int[] imgIds = new int[]{R.drawable.howto_lasso1, R.drawable.howto_lasso2, R.drawable.howto_lasso3};
        int [] textIds = new int[]{R.string.howto_bg_lasso1, R.string.howto_bg_lasso2, R.string.howto_bg_lasso3};
        showStep(imgIds, textIds);
    }

    private void showSmartSteps() {
        int[] imgIds = new int[]{R.drawable.howto_smart1, R.drawable.howto_smart2, R.drawable.howto_smart3, R.drawable.howto_smart4};
        int [] textIds = new int[]{R.string.howto_bg_smart1, R.string.howto_bg_smart2, R.string.howto_bg_smart3, R.string.howto_bg_smart4};
        showStep(imgIds, textIds);
    }

    private void showStampSteps() {
        int[] imgIds = new int[]{R.drawable.howto_stamp1, R.drawable.howto_stamp2, R.drawable.howto_stamp3};
        int [] textIds = new int[]{R.string.howto_stamp1, R.string.howto_stamp2, R.string.howto_stamp3};
        showStep(imgIds, textIds);
    }


    /**
     * Lasso example with three images: setup leaves currentStep at 1. Tap 1 fades from image 0 to
     * image 1, and currentStep becomes 2. Tap 2 finds 2 equal to length minus 1, so the button
     * label becomes OK; it shows image 2, and currentStep becomes 3. Tap 3 finds 3 equal to the
     * length and finishes. currentStep must be at least 1, because element currentStep minus 1 is
     * read.
     */
    private void showStep(int[] imgIds, int[] textIds) {
        if(currentStep == imgIds.length) {
            finish();
            return;
        }

        if(currentStep == (imgIds.length - 1)) {
            TextView tv_next = (TextView) findViewById(R.id.help_tv_ok);
            tv_next.setText(android.R.string.ok); // OK
        }

        ImageView iv_pic = (ImageView) findViewById(R.id.help_iv_image);
        // The previous and current images form the two layers, so the transition fades from the
        // step just shown into the new one.
        int [] imageIds = new int[] {imgIds[currentStep - 1], imgIds[currentStep]};
        Drawable[] imgs = new Drawable[2];
        for(int i = 0; i < 2; i++) {
            // Both images are decoded again from resources on every step, including the one
            // already on screen.
            imgs[i] = new BitmapDrawable(getResources(),
                    BitmapFactory.decodeResource(getResources(), imageIds[i]));
        }
        TransitionDrawable framesDrawable = new TransitionDrawable(imgs);
        iv_pic.setImageDrawable(framesDrawable);
        // The cross-fade lasts 500 milliseconds.
        framesDrawable.startTransition(500);

        TextView tv_desc = (TextView) findViewById(R.id.help_tv_desc);
        tv_desc.setText(textIds[currentStep]);
        currentStep++;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.help_tv_ok:
            switch (helpType) {
            case TYPE_STAMP:
                showStampSteps();
                break;
            case TYPE_LASSO:
                showLassoSteps();
                break;
            case TYPE_SMART:
                showSmartSteps();
                break;
            default:
                finish();
                break;
            }
            break;
        case R.id.help_iv_top_close:
            finish();
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, because window features cannot
        // be requested once content has been added.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_help);
        Intent intent = getIntent();
        helpType = intent.getIntExtra(EXTRA_HELP_TYPE, HelpActivity.TYPE_LASSO);
        setupViews();
    }
}
