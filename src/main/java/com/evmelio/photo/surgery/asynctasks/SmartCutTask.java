/*
 * Background job that runs the processor's smart background cut on a source bitmap with a named
 * mask, writing into a new bitmap of the same size.
 */
package com.evmelio.photo.surgery.asynctasks;

import android.app.Activity;
import android.graphics.Bitmap;

import com.evmelio.photo.surgery.util.AppConfig;

public class SmartCutTask extends BaseAsyncTask<Integer, Integer, Bitmap> {

    Bitmap sourceBitmap;
    String maskName;


    public SmartCutTask(Activity activity, Bitmap srcBitmap, String maskName) {
        super(activity);
        sourceBitmap = srcBitmap;
        this.maskName = maskName;
    }

    @Override
    protected Bitmap doInBackground(Integer... params) {

        if (sourceBitmap == null) {
            return null;
        }

        // RGB_565 has no alpha channel, unlike the ARGB_8888 results of the other tasks.
        Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.RGB_565);

        // The sensitivity is 0 on every run.
        int sensitivity = 0;

        AppConfig.getProcessor().backgroundSmartCut(sourceBitmap, resultBitmap, maskName, sensitivity);

        return resultBitmap;
    }


}
