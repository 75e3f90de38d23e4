/*
 * ObjectEncoder for lg values, used through the singleton a. Static setup gives four fields their
 * numbers through m1_2 properties: cameraId 1, physicalCameraIds 2, deviceModel 3 and
 * enableMlDenoiser 4.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import java.io.IOException;

final class aa implements ObjectEncoder {
    static final aa a = new aa();
    private static final FieldDescriptor b;
    private static final FieldDescriptor c;
    private static final FieldDescriptor d;
    /**
     * Each descriptor is final and built once at class load, so every encode call shares the same
     * four.
     */
    private static final FieldDescriptor e;

    static {
        FieldDescriptor.Builder cameraIdBuilder = FieldDescriptor.builder("cameraId");
        m1_2 cameraIdProto = new m1_2();
        cameraIdProto.a(1);
        b = cameraIdBuilder.withProperty(cameraIdProto.b()).build();
        FieldDescriptor.Builder physicalCameraIdsBuilder = FieldDescriptor.builder("physicalCameraIds");
        m1_2 physicalCameraIdsProto = new m1_2();
        physicalCameraIdsProto.a(2);
        c = physicalCameraIdsBuilder.withProperty(physicalCameraIdsProto.b()).build();
        FieldDescriptor.Builder deviceModelBuilder = FieldDescriptor.builder("deviceModel");
        m1_2 deviceModelProto = new m1_2();
        deviceModelProto.a(3);
        d = deviceModelBuilder.withProperty(deviceModelProto.b()).build();
        FieldDescriptor.Builder enableMlDenoiserBuilder = FieldDescriptor.builder("enableMlDenoiser");
        m1_2 enableMlDenoiserProto = new m1_2();
        enableMlDenoiserProto.a(4);
        // b() runs only after a(4) has set the number on this field's own m1_2.
        e = enableMlDenoiserBuilder.withProperty(enableMlDenoiserProto.b()).build();
    }

    private aa() {
    }

    @Override
    public final void encode(Object obj, Object obj2) throws IOException {
        // The value arrives first, and a non-lg object throws ClassCastException at this cast.
        lg cameraInfo = (lg) obj;
        ObjectEncoderContext context = (ObjectEncoderContext) obj2;
        throw null;
    }
}
