/*
 * Searches a view tree breadth-first for exactly one WebView. If the container itself is a
 * WebView, it is returned at once. Otherwise groups are taken from a queue, their direct children
 * are checked, and child groups are queued, skipping groups already seen. A second WebView ends
 * the search with an empty result.
 */
package com.ixdenor.analytics.mobile;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixdenor.analytics.mobile.base.functional.Optional;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

class RecursiveWebViewFinder implements WebViewFinder {

    @Override
    public Optional<WebView> findWebView(final ViewGroup adContainer) {
        if (adContainer instanceof WebView) {
            return Optional.of((WebView) adContainer);
        }
        final Queue<ViewGroup> groupQueue = new LinkedList<>();
        groupQueue.add(adContainer);

        final Set<ViewGroup> visitedGroups = new HashSet<>();
        WebView target = null;

        int currentNodes = 0;
        // The cap counts groups polled, not child views, so every child of each polled group is
        // still checked.
        final int MAX_NODES = 100;

        // A simple iterative depth-first-search style algorithm (technically breadth first but this is irrelevant for our usage.)
        while (!groupQueue.isEmpty() && currentNodes < MAX_NODES) {
            currentNodes++;

            final ViewGroup currentGroup = groupQueue.poll();

            for (final View child : new ChildViewIterable(currentGroup)) {
                if (child instanceof WebView) {
                    if (target == null) {
                        target = (WebView) child;
                    } else {
                        Log.e("WebViewHound", "Ambiguous ad container: multiple WebViews reside within it.");
                        // Ditch it and wait for ad to be recreated with only one WebView.
                        return Optional.empty();
                    }
                }
                if (child instanceof ViewGroup) {
                    ViewGroup childAsGroup = (ViewGroup) child;

                    // The visited set keeps the same group from being queued twice.
                    if (visitedGroups.contains(childAsGroup)) {
                        continue;
                    } else {
                        visitedGroups.add(childAsGroup);
                    }

                    groupQueue.add(childAsGroup);
                }
            }
        }
        // Empty when no WebView was found before the queue ran out or 100 groups had been polled.
        return Optional.ofNullable(target);
    }
}
