/*
 * Shows a message layout that is attached to a window as an overlay, in one of three modes fixed
 * at construction. The constructors store the title, message, mode and click listener, then call
 * applyMode. applyMode inflates either the title/message layout with one or two buttons, or a
 * button-less layout chosen by OverlayState.landscape. dismiss holds OverlayState.lock and removes
 * the view through the WindowManager only while the static flag for its mode is true: dialogShown
 * for both button modes, timedShown for the timed mode. Whatever adds the banner to a window must
 * set that flag, or dismiss does nothing.
 */
package com.velvitia.base.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvitia.base.util.OverlayState;
import com.velvitia.base.util.ResourceIds;

/**
 * 오버레이 화면위에 메시지를 보여줍니다.<br>
 * 한버튼, 두버튼, 그리고 버튼 없이 레이아웃만 보여주는 세가지 타입이 있습니다.
 */
public class OverlayBanner extends LinearLayout {

    /**
     * 메시지를 보여주는 타입:
     * 한 버튼 (확인)
     */
    public static final int MODE_ONE_BUTTON = 1;

    /**
     * 메시지를 보여주는 타입:
     * 두 버튼 (취소, 확인)
     */
    public static final int MODE_TWO_BUTTONS = 2;

    /**
     * 메시지를 보여주는 타입:
     * 버튼 없이 가로/세로 레이아웃만 표시
     */
    public static final int MODE_TIMED = 3;

    /**
     * Read only in setupButtons, so it has no effect on a MODE_TIMED banner.
     */
    private String titleText;
    private String messageText;
    /**
     * Chooses the layout in applyMode and the shared flag that dismiss checks and clears.
     */
    private int mode;
    /**
     * The five-argument constructor always replaces this, with a dismiss-only listener when none
     * is given. The one-argument constructor leaves it null, and the timed layout never reads it.
     */
    private View.OnClickListener clickListener = null;

    /**
     * OverlayBanner 생성자
     * @param context Context
     * @param mode 메시지를 보여주는 타입, 위에 있는 MODE_ 값을 사용
     * @param title 메시지 타이틀
     * @param message 보여줄 메시지
     * @param listener 버튼을 눌렀을때 이벤트를 처리할 OnClickListener
     */
    public OverlayBanner(Context context, int mode, String title, String message, View.OnClickListener listener) {
        super(context);

        this.mode  = mode;
        this.titleText = title;
        this.messageText = message;
        // With a null listener, the OK or confirm button just removes the banner, like cancel
        // does.
        if (listener == null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            };
        }
        else {
            clickListener = listener;
        }
        // Must come after the fields are assigned, because setupButtons copies titleText and
        // messageText into the views and binds clickListener.
        applyMode();
    }

    /**
     * OverlayBanner 생성자, MODE_TIMED 타입
     * @param context Context
     */
    public OverlayBanner(Context context) {
        super(context);

        // The timed layout has no title or message views, so these empty strings are never shown.
        titleText = "";
        messageText = "";
        mode = MODE_TIMED;
        applyMode();
    }

    private void applyMode() {
        // A mode outside 1 to 3 matches no case, so nothing is inflated and the banner stays
        // empty, and dismiss later matches no case either.
        switch (mode) {
            case MODE_ONE_BUTTON:
            case MODE_TWO_BUTTONS:
                setupButtons();
                break;

            case MODE_TIMED:
                inflateTimedLayout();
                break;
        }
    }

    private void setupButtons() {
        Context context = getContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // If no inflater is returned, the banner is left empty and no listeners are bound.
        if (inflater != null) {
            // attachToRoot is true, so the inflated children become children of this layout, and
            // the findViewById calls below search them.
            inflater.inflate(ResourceIds.LayoutRes.bannerLayout, this, true);
            ((TextView) findViewById(ResourceIds.ViewRes.titleView)).setText(titleText);
            ((TextView) findViewById(ResourceIds.ViewRes.messageView)).setText(messageText);
            // Both button rows are hidden first, so exactly one becomes visible for the two button
            // modes.
            findViewById(ResourceIds.ViewRes.singleButtonLayout).setVisibility(View.GONE);
            findViewById(ResourceIds.ViewRes.doubleButtonLayout).setVisibility(View.GONE);
            switch (mode) {
                case MODE_ONE_BUTTON:
                    findViewById(ResourceIds.ViewRes.singleButtonLayout).setVisibility(View.VISIBLE);
                    findViewById(ResourceIds.ViewRes.okButton).setOnClickListener(clickListener);
                    break;

                case MODE_TWO_BUTTONS:
                    findViewById(ResourceIds.ViewRes.doubleButtonLayout).setVisibility(View.VISIBLE);
                    findViewById(ResourceIds.ViewRes.confirmButton).setOnClickListener(clickListener);
                    // Cancel always only dismisses; a caller-supplied listener is bound to the
                    // confirm button alone.
                    findViewById(ResourceIds.ViewRes.cancelButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                        }
                    });
                    break;
            }
        }
    }

    private void inflateTimedLayout() {
        Context context = getContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            // The orientation flag is read once, at construction. A later change to
            // OverlayState.landscape does not swap the layout of an existing banner.
            if (OverlayState.landscape) {
                inflater.inflate(ResourceIds.LayoutRes.timedLandscapeLayout, this, true);
            }
            else {
                inflater.inflate(ResourceIds.LayoutRes.timedPortraitLayout, this, true);
            }
        }
    }

    /**
     * 이 OverlayBanner를 화면에서 삭제합니다.
     */
    public void dismiss() {
        // Holding the shared lock makes the check of the flag and its reset one step with respect
        // to other code that synchronizes on the same lock.
        synchronized (OverlayState.lock) {
            Context context = getContext();
            WindowManager vm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            switch (mode) {
                case MODE_ONE_BUTTON:
                case MODE_TWO_BUTTONS:
                    // WindowManager.removeView throws IllegalArgumentException for a view that is
                    // not attached, so removal waits for the shown flag. Clearing the flag
                    // afterwards makes a second dismiss call a no-op.
                    if (OverlayState.dialogShown) {
                        vm.removeView(this);
                        OverlayState.dialogShown = false;
                    }
                    break;

                // Last case, so no break is needed.
                case MODE_TIMED:
                    if (OverlayState.timedShown) {
                        vm.removeView(this);
                        OverlayState.timedShown = false;
                    }
            }
        }
    }
}
