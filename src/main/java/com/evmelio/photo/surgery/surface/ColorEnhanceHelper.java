package com.evmelio.photo.surgery.surface;

/**
 * Rules of the colour-enhance presets: the "sm_" presets (peanut 4, lomo 5, vintage 6, bright 7,
 * candypop 8) work through the skin mask; each preset starts at the strength the filters use.
 */
public class ColorEnhanceHelper {

    private ColorEnhanceHelper() {}

    public static boolean needsSkinMask(int type) {
        return type >= 4 && type <= 8;
    }

    public static int getDefaultProgress(int type) {
        return 80;
    }
}
