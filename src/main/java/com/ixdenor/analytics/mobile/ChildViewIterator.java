/*
 * Steps through a ViewGroup's direct children in index order. The child count is read again on
 * each hasNext call, so children added or removed during iteration change what is visited.
 */
package com.ixdenor.analytics.mobile;

import android.view.View;

import java.util.Iterator;

class ChildViewIterator implements Iterator<View> {
    final ChildViewIterable parent;
    private int index;

    ChildViewIterator(ChildViewIterable parent) {
        this.parent = parent;
        // Starts one before the first child, so the first next call reads index 0.
        index = -1;
    }

    @Override
    public boolean hasNext() {
        return index + 1 < parent.group.getChildCount();
    }

    public View nextChild() {
        index++;
        return parent.group.getChildAt(index);
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Not implemented. Under development.");
    }

    @Override
    public View next() {
        return nextChild();
    }
}
