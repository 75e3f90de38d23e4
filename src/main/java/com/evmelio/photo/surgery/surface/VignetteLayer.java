/*
 * Draws a photo layer with a darkened vignette border, and can blend an overlay bitmap over the
 * photo at a percentage opacity taken from the inherited mode value. The vignette is a semi-opaque
 * dark rectangle with an elliptical radial gradient erased from its center using DST_OUT, done
 * inside a saved layer so the photo underneath is untouched. draw renders the preview through the
 * inherited matrix, while onAttach bakes the overlay blend and the vignette into the bitmap
 * itself. setOverlayBitmap swaps the overlay in, resets the opacity to 80 percent and starts an
 * animation that fades out the filter name. Touches go only to a GestureDetector, whose fling
 * velocities are forwarded to the inherited callback.
 */
package com.evmelio.photo.surgery.surface;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.evmelio.photo.surgery.R;
import com.evmelio.photo.surgery.util.AppConfig;

public class VignetteLayer extends BaseTouchHandler {

    /********************************************
     * DEBUG TAG
     ********************************************/
    private static final String TAG = AppConfig.buildTag(VignetteLayer.class);
    static String getTag(){
        return VignetteLayer.TAG;
    }
    
    /**
     * 배경 페인트 
     */
    Paint vignettePaint = null;
    
    /**
     * 베이스 페인트 
     */
    Paint overlayPaint = null;
    
    /**
     * Controls drawVignette in both draw and onAttach; flipped by toggleVignette.
     */
    boolean vignetteVisible = true;
    
    /**
     * 마스크 페인트 
     */
    Paint layerPaint = new Paint();

    /**
     * 합성용 페인트
     */
    Paint maskPaint = new Paint();
    
    /**
     * 베이스 이미지
     */
    Bitmap baseBitmap;
    
    /**
     * 새로 적용할 비네팅효과 오버레이레이어 이미지
     */
    public Bitmap overlayBitmap;
    
    /**
     * Draw 시 미리보기 베이스이미지와 합성 여부변수
     */
    boolean previewEnabled;
    
    /********************************************
     * 제스쳐 변수 선언
     ********************************************/
    GestureDetector gestureDetector = null;

    /********************************************
     * Filter name
     ********************************************/
    String nameText = "";

    /********************************************
     * 애니메이션 재생시 상수
     ********************************************/
    public static final int DEFAULT_ALPHA = 80;

