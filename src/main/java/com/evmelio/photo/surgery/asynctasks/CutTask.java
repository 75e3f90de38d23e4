/*
 * Background job that cuts a region out of a source bitmap with a mask, using either the
 * processor's automatic or its manual routine. It then records the save path and the returned
 * bounds on the snapshot. The snapshot the caller passed in is changed in place and returned
 * together with the source as a CutResult.
 */
package com.evmelio.photo.surgery.asynctasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.evmelio.photo.surgery.cutpa.CutSnapshot;
import com.evmelio.photo.surgery.util.AppConfig;

public class CutTask extends BaseAsyncTask<Integer, Integer, CutTask.CutResult> {

    static final String TAG = AppConfig.buildTag(CutTask.class);

    public CutSnapshot cutSettings;
    public Bitmap sourceBitmap;
    public Bitmap maskBitmap;
    public String cutName, savePath;

    public CutTask(Activity activity, CutSnapshot cutSnapshot, Bitmap srcBitmap, Bitmap deformedBitmap, String cutName, String savePath) {
        super(activity);
        cutSettings = cutSnapshot;
        sourceBitmap = srcBitmap;
        maskBitmap = deformedBitmap;
        this.cutName = cutName;
        this.savePath = savePath;
    }

    @Override
    protected CutResult doInBackground(Integer... params) {

        // Missing bitmaps yield a null result. cutSettings and its path are not checked and must
        // already be set.
        if (sourceBitmap == null || maskBitmap == null) {
            return null;
        }
        long start = System.currentTimeMillis();

        int boundsArr[] = null;

        // The visible flag chooses cutAuto, which also takes cutName, over cutManual. Both receive
        // the stroke's pen type and savePath.
        if (cutSettings.visible) {

            boundsArr = AppConfig.getProcessor().cutAuto(sourceBitmap, maskBitmap, cutName, savePath, cutSettings.path.getPenType());

        } else {
            boundsArr = AppConfig.getProcessor().cutManual(sourceBitmap, maskBitmap, savePath, cutSettings.path.getPenType());
        }


        new StringBuilder()
                .append("AsyncBackground cutAuto ========== end time : ")
                .append(System.currentTimeMillis() - start);

        new StringBuilder()
                .append("rectArr : ")
                .append(boundsArr[0])
                .append(", ")
                .append(boundsArr[1])
                .append(", ")
                .append(boundsArr[2])
                .append(", ")
                .append(boundsArr[3]);


        // The label holds savePath, not cutName, on both the automatic and the manual path.
        cutSettings.label = savePath;
        // The first four returned ints become left, top, right and bottom in that order. For 10,
        // 20, 110 and 220 the bounds measure 100 by 200.
        cutSettings.bounds = new Rect(boundsArr[0], boundsArr[1], boundsArr[2], boundsArr[3]);
        // The bitmap in the result is the source itself, because this method creates no new
        // bitmap.
        CutResult result = new CutResult(cutSettings, sourceBitmap);
        return result;
    }

    /**
     * Pairs the updated snapshot with the bitmap, so onResult receives both as one value.
     */
    public static class CutResult {
        public CutSnapshot cutSettings;
        public Bitmap bitmap;

        public CutResult(CutSnapshot cutSettings, Bitmap bitmap) {
            this.cutSettings = cutSettings;
            this.bitmap = bitmap;
        }
    }
}
