/*
 * Provides null-safe equality, exceptions for calls that cannot run directly, stack-trace
 * trimming, and collection-to-array copying. throwUninitializedPropertyAccessException builds its
 * exception and passes it through sanitizeStackTrace, so the trace starts at the caller. The two
 * toArray methods share one fill loop that copes with a collection whose iteration count differs
 * from size(). When the iterator yields more elements, the array grows by about half. When it
 * yields fewer, the result is trimmed or null-terminated.
 */
package app.jvm;

import kotlin.UninitializedPropertyAccessException;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public abstract class Intrinsics {
    /**
     * Shared zero-length array; every empty result of toArray(Collection) is this same instance.
     */
    public static final Object[] EMPTY_ARRAY = new Object[0];

    /**
     * Null-safe: two nulls are equal, otherwise first.equals decides.
     */
    public static boolean areEqual(Object first, Object second) {
        if (first == null) {
            return second == null;
        }
        return first.equals(second);
    }

    public static void throwUndefinedForReified() {
        throw new UnsupportedOperationException("This function has a reified type parameter and thus can only be inlined at compilation time, not called directly.");
    }

    /**
     * Drops every frame up to and including the last one whose class name equals className. If none
     * match, lastIndex stays -1 and the full trace is kept.
     */
    public static void sanitizeStackTrace(RuntimeException throwable, String className) {
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        int length = stackTrace.length;
        int lastIndex = -1;
        for (int index = 0; index < length; index++) {
            if (className.equals(stackTrace[index].getClassName())) {
                lastIndex = index;
            }
        }
        // Example: a trace [A, Intrinsics, Intrinsics, B] gives lastIndex 2, so only [B] is kept.
        throwable.setStackTrace(Arrays.copyOfRange(stackTrace, lastIndex + 1, length));
    }

    public static void throwUninitializedPropertyAccessException(String propertyName) {
        UninitializedPropertyAccessException lateinitException = new UninitializedPropertyAccessException("lateinit property " + propertyName + " has not been initialized");
        sanitizeStackTrace(lateinitException, Intrinsics.class.getName());
        throw lateinitException;
    }

    public static final Object[] toArray(Collection collection) {
        int size = collection.size();
        // The empty case is checked twice: by size() and by an iterator with nothing left, which
        // covers a collection that emptied in between.
        Object[] empty = EMPTY_ARRAY;
        if (size == 0) {
            return empty;
        }
        Iterator it = collection.iterator();
        if (!it.hasNext()) {
            return empty;
        }
        Object[] result = new Object[size];
        int index = 0;
        while (true) {
            int next = index + 1;
            result[index] = it.next();
            // The array is full: if the iterator is done it is returned exactly sized, otherwise
            // it grows before the next write.
            if (next >= result.length) {
                if (!it.hasNext()) {
                    return result;
                }
                // Grows by about 1.5x, e.g. next=4 gives 13>>>1=6 and next=1 gives 2. The unsigned
                // shift keeps this right while 3*next+1 fits in 32 unsigned bits.
                int newSize = (next * 3) + 1 >>> 1;
                // Past that, newSize wraps to at most next, so it is capped at 2147483645. It
                // throws only when the array is already that large.
                if (newSize <= next) {
                    newSize = 2147483645;
                    if (next >= 2147483645) {
                        throw new OutOfMemoryError();
                    }
                }
                result = Arrays.copyOf(result, newSize);
            } else if (!it.hasNext()) {
                // The iterator ended before the array filled, so a copy trimmed to the count read
                // is returned.
                return Arrays.copyOf(result, next);
            }
            index = next;
        }
    }

    public static final Object[] toArray(Collection collection, Object[] array) {
        int size = collection.size();
        if (size == 0) {
            // With no elements the caller's array is returned, with a null at index 0 marking the
            // end, following the java.util.Collection.toArray(T[]) convention.
            if (array.length > 0) {
                array[0] = null;
            }
            return array;
        }
        Iterator it = collection.iterator();
        if (!it.hasNext()) {
            if (array.length > 0) {
                array[0] = null;
            }
            return array;
        }
        Object[] result;
        // The caller's array is reused if size() fits. Otherwise a new one is created by
        // reflection with the same component type, so the result keeps the caller's runtime array
        // type.
        if (size <= array.length) {
            result = array;
        } else {
            Object newArray = Array.newInstance(array.getClass().getComponentType(), size);
            result = (Object[]) newArray;
        }
        int index = 0;
        while (true) {
            int next = index + 1;
            result[index] = it.next();
            if (next >= result.length) {
                if (!it.hasNext()) {
                    return result;
                }
                int newSize = (next * 3) + 1 >>> 1;
                if (newSize <= next) {
                    newSize = 2147483645;
                    if (next >= 2147483645) {
                        throw new OutOfMemoryError();
                    }
                }
                result = Arrays.copyOf(result, newSize);
            } else if (!it.hasNext()) {
                // next is below result.length here, so the slot after the last element exists and
                // gets a null terminator in the caller's array.
                if (result == array) {
                    array[next] = null;
                    return array;
                }
                // Only an array made here is trimmed by copying; the caller's array is never
                // shortened.
                return Arrays.copyOf(result, next);
            }
            index = next;
        }
    }

    public static String stringPlus(Object other, String self) {
        // self comes first; a null other is appended as "null".
        return self + other;
    }
}
