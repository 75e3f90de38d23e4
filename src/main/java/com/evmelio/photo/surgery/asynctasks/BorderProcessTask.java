/*
 * Background job that runs the processor's border effect on a source bitmap with a mask and writes
 * into a new ARGB_8888 bitmap of the source's size. Style and level are first turned into an
 * intensity and two extra values, and then the processor is called once with them.
 */
package com.evmelio.photo.surgery.asynctasks;

import android.app.Activity;
import android.graphics.Bitmap;

import com.evmelio.photo.surgery.util.AppConfig;

public class BorderProcessTask extends BaseAsyncTask<Integer, Integer, Bitmap> {

    static final String TAG = "a";

    Bitmap sourceBitmap;
    Bitmap maskBitmap;
    int style;
    int level;
    int extraG;
    int extraH;

    public BorderProcessTask(Activity activity, Bitmap src, Bitmap mask, int style, int level, int extraG, int extraH) {
        super(activity);
        sourceBitmap = src;
        this.maskBitmap = mask;
        this.style = style;
        this.level = level;
        this.extraG = extraG;
        this.extraH = extraH;
    }

    @Override
    protected Bitmap doInBackground(Integer... params) {
        Bitmap resBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        int intense = 0;
        int extra_b = 0;
        int extra_c = 0;

        // Styles other than 0, 1 and 2, and levels missing from a style's table, leave intense,
        // extra_b and extra_c at 0.
        switch( style ){

            case 0:

                // Style 0 keeps intensity 5 for levels 1 to 3 and changes only extra_b. Levels 4
                // and 5 raise both values.
                switch(level){
                    case 1:
                        intense = 5;
                        extra_b= -5;
                        break;
                    case 2:
                        intense = 5;
                        extra_b= -3;
                        break;
                    case 3:
                        intense = 5;
                        extra_b= 3;
                        break;
                    case 4:
                        intense = 11;
                        extra_b= 7;
                        break;
                    case 5:
                        intense = 17;
                        extra_b= 11;
                        break;
                }

                break;
            case 1:

                // Style 1 uses larger intensities: level 3 gives 15 with extra_b -3, and level 5
                // gives 31 with extra_b 5.
                switch(level){
                    case 1:intense = 9; extra_b=-7;break;
                    case 2:intense = 13; extra_b=-5;break;
                    case 3:intense = 15; extra_b=-3;break;
                    case 4:intense = 21; extra_b=3;break;
                    case 5:intense = 31; extra_b=5;break;
                }

                break;
            case 2:

                // Style 2 computes the intensity instead of looking it up: level 3 gives 3 * 12 +
                // 1 = 37, with extra_c fixed at 5. A level of 0 or below keeps everything at 0.
                if(level>0){
                    intense = level*12+1;
                    extra_b=0;
                    extra_c=5;
                }

                break;

        }
        long start = System.currentTimeMillis();

        // Only the style and the three values derived above reach the processor, along with the
        // source, the mask and the new result bitmap.
        AppConfig.getProcessor().borderProcess(sourceBitmap, maskBitmap, resBitmap, style, intense, extra_b, extra_c);

        new StringBuilder()
                .append("=========> doinBackground intense : ")
                .append( intense)
                .append( ", extra_b : ")
                .append( extra_b)
                .append( ", time : ")
                .append( System.currentTimeMillis()-start );

        return resBitmap;
    }

}
