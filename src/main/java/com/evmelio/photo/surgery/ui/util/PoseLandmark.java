/*
 * Fixed int codes for body landmarks, grouped as static constants of a final class so callers can
 * compare a landmark's type against a name instead of a bare number.
 */
package com.evmelio.photo.surgery.ui.util;

/** Pose landmark types EditTask reads, with ML Kit's values. */
public final class PoseLandmark {
    /**
     * The codes are not contiguous: 2, 5 and 13 to 22 have no constant here, and the highest is
     * 32, so an array indexed by these codes needs 33 slots even though only 20 constants exist.
     */
    public static final int LEFT_EYE_INNER = 1;
    public static final int LEFT_EYE_OUTER = 3;
    public static final int RIGHT_EYE_INNER = 4;
    public static final int RIGHT_EYE_OUTER = 6;
    public static final int LEFT_EAR = 7;
    public static final int RIGHT_EAR = 8;
    public static final int LEFT_MOUTH = 9;
    public static final int RIGHT_MOUTH = 10;
    public static final int LEFT_SHOULDER = 11;
    public static final int RIGHT_SHOULDER = 12;
    public static final int LEFT_HIP = 23;
    public static final int RIGHT_HIP = 24;
    public static final int LEFT_KNEE = 25;
    public static final int RIGHT_KNEE = 26;
    public static final int LEFT_ANKLE = 27;
    public static final int RIGHT_ANKLE = 28;
    public static final int LEFT_HEEL = 29;
    public static final int RIGHT_HEEL = 30;
    public static final int LEFT_FOOT_INDEX = 31;
    public static final int RIGHT_FOOT_INDEX = 32;
}
