/*
 * Builds a Typeface from a single font family by calling Typeface's non-public static
 * createFromFamiliesWithDefault through reflection, with sans-serif as the fallback name.
 */
package app.font;

import android.graphics.Typeface;

import androidx.core.graphics.TypefaceCompatApi26Impl;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This class creates a Typeface from a font family through Typeface's hidden createFromFamiliesWithDefault method.
 */
public final class ReflectiveTypefaceFactory extends TypefaceCompatApi26Impl {

    /**
     * Method to generate the Typeface.
     */
    @Override
    public final Typeface createFromFamiliesWithDefault(Object textView) {
        try {
            // Wraps the passed family in a one-element array of the inherited font family class,
            // which matches the first parameter of the reflected method.
            Object arr = Array.newInstance(mFontFamily, 1);
            final Object[] names = new Object[]{arr, "sans-serif", -1, -1};
            Array.set(arr, 0, textView);
            return (Typeface) mCreateFromFamiliesWithDefault.invoke(null, names);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final Method obtainCreateFromFamiliesWithDefaultMethod(Class<?> typefaceClass) throws NoSuchMethodException {
        // getDeclaredMethod needs the exact array class, so a one-element array is created only to
        // read its class.
        Class<?> arrayCls = Array.newInstance(typefaceClass, 1).getClass();
        Method m = Typeface.class.getDeclaredMethod("createFromFamiliesWithDefault", new Class<?>[]{arrayCls, String.class, int.class, int.class});
        // The method is not public, so without this invoke would throw IllegalAccessException.
        m.setAccessible(true);
        return m;
    }
}
