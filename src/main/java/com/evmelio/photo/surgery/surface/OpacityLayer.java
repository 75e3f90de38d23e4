package com.evmelio.photo.surgery.surface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

/**
 * 
 * <p>
 * 적용할 필터의 투명도를 설정할 수 있도록 레이어를 구현한다.
 * 
 */
public class OpacityLayer extends BaseTouchHandler {

    /*
     * 기본 투명도 설정값
     */
    final int defaultAlpha = 50;

    /**
     * draw 에서 사용할 베이스 비트맵과 같은 사이즈의 임시 작업용 비트맵
     */
    Bitmap workBitmap = null;

    /**
     * 투명색 결과를 저장하는 비트맵
     */
    Bitmap resultBitmap = null;
    
    /**
     * workBitmap 에 overlay 할 때 적용할 투명도 설정 페인트 
     */
    Paint alphaPaint;

    /**
     * constructor of OpacityLayer
     * @param surfaceView
     * @param matrix
     * @param newBitmap
     */
    public OpacityLayer(View surfaceView, Matrix matrix, Bitmap newBitmap) {
        super(surfaceView, matrix, newBitmap);
        
        workBitmap = Bitmap.createBitmap(newBitmap.getWidth(), newBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        resultBitmap = newBitmap.copy(Bitmap.Config.ARGB_8888, true);
        mode = defaultAlpha;
        alphaPaint = new Paint();
        this.applyAlpha();
    }

    @Override
    public void onLayout() {

    }

    @Override
    public void onReset() {

    }

    /**
     * return latest bitmap
     * @param updateFlag : true 로 주어지면, 현재 비트맵을 resultBitmap 에 그린 후 전달함 
     * @return resultBitmap
     */
    public Bitmap getResultBitmap(boolean updateFlag) {
        if(resultBitmap == null || resultBitmap.isRecycled()) return null;
        
        if(updateFlag) {
            synchronized (this.matrix) {
                Canvas canvas = new Canvas(resultBitmap);
                canvas.drawBitmap(bitmap, 0, 0, null);
            }    
        }        
        return resultBitmap;
    }

    /**
     * 작업 비트맵을 교체하고 이전 작업 비트맵을 결과 비트맵으로 사용한다
     * @param newBitmap
     */
    public void swapBitmap(Bitmap newBitmap) {
        synchronized (this.matrix) {
            Bitmap oldBitmap = workBitmap;
            workBitmap = newBitmap;
            resultBitmap = oldBitmap;

            mode = defaultAlpha;
            this.applyAlpha();
        }
    }

    @Override
    public void onAttach() {
        if (alphaPaint != null) {
            Bitmap tempBitmap = Bitmap.createBitmap( bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas tempCanvas = new Canvas(tempBitmap);
            tempCanvas.drawBitmap(bitmap, 0, 0, null);
            tempCanvas.drawBitmap(workBitmap, 0, 0, alphaPaint);
            
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(tempBitmap, 0, 0, null);                         

            tempBitmap.recycle();
            tempBitmap = null;
        }
    }

    @Override
    public void onDetach() {
        recycleBitmap(workBitmap);
        recycleBitmap(resultBitmap);
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap == null || bitmap.isRecycled())
            return;
        int saveCount = canvas.save();
        canvas.concat(matrix);

        // 배경 그리기
        canvas.drawBitmap(bitmap, 0, 0, null);

        // 오버레이
        if (alphaPaint != null && !useCachedVertices) {
            canvas.drawBitmap(workBitmap, 0, 0, alphaPaint);
        }

        canvas.restoreToCount(saveCount);
    }

    @Override
    public boolean onKeyEvent(int aKeyCode) {
        mode = aKeyCode;
        this.applyAlpha();
        return false;
    }

    /**
     *  현재 투명도 값을 페인트에 적용한다
     */
    private void applyAlpha() {

        if (alphaPaint == null)
            return;

        int alpha = mode * 255 / 100;
        if (alpha > 255)
            alpha = 255;
        if (alpha < 0)
            alpha = 0;
        alphaPaint.setAlpha(alpha);
    }
}