    /********************************************
     * Constructor.
     ********************************************/
    /**
     * 생성자.
     * @param imageSurface
     * @param matrix
     * @param bitmap
     */
    public VignetteLayer(View imageSurface, Matrix matrix, Bitmap bitmap) {
        super(imageSurface, matrix, bitmap);
        
        // A new ARGB_8888 bitmap is fully transparent, so the preview blend adds nothing until
        // setOverlayBitmap supplies real content.
        overlayBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),Bitmap.Config.ARGB_8888);
        // A mutable copy of the photo as it was at construction, returned by getBaseBitmap.
        baseBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        // 제스쳐 디텍터 생성
        gestureDetector = new GestureDetector(imageSurface.getContext(), new GestureDetector.OnGestureListener() {
            
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }
            
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }
            
            @Override
            public void onShowPress(MotionEvent e) {
                
            }
            
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only fling does anything in this listener. The callback is read once so that the
                // null check and the call use the same reference.
                VignetteLayer.getTag();
                String message = "=====Gesture onFling ========= "+velocityX+ ", " +velocityY;
                
                SurfaceListener listener = callback;
                if(listener != null) {
                    listener.onFling(velocityX, velocityY);
                }
                // Reports the fling as handled.
                return true;
            }
            
            @Override
            public void onLongPress(MotionEvent e) {
                
            }
            
            @Override
            public boolean onDown(MotionEvent e) {
                // onTouch returns true itself, so this value does not decide whether later events
                // are delivered.
                return false;
            }
        });

        // Called after super because initPaints reads the bitmap size.
        initPaints();
    }

    /********************************************
     * initPaints
     ********************************************/
    private void initPaints() {
        this.vignettePaint = null;
        this.vignettePaint = new Paint();
        this.vignettePaint.setAntiAlias(true);
        this.vignettePaint.setFilterBitmap(false);
        this.vignettePaint.setDither(true);
        // DST_OUT erases the destination wherever the shader is opaque, cutting a hole in the dark
        // rectangle.
        this.vignettePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        this.overlayPaint = null;
        this.overlayPaint = new Paint();
        this.overlayPaint.setAntiAlias(true);
        this.overlayPaint.setFilterBitmap(false);
        this.overlayPaint.setDither(true);
        // Default paint color is black. An alpha of 160 out of 255 gives a dark, partly
        // transparent base.
        this.overlayPaint.setAlpha(160);
        
        
        RectF screen = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        
        // The gradient stays opaque from the center out to 38% of the radius, then fades to
        // transparent at the radius. Under DST_OUT the center is fully cleared and the edges keep
        // the darkening.
        int colors[] = { Color.BLACK, Color.BLACK, 0 };
        float pos[] = { .0f, .38f, 1.f };

        // A unit-radius gradient at the origin; the local matrix below sizes and places it.
        Shader shader = new RadialGradient(0.0f, 0.0f, 1.0f, colors, pos, Shader.TileMode.CLAMP);
        
        vignettePaint.setShader(shader);

        Matrix localMatrix = new Matrix();
        localMatrix.postTranslate(screen.centerX(), screen.centerY());
        // Moves the gradient to the center, then stretches it to radii of 0.65 times the width and
        // height. For a 1000x800 bitmap the radii are 650 and 520. The corner (0,0) then sits at
        // about 1.09 radii, where CLAMP keeps it transparent, so the corners stay fully dark.
        localMatrix.postScale(screen.width() * 0.65f, (screen.height() * 0.65f), screen.centerX(), screen.centerY());
        shader.setLocalMatrix(localMatrix);

    }

    /********************************************
     * drawVignette
     ********************************************/
    private void drawVignette(Canvas canvas, boolean useDstLayer) {

        if (vignetteVisible == false || vignettePaint == null)
            return;

        RectF screen = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        
        float scaleFactor = 0.35f;
        // For example, 1000x800 gives an offset of 350.
        float offset = Math.max(screen.width(), screen.height()) * scaleFactor;
        
        int saveCount = 0;
        
        if (useDstLayer) {
            // The separate layer limits DST_OUT to the dark rectangle drawn into it. Restoring
            // then composites the result over whatever lies below, such as the photo.
            saveCount = canvas.saveLayer(screen, layerPaint, Canvas.ALL_SAVE_FLAG);
        }

        // base
        canvas.drawRect(screen, overlayPaint);
        // Vignette 
        screen.inset(-offset, -offset);
        // The oval is the rect grown by the offset on every side: (-350,-350,1350,1150) for
        // 1000x800, which contains every bitmap corner. It only serves to carry the shader over
        // the whole image; the shader's geometry decides how much is erased.
        canvas.drawOval(screen, vignettePaint);
        

        if (useDstLayer) {
            canvas.restoreToCount(saveCount);
        }

    }

    /********************************************
     * applyAlpha
     ********************************************/
    private void applyAlpha() {

        // mode is treated as a percentage, e.g. 80 gives 204, and the result is clamped to 0..255.
        int alpha = mode * 255 / 100;
        if (alpha > 255)
            alpha = 255;
        if (alpha < 0)
            alpha = 0;
        // maskPaint's alpha sets the overlay blend in both draw and onAttach.
        maskPaint.setAlpha(alpha);
    }

    /********************************************
     * 아무일도 하지 않는다.
     ********************************************/
    @Override
    public void onLayout() {

    }

    /********************************************
     * 아무일도 하지 않는다.
     ********************************************/
    @Override
    public void onReset() {
    }

    /********************************************
     * getBaseBitmap
     ********************************************/
    public Bitmap getBaseBitmap(boolean updateFlag) {
        // Returns null once onDetach has recycled the bitmap.
        if(baseBitmap == null || baseBitmap.isRecycled()) return null;
        
        if(updateFlag) {
            // Copies the current photo into baseBitmap at the origin without scaling, under the
            // same lock setOverlayBitmap uses for its swap.
            synchronized (this.matrix) {
                Canvas canvas = new Canvas(baseBitmap);
                canvas.drawBitmap(bitmap, 0, 0, null);
            }    
        }        
        return baseBitmap;
    }
    
    /********************************************
     * isVignetteVisible
     ********************************************/
    public boolean isVignetteVisible(){
      return vignetteVisible;
    }
    
    /********************************************
     * isPreviewEnabled
     ********************************************/
    public boolean isPreviewEnabled(){
      return previewEnabled;
    }
    
    /********************************************
     * setOverlayBitmap
     ********************************************/
    public void setOverlayBitmap(Bitmap newBitmap){
        // The new overlay comes in and the previous overlay becomes baseBitmap. The opacity resets
        // to 80 percent, and the animation started here drives the name fade in draw.
        synchronized (matrix) {
            Bitmap oldBitmap = overlayBitmap;
            overlayBitmap = newBitmap;
            baseBitmap = oldBitmap;

            mode = DEFAULT_ALPHA;
            this.applyAlpha();
            startAnimation(1000L);
        }
    }

    /********************************************
     * setNameText
     ********************************************/
    public void setNameText(String text){
      // Any running animation stops here, so calling this after setOverlayBitmap ends that
      // animation.
      this.nameText = text;
      stopAnimation();
    }

    /********************************************
     * setPreviewEnabled
     ********************************************/
    public void setPreviewEnabled(boolean existVignette){
      this.previewEnabled = existVignette;
    }

    /********************************************
     * toggleVignette
     ********************************************/
    public void toggleVignette() {
        // Only flips the flag; no redraw is requested here.
        vignetteVisible = !vignetteVisible;
    }
    
    /********************************************
     * 적용할 이미지를 초기화 한다.
     ********************************************/
    @Override
    public void onAttach() {
        // Bakes the overlay into the photo at maskPaint's opacity: the blend is composed in a
        // temporary copy, written back over bitmap, and the copy is recycled.
        if(previewEnabled){
            Paint aPaint = new Paint();
            aPaint.setFilterBitmap(true);
            aPaint.setAntiAlias(false);
            
            long startTime = System.currentTimeMillis();
            Bitmap newBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas tempCanvas = new Canvas(newBitmap);
            tempCanvas.drawBitmap(bitmap, 0, 0, null);
            tempCanvas.drawBitmap(overlayBitmap, 0, 0, maskPaint);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(newBitmap, 0, 0, null);                   
            newBitmap.recycle();
            newBitmap = null;
        }
        // Burns the vignette into bitmap itself. Each call draws it again over what earlier calls
        // left.
        drawVignette(new Canvas(bitmap), true);
    }

    /********************************************
     * 적용할 이미지를 해제 시킨다.
     ********************************************/
    @Override
    public void onDetach() {
        // After this, getBaseBitmap returns null.
        recycleBitmap(overlayBitmap);
        recycleBitmap(baseBitmap);
    }

    /********************************************
     * 그린다.
     ********************************************/
    @Override
    public void draw(Canvas canvas) {
        // Nothing is drawn once the photo bitmap is gone.
        if (bitmap == null || bitmap.isRecycled()) return;
        
        int saveCount = canvas.save();
        // The matrix applies to the photo, the overlay, the vignette and the name text alike;
        // restoreToCount undoes it at the end.
        canvas.concat(matrix);

        // While compare is held (useCachedVertices), the photo alone
        if (previewEnabled && !useCachedVertices) {
            // 배경 그리기
            canvas.drawBitmap(bitmap, 0, 0, null);
            // 오버레이베이스 
            canvas.drawBitmap(overlayBitmap, 0, 0, maskPaint); 
        } else {
            // 배경 그리기
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
        // Drawn onto the canvas only; bitmap itself changes just in onAttach.
        if (!useCachedVertices) {
            drawVignette(canvas, true);
        }
        
        // Filter name draw
        if (isAnimating() && nameText != null && nameText.length() > 0) {
            // Text stays fully opaque up to 70% progress, then fades linearly to zero at 100%. At
            // 0.85, 255 - (int)(0.15*850) = 128. The clamps cover progress outside that range.
            double progress = getAnimationProgress();
            int textAlpha;
            textAlpha = 255;
            if (progress > 0.7) {
                textAlpha = 255 - (int) ((progress - 0.7) * (255.0 / (1.0 - 0.7)));
                if (textAlpha < 0)
                    textAlpha = 0;
                if (textAlpha > 255)
                    textAlpha = 255;
            }

            Resources res = view.getResources();
            int FONT_SIZE_FILTER_NAME = res.getDimensionPixelSize(R.dimen.font_size_filter_name);

            Paint textPaint = new Paint();
            // Shadow pass: a gray stroke at one third of the text alpha, offset one pixel right
            // and down.
            textPaint.setARGB(textAlpha / 3, 0x58, 0x58, 0x58);
            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTextSize(FONT_SIZE_FILTER_NAME);
            Rect bounds = new Rect();
            textPaint.getTextBounds(nameText, 0, nameText.length(), bounds);
            // Centers the text horizontally and puts its vertical center at one fifth of the
            // height. The bounds are measured once and reused by the fill pass, which uses the
            // same size.
            canvas.drawText(nameText, bitmap.getWidth() / 2 - bounds.exactCenterX() + 1, bitmap.getHeight() / 5 - bounds.exactCenterY() + 1, textPaint);

            textPaint = new Paint();
            textPaint.setARGB(textAlpha, 0xff, 0xff, 0xff);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTextSize(FONT_SIZE_FILTER_NAME);

            // White fill drawn last so it sits over the shadow.
            canvas.drawText(nameText, bitmap.getWidth() / 2 - bounds.exactCenterX(), bitmap.getHeight() / 5 - bounds.exactCenterY(), textPaint);
        }

        canvas.restoreToCount(saveCount);
    }

    /********************************************
     * onKeyEvent
     ********************************************/
    @Override
    public boolean onKeyEvent(int aKeyCode) {
        // The key code is used directly as the overlay opacity percentage.
        mode = aKeyCode;
        this.applyAlpha();
        return false;
    }

    /********************************************
     * onTouch
     ********************************************/
    @Override
    public boolean onTouch(MotionEvent event) {
        // Touches feed only the gesture detector. Returning true keeps the rest of the gesture
        // coming to this layer.
        gestureDetector.onTouchEvent(event);
        return true;
    }
}
