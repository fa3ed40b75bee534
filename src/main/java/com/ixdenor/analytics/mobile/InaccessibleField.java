/*
 * Record of one field that a ReflectiveClientWrapper could not read, kept with that wrapper.
 */
package com.ixdenor.analytics.mobile;

import java.lang.reflect.Field;

/**
 * Marks a field whose value could not be read.
 */
final class InaccessibleField {
    final ReflectiveClientWrapper owner;
    final Field field;

    InaccessibleField(ReflectiveClientWrapper owner, Field field) {
        this.owner = owner;
        this.field = field;
    }
}
