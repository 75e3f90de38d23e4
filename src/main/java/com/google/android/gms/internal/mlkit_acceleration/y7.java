/*
 * Declares an abstract character test a; b returns the value stored in x7.c.
 */
package com.google.android.gms.internal.mlkit_acceleration;

public abstract class y7 {
    protected y7() {
    }

    public static y7 b() {
        return x7.c;
    }

    public abstract boolean a(char c);
}
