/*
 * Value object keyed by a chain of reflective fields, so two walks that reach the same field chain
 * compare equal whatever value they found.
 */
package com.ixdenor.analytics.mobile;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * The fields read from the WebView to reach a value, and that value; equal paths are the same
 * fields in the same order.
 */
final class FieldPath {
    final ReflectiveClientWrapper owner;
    final Field[] path;
    final Object value;

    FieldPath(ReflectiveClientWrapper owner, Field[] path, Object value) {
        this.owner = owner;
        this.path = path;
        this.value = value;
    }

    FieldPath(ReflectiveClientWrapper owner, Field[] parentPath, Field field, Object value) {
        // copyOf gives a new array one slot longer, so the parent's path stays unchanged; for
        // parent [a, b] the new path is [a, b, field].
        this(owner, Arrays.copyOf(parentPath, parentPath.length + 1), value);
        path[parentPath.length] = field;
    }

    @Override
    public boolean equals(Object that) {
        // owner and value are ignored, which keeps equals consistent with hashCode, as both use
        // only path.
        return that instanceof FieldPath && Arrays.equals(path, ((FieldPath) that).path);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(path);
    }
}
