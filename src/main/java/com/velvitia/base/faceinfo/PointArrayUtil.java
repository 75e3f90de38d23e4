package com.velvitia.base.faceinfo;

/**
 * Reads and writes point coordinates in a flat x, y array that holds a run of 1-based points
 * starting at startIndex: point index sits at (index - startIndex) * 2.
 */
final class PointArrayUtil {

    private PointArrayUtil() {}

    static float getX(float[] a, int index, int startIndex) {
        return a[(index - startIndex) * 2];
    }

    static float getY(float[] a, int index, int startIndex) {
        return a[(index - startIndex) * 2 + 1];
    }

    static void setX(float[] a, int index, int startIndex, float v) {
        a[(index - startIndex) * 2] = v;
    }

    static void setY(float[] a, int index, int startIndex, float v) {
        a[(index - startIndex) * 2 + 1] = v;
    }
}
