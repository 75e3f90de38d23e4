package com.google.android.gms.internal.mlkit_vision_pose_common;

import java.util.Arrays;
import nullness.MaybeNull;

/**
 * Collects name/value pairs and formats them as {@code name{key=value, ...}} in {@code toString}.
 */
public final class od {
    private final String a;
    private final mb b;
    private mb c;

    od(String className, nc nc) {
        // b is an empty head node that is never printed; c is the tail, so appends take constant
        // time.
        this.b = new mb();
        this.c = this.b;
        // Neither argument is used; the printed name is always PoseDetectorOptionsBase.
        this.a = "PoseDetectorOptionsBase";
    }

    private final od d(String key, Object value) {
        mb holder = new la(null);
        // Linking then advancing the tail keeps entries in insertion order.
        this.c.c = holder;
        this.c = holder;
        holder.b = value;
        holder.a = key;
        return this;
    }

    /**
     * Adds a {@code detectorMode} entry holding the given int; the first argument is not used.
     */
    public final od a(String detectorMode, int i) {
        return d("detectorMode", String.valueOf(i));
    }

    /**
     * Adds a name/value pair to the formatted output in {@code name=value} format.
     */
    public final od b(String name, @MaybeNull Object value) {
        mb holder = new mb();
        this.c.c = holder;
        this.c = holder;
        holder.b = value;
        holder.a = name;
        return this;
    }

    /**
     * Adds an {@code areFastModels} entry holding the given flag; the first argument is not used.
     */
    public final od c(String areFastModels, boolean z) {
        return d("areFastModels", String.valueOf(z));
    }

    /**
     * Returns the name followed by the entries in braces, separated by commas; array values are expanded.
     */
    @Override
    public final String toString() {
        // 32 is only the starting capacity; the builder grows as needed.
        StringBuilder builder = new StringBuilder(32);
        builder.append(this.a);
        builder.append('{');
        String separator = "";
        // Starts after the head node, so with no entries the output is PoseDetectorOptionsBase{}.
        for (mb holder = this.b.c; holder != null; holder = holder.c) {
            Object value = holder.b;
            builder.append(separator);
            String name = holder.a;
            // An entry with a null name prints only its value.
            if (name != null) {
                builder.append(name);
                builder.append('=');
            }
            // A null value prints as null.
            if (value == null || !value.getClass().isArray()) {
                builder.append(value);
            } else {
                // Wrapping in Object[] lets deepToString handle primitive and nested arrays; for
                // int[]{1, 2} it gives [[1, 2]], and trimming the outer brackets leaves [1, 2].
                String deepString = Arrays.deepToString(new Object[]{value});
                builder.append(deepString, 1, deepString.length() - 1);
            }
            // Set after the first entry, so no comma comes before it.
            separator = ", ";
        }
        builder.append('}');
        return builder.toString();
    }
}
