package app.jvm;

import kotlin.UninitializedPropertyAccessException;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public abstract class Intrinsics {
    public static final Object[] EMPTY_ARRAY = new Object[0];

    /**
     * Null-safe: two nulls are equal, otherwise obj.equals decides.
     */
    public static boolean areEqual(Object obj, Object obj2) {
        if (obj == null) {
            return obj2 == null;
        }
        return obj.equals(obj2);
    }

    public static void throwUndefinedForReified() {
        throw new UnsupportedOperationException("This function has a reified type parameter and thus can only be inlined at compilation time, not called directly.");
    }

    /**
     * Drops every frame up to and including the last one whose class name equals str. If none
     * match, i stays -1 and the full trace is kept.
     */
    public static void sanitizeStackTrace(RuntimeException th, String str) {
        StackTraceElement[] stackTrace = th.getStackTrace();
        int length = stackTrace.length;
        int i = -1;
        for (int i2 = 0; i2 < length; i2++) {
            if (str.equals(stackTrace[i2].getClassName())) {
                i = i2;
            }
        }
        th.setStackTrace(Arrays.copyOfRange(stackTrace, i + 1, length));
    }

    public static void throwUninitializedPropertyAccessException(String str) {
        // The trace is trimmed so it starts at the caller rather than inside this class.
        UninitializedPropertyAccessException lateinitException = new UninitializedPropertyAccessException("lateinit property " + str + " has not been initialized");
        sanitizeStackTrace(lateinitException, Intrinsics.class.getName());
        throw lateinitException;
    }

    /**
     * size() is only a first guess; the iterator decides the length. An empty collection returns
     * the shared EMPTY_ARRAY. If fewer items arrive, the result is trimmed to the count.
     */
    public static final Object[] toArray(Collection collection) {
        int size = collection.size();
        Object[] objArr = EMPTY_ARRAY;
        if (size == 0) {
            return objArr;
        }
        Iterator it = collection.iterator();
        if (!it.hasNext()) {
            return objArr;
        }
        Object[] objArr2 = new Object[size];
        int i = 0;
        while (true) {
            int i2 = i + 1;
            objArr2[i] = it.next();
            if (i2 >= objArr2.length) {
                if (!it.hasNext()) {
                    return objArr2;
                }
                // Grows by about 1.5x when more elements arrive than size() reported. For example,
                // 4 grows to (4*3+1)>>>1 = 6.
                int i3 = (i2 * 3) + 1 >>> 1;
                // Overflow: growth is capped at 2147483645, and OutOfMemoryError is thrown once
                // that is reached.
                if (i3 <= i2) {
                    i3 = 2147483645;
                    if (i2 >= 2147483645) {
                        throw new OutOfMemoryError();
                    }
                }
                objArr2 = Arrays.copyOf(objArr2, i3);
            } else if (!it.hasNext()) {
                return Arrays.copyOf(objArr2, i2);
            }
            i = i2;
        }
    }

    /**
     * Reuses the given array when it is large enough and writes null just after the last element.
     * Otherwise it allocates an array of the same component type.
     */
    public static final Object[] toArray(Collection collection, Object[] objArr) {
        int size = collection.size();
        if (size == 0) {
            // An empty collection still marks the end by nulling slot 0.
            if (objArr.length > 0) {
                objArr[0] = null;
            }
            return objArr;
        }
        Iterator it = collection.iterator();
        if (!it.hasNext()) {
            if (objArr.length > 0) {
                objArr[0] = null;
            }
            return objArr;
        }
        Object[] objArr2;
        if (size <= objArr.length) {
            objArr2 = objArr;
        } else {
            Object newInstance = Array.newInstance(objArr.getClass().getComponentType(), size);
            objArr2 = (Object[]) newInstance;
        }
        int i = 0;
        while (true) {
            int i2 = i + 1;
            objArr2[i] = it.next();
            if (i2 >= objArr2.length) {
                if (!it.hasNext()) {
                    return objArr2;
                }
                int i3 = (i2 * 3) + 1 >>> 1;
                if (i3 <= i2) {
                    i3 = 2147483645;
                    if (i2 >= 2147483645) {
                        throw new OutOfMemoryError();
                    }
                }
                objArr2 = Arrays.copyOf(objArr2, i3);
            } else if (!it.hasNext()) {
                if (objArr2 == objArr) {
                    objArr[i2] = null;
                    return objArr;
                }
                return Arrays.copyOf(objArr2, i2);
            }
            i = i2;
        }
    }

    public static String stringPlus(Object obj, String str) {
        // str comes first; a null obj is appended as "null".
        return str + obj;
    }
}
