/*
 * Subclass of y2_2 that works on message objects typed h3_2. h returns true only for an h3_2
 * instance. c resolves an entry by number through the x2_2 registry it is given.
 */
package com.google.android.gms.internal.mlkit_acceleration;

import java.io.IOException;

final class z2_2 extends y2_2 {
    @Override // com.google.android.gms.internal.mlkit_acceleration.y2_2
    final c3_2 a(Object obj) {
        // Reading zzb requires an h3_2, so an object of any other type fails this cast with
        // ClassCastException.
        c3_2 unknownFields = ((h3_2) obj).zzb;
        throw null;
    }

    @Override // com.google.android.gms.internal.mlkit_acceleration.y2_2
    final c3_2 b(Object obj) {
        h3_2 message = (h3_2) obj;
        throw null;
    }

    @Override // com.google.android.gms.internal.mlkit_acceleration.y2_2
    final Object c(x2_2 registry, r4_2 defaultInstance, int number) {
        // Passes the default instance and the number straight to registry.b and returns its result
        // unchanged, with no checks of its own.
        return registry.b(defaultInstance, number);
    }

    @Override // com.google.android.gms.internal.mlkit_acceleration.y2_2
    final Object d(Object obj, c5_2 reader, Object extension, x2_2 registry, c3_2 extensions, Object unknownFields, v5_2 unknownFieldSchema) throws IOException {
        throw null;
    }

    @Override // com.google.android.gms.internal.mlkit_acceleration.y2_2
    final void e(Object obj) {
        c3_2 unknownFields = ((h3_2) obj).zzb;
        throw null;
    }

    @Override // com.google.android.gms.internal.mlkit_acceleration.y2_2
    final void f(c5_2 reader, Object obj, x2_2 registry, c3_2 extensions) throws IOException {
        throw null;
    }

    @Override // com.google.android.gms.internal.mlkit_acceleration.y2_2
    final void g(g2_2 input, Object obj, x2_2 registry, c3_2 extensions) throws IOException {
        throw null;
    }

    @Override // com.google.android.gms.internal.mlkit_acceleration.y2_2
    final boolean h(r4_2 message) {
        // Returns false for null, since instanceof never matches null.
        return message instanceof h3_2;
    }
}
