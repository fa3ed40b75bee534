package com.ixdenor.analytics.mobile;

import android.content.Context;
import android.util.Pair;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixdenor.analytics.mobile.base.functional.Optional;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Finds, by reflection, the chain of fields leading from a WebView to its WebViewClient, so the
 * current client can be read back and wrapped.
 */
class ReflectiveClientWrapper implements ClientWrapper {
    // Holds the field chain leading from a WebView to its WebViewClient, if one was found.

    private static final AtomicReference<Optional<ClientFieldChain<WebViewClient>>> cachedChain = new AtomicReference();
    /**
     * Paths of this length are not queued, so a match is found at most five fields deep.
     */
    private static final int MAX_DEPTH = 5;
    /**
     * Caps search work: one count per object polled, plus one per further field read from it.
     */
    private static final int MAX_REFLECTIONS = 250;

    /**
     * Constructs a new ClientWrapper object. The field chain to the WebViewClient is
     * searched once, starting from a throwaway WebView.
     */
    ReflectiveClientWrapper(Context context) {
        // The search runs only while nothing is cached; an empty Optional records a failed search
        // so it is not repeated.
        if (cachedChain.get() == null) {
            final WebView stubWebView = new WebView(context);
            final WebViewClient stubClient = new WebViewClient();
            // Attach a known client so that it can be detected by reference.
            stubWebView.setWebViewClient(stubClient);

            final ClientFieldChain<WebViewClient> found = findClientChain(stubWebView, stubClient);
            // If two constructors race, compareAndSet keeps the first stored result and drops the
            // later one.
            cachedChain.compareAndSet(null, Optional.ofNullable(found));
        }
    }

    @Override
    /**
     * Look up the {@link android.webkit.WebViewClient} instance attached to the supplied {@link
     * WebView}. The existing WebViewClient, if any, will be stored in the second position of the pair.
     */
    public Pair<WrapResult, Optional<WebViewClient>> wrap(WebView target) {
        // Non-null once any instance has been built, since the constructor always stores a value.
        final Optional<ClientFieldChain<WebViewClient>> cached = cachedChain.get();
        if (!cached.isPresent()) {
            // No valid chain found at startup.
            return new Pair(WrapResult.FAIL, Optional.empty());
        }
        final ClientFieldChain<WebViewClient> clientFieldChain = cached.get();
        final Object client = clientFieldChain.resolve(target);
        if (client == null || client instanceof WebViewClient) {
            return new Pair(WrapResult.OKAY, Optional.ofNullable((WebViewClient) client));
        } else {
            // Found an instance, but the type is wrong.
            return new Pair(WrapResult.FAIL, Optional.empty());
        }
    }

    /**
     * Unreadable fields map to an InaccessibleField marker rather than being left out.
     */
    private Map<Field, Object> readFields(Object instance, Set<Field> fields) {
        final Map<Field, Object> ret = new HashMap<Field, Object>();
        for (final Field field : fields) {
            Object value = readField(instance, field);
            ret.put(field, value);
        }
        return ret;
    }

    /**
     * Breadth-first search from the WebView for a field holding the exact stub client; returns
     * null when the depth or reflection limit is hit first.
     */
    private ClientFieldChain<WebViewClient> findClientChain(WebView target, WebViewClient client) {
        Set<FieldPath> visitedPaths = new HashSet<FieldPath>();
        // Simulating recursion with the less stack prone queue-based solution.
        final Queue<FieldPath> toVisit = new LinkedList<FieldPath>();
        // Queue up initial path elements.
        toVisit.add(new FieldPath(this, new Field[0], target));
        int reflectionCount = 0;
        // A simple iterative breadth-first-search style algorithm.
        while (!toVisit.isEmpty() && reflectionCount < MAX_REFLECTIONS) {
            reflectionCount++;
            // Poll the next item from the queue. We need to visit it and enqueue its children.
            final FieldPath toSearch = toVisit.poll();
            // A path equal to one already expanded is skipped, so duplicate queue entries are
            // expanded only once.
            if (visitedPaths.contains(toSearch)) {
                continue;
            }
            visitedPaths.add(toSearch);
            Map<Field, Object> result = collectFieldValues(toSearch.value);
            // Enqueue. Note that we will immediately return here if we find the value.
            boolean firstField = true;
            for (final Field field : result.keySet()) {
                if (reflectionCount >= MAX_REFLECTIONS) {
                    break;
                } else if (firstField) {
                    firstField = false;
                } else {
                    reflectionCount++;
                }

                final Object value = result.get(field);
                final FieldPath child = new FieldPath(this, toSearch.path, field, value);
                // Matches the stub by identity, and the declared type must be a WebViewClient so
                // the chain constructor accepts the path.
                if (value == client && WebViewClient.class.isAssignableFrom(field.getType())) {
                    return new ClientFieldChain(this, WebViewClient.class, child.path);
                } else if (value != null && !(value instanceof InaccessibleField) && child.path.length < MAX_DEPTH) {
                    toVisit.add(child);
                }
            }
        }
        return null;
    }

    /**
     * Only fields declared directly on the runtime class are read; inherited, primitive and
     * java.lang-typed fields are skipped.
     */
    private Map<Field, Object> collectFieldValues(Object instance) {
        final Class cls = instance.getClass();
        final Set<Field> fields = new HashSet<Field>();
        for (final Field field : cls.getDeclaredFields()) {
            Class<?> type = field.getType();
            if (type.isPrimitive())
                continue;
            // Skip fields whose type lives in java.lang.
            final Package pkg = type.getPackage();
            // A type with no Package object is kept, like any non-java.lang type.
            String packageName = pkg != null ? pkg.getName() : "";
            if (packageName != null && packageName.equals("java.lang"))
                continue;

            fields.add(field);
        }

        // Now read the values of the remaining fields.
        return readFields(instance, fields);
    }

    /**
     * Access a field using reflection, temporarily making the field
     * accessible.
     *
     * @param accessed Object being read from.
     * @param field    Field to read.
     * @return The value or {@link InaccessibleField} if it couldn't be read.
     */
    Object readField(Object accessed, Field field) {
        // Saved so the finally block can restore it whether or not the read succeeds.
        final boolean oldAccess = field.isAccessible();
        Object result;
        try {
            field.setAccessible(true);
            result = field.get(accessed);
        } catch (IllegalAccessException | RuntimeException e) {
            // A field that the runtime will not open for reflection is unreadable too.
            result = new InaccessibleField(this, field);
        } finally {
            // Restore the field's original accessibility.
            field.setAccessible(oldAccess);
        }
        return result;
    }
}
