/*
 * A null obj throws NullPointerException; a CharSequence comes back as is, and anything else comes
 * back as obj.toString().
 */
package com.google.android.gms.internal.mlkit_acceleration;

import java.util.Objects;

public final class z7 {
    static final CharSequence a(Object obj, String str) {
        Objects.requireNonNull(obj);
        return obj instanceof CharSequence ? (CharSequence) obj : obj.toString();
    }
}
