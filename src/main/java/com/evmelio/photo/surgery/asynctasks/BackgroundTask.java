/*
 * Background job that renders one background effect into a new ARGB_8888 bitmap of the source's
 * size and does not draw on the source. The effect id selects either a call to
 * AppConfig.getProcessor() with a scaled level and the region centre, or a CutBackgrounds drawing
 * helper given a drawable and the whole region. The result reaches the caller through
 * BaseAsyncTask's listener on the main thread.
 */
package com.evmelio.photo.surgery.asynctasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.evmelio.photo.surgery.R;
import com.evmelio.photo.surgery.cutpa.CutBackgrounds;
import com.evmelio.photo.surgery.util.AppConfig;

public class BackgroundTask extends BaseAsyncTask<Integer, Integer, Bitmap> {

    Bitmap sourceBitmap;
    int effectType;
    int intensity;
    Rect region;

    public BackgroundTask(Activity activity, Bitmap srcBitmap, int effect, int level, Rect rect) {
        super(activity);
        sourceBitmap = srcBitmap;
        effectType = effect;
        intensity = level;

        // The values are copied, so later changes to the caller's Rect do not affect the running
        // task.
        region = new Rect();
        region.set(rect);
    }


    @Override
    protected Bitmap doInBackground(Integer... params) {

        // A null or recycled source, or a missing activity, yields null, which is passed on to the
        // listener like any other result.
        if (sourceBitmap == null || sourceBitmap.isRecycled() || activity == null) {
            return null;
        }

        Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        int level = intensity;


        // region holds left, top, width, height (the drawer's maskBounds), so this is its centre.
        // For left 100 and width 500 the result is 100 + 250 = 350.
        int centerX = region.left + (region.right/2);
        int centerY = region.top + (region.bottom/2);

        switch( effectType){

            case CutBackgrounds.BG_BLUR:
                // Maps the level to odd values: level 0 gives 1 and level 3 gives 25.
                AppConfig.getProcessor().backgroundProcess(sourceBitmap, resultBitmap, effectType, level*8+1, 0, centerX, centerY);

                break;
            case CutBackgrounds.BG_GRAY:
                AppConfig.getProcessor().backgroundProcess(sourceBitmap, resultBitmap, effectType, level, 0, centerX, centerY);

                break;
            case CutBackgrounds.BG_LIGHT:
                // The drawing helpers take the whole region instead of the centre, and they need
                // the activity's resources, which the check at the top ensures are reachable.
                CutBackgrounds.drawFadedFrame(activity.getResources(), sourceBitmap, resultBitmap, R.drawable.bge_light, level, region);

                break;
            case CutBackgrounds.BG_HEART:
                CutBackgrounds.drawSparkles(activity.getResources(), sourceBitmap, resultBitmap, R.drawable.bgp_heart_icon, level, region);

                break;
            case CutBackgrounds.BG_BUTTERFLY:
                CutBackgrounds.drawSparkles(activity.getResources(), sourceBitmap, resultBitmap, R.drawable.bgp_bufferfly_icon, level, region);

                break;
            case CutBackgrounds.BG_STAR:
                CutBackgrounds.drawSparkles(activity.getResources(), sourceBitmap, resultBitmap, R.drawable.bgp_star_icon, level, region);

                break;
            case CutBackgrounds.BG_MOSAIC:
                // Level 4 gives 60, and level 0 gives 0.
                AppConfig.getProcessor().backgroundProcess(sourceBitmap, resultBitmap, effectType, level*15, 0, centerX, centerY);

                break;
            case CutBackgrounds.BG_BLURMORE:
                // Here the third argument is fixed at 31, and the level plus one goes into the
                // slot the other effects leave at 0, so level 2 sends 3.
                AppConfig.getProcessor().backgroundProcess(sourceBitmap, resultBitmap, effectType, 31, level+1, centerX, centerY);

                break;
            case CutBackgrounds.BG_RAINBOW:
                // Level 0 gives alpha 80 and each step adds 30. Level 6 would reach 260, so the
                // clamp holds it at 255.
                int alpha = 80 + (30*level);
                if(alpha > 255) alpha = 255;
                CutBackgrounds.drawCenteredOverlay(activity.getResources(), sourceBitmap, resultBitmap, R.drawable.bgp_rainbow, alpha, region);

                break;

            default:
                // Any other effect id goes to the processor with the level unchanged.
                AppConfig.getProcessor().backgroundProcess(sourceBitmap, resultBitmap, effectType, level, 0, centerX, centerY);

                break;

        }


        return resultBitmap;
    }


}
