/*
 * Builds its table once, when the class first loads, and calls j3_2.a() before filling it.
 */
package com.google.android.gms.internal.mlkit_acceleration;

final class y6_2 {
    // Maps the ordinal positions of j3_2 values to switch case numbers.
    static final int[] a;
    static {
        j3_2.a();
        // Each of the seven slots gets a distinct number from 1 to 7; for example, a[3] holds 1
        // and a[0] holds 6. An index above 6 throws ArrayIndexOutOfBoundsException.
        int[] values = new int[7];
        a = values;
        try {
            values[3] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            a[4] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            a[2] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            a[5] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            a[6] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            a[0] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            a[1] = 7;
        } catch (NoSuchFieldError e) {
        }
    }
}
