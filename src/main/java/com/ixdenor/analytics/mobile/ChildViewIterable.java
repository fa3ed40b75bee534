/*
 * Wraps a ViewGroup so its direct children can be walked in a for-each loop through
 * ChildViewIterator.
 */
package com.ixdenor.analytics.mobile;

import android.view.View;
import android.view.ViewGroup;

import java.util.Iterator;

class ChildViewIterable implements Iterable<View> {
    final ViewGroup group;

    ChildViewIterable(ViewGroup group) {
        this.group = group;
    }

    @Override
    public Iterator<View> iterator() {
        return new ChildViewIterator(this);
    }
}
