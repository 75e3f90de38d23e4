/*
 * Shared, lazily filled cache that maps each class to a d5_2; b builds a missing entry with the
 * e5_2 held in a.
 */
package com.google.android.gms.internal.mlkit_acceleration;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

final class z4_2 {
    private static final z4_2 c = new z4_2();
    private final e5_2 a = new i4_2();
    private final ConcurrentMap b = new ConcurrentHashMap();

    private z4_2() {
    }

    public static z4_2 a() {
        return c;
    }

    public final d5_2 b(Class cls) {
        r3_2.c(cls, "messageType");
        d5_2 schema = (d5_2) this.b.get(cls);
        if (schema == null) {
            schema = this.a.a(cls);
            r3_2.c(cls, "messageType");
            // If another thread stored a schema for cls first, that one is returned and the one
            // just built is dropped.
            d5_2 existing = (d5_2) this.b.putIfAbsent(cls, schema);
            if (existing != null) {
                return existing;
            }
        }
        return schema;
    }
}
