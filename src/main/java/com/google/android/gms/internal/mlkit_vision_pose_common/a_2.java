/*
 * Builder that gathers three strings and two ints, then f either creates a c1_2 or throws
 * IllegalStateException naming each missing value. A string counts as set once it is non-null.
 * Ints have no null, so bit 1 of field f records a call to a and bit 2 records a call to b.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

final class a_2 extends e3_2 {
    private int c;
    private int d;
    private String a;
    private String e;
    private String b;
    private byte f;

    @Override // com.google.android.gms.internal.mlkit_vision_pose_common.e3_2
    public final e3_2 a(int majorVersion) {
        this.c = majorVersion;
        // OR keeps any bit set earlier, so calling a twice, or calling it after b, still leaves
        // the right mask.
        this.f = (byte) (this.f | 1);
        return this;
    }

    @Override // com.google.android.gms.internal.mlkit_vision_pose_common.e3_2
    public final e3_2 b(int minorVersion) {
        this.d = minorVersion;
        this.f = (byte) (this.f | 2);
        return this;
    }

    @Override // com.google.android.gms.internal.mlkit_vision_pose_common.e3_2
    public final e3_2 c(String str) {
        this.a = str;
        return this;
    }

    @Override // com.google.android.gms.internal.mlkit_vision_pose_common.e3_2
    public final e3_2 d(String str) {
        this.e = str;
        return this;
    }

    @Override // com.google.android.gms.internal.mlkit_vision_pose_common.e3_2
    public final e3_2 e(String str) {
        this.b = str;
        return this;
    }

    @Override // com.google.android.gms.internal.mlkit_vision_pose_common.e3_2
    public final f4_2 f() {
        String rendererName;
        String versionString;
        String vendorName;
        // f == 3 only when both a and b were called. For f == 1 the check fails and the message
        // lists minorVersion.
        if (this.f == 3 && (rendererName = this.a) != null && (versionString = this.b) != null && (vendorName = this.e) != null) {
            // The argument order differs from the setters: rendererName, versionString, major,
            // minor, vendorName.
            return new c1_2(rendererName, versionString, this.c, this.d, vendorName, null);
        }
        StringBuilder builder = new StringBuilder();
        if (this.a == null) {
            builder.append(" rendererName");
        }
        if (this.b == null) {
            builder.append(" versionString");
        }
        if ((this.f & 1) == 0) {
            builder.append(" majorVersion");
        }
        if ((this.f & 2) == 0) {
            builder.append(" minorVersion");
        }
        if (this.e == null) {
            builder.append(" vendorName");
        }
        throw new IllegalStateException("Missing required properties:".concat(builder.toString()));
    }
}
