/*
 * Holds an ordered list of reflected fields that leads from a root object to a value of a client
 * type, and follows that list on demand. The constructor rejects an empty chain and a chain whose
 * last field's type is not assignable to the given client class. resolve reads each field in turn
 * through the owning ReflectiveClientWrapper. Two chains are equal when their field lists are
 * equal.
 */
package com.ixdenor.analytics.mobile;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

final class ClientFieldChain<T> {
    // An ordered chain of fields, read one after another starting from a root object.
    final private List<Field> fields;
    final ReflectiveClientWrapper owner;

    ClientFieldChain(ReflectiveClientWrapper owner, Class<?> clientClass, Field[] fieldChain) {
        this.owner = owner;
        if (fieldChain.length == 0) {
            throw new IllegalArgumentException("Must have at least one field in the chain.");
        }
        {
            final Field lastInChain = fieldChain[fieldChain.length - 1];
            if (!clientClass.isAssignableFrom(lastInChain.getType())) {
                throw new IllegalArgumentException("Last field must be of type " + clientClass.getSimpleName() + ".");
            }
        }
        fields = Arrays.asList(fieldChain);
    }

    @Override
    public boolean equals(Object that) {
        if (this == that)
            return true;

        if (that == null || getClass() != that.getClass())
            return false;

        ClientFieldChain another = (ClientFieldChain) that;
        return fields.equals(another.fields);
    }

    @Override
    public int hashCode() {
        return fields.hashCode();
    }

    public Object resolve(Object o) {
        Object result = o;
        // The loop stops early on a null link or an InaccessibleField marker and returns that
        // value, so callers get null or the marker rather than an exception.
        for (final Field field : fields) {
            result = owner.readField(result, field);
            // If we get back the inaccessible field marker, just return it.
            if (result == null || (result instanceof InaccessibleField)) {
                break;
            }
        }
        return result;
    }
}
