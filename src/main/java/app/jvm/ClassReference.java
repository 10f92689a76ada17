package app.jvm;

import app.collections.CollectionUtils;
import app.collections.FileUtils;
import app.collections.MapUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

import app.callback.Callback0;
import app.callback.Callback1;
import app.callback.SuspendFunction;
import app.callback.Callback3;
import app.callback.Callback5;
import app.callback.SixArgCallback;
import app.callback.Callback7;
import app.callback.Callback8;
import app.callback.Callback9;
import app.callback.Callback10;
import app.callback.Callback11;
import app.callback.Callback12;
import app.callback.Callback13;
import app.callback.Callback14;
import app.callback.Callback15;
import app.callback.Callback16;
import app.callback.Callback17;
import app.callback.Callback18;
import app.callback.Callback19;
import app.callback.Callback20;
import app.callback.Callback21;
import app.callback.Callback22;
import app.function.Callback4;

import app.tuple.Pair;

import app.theme.ThemeUtils;
import app.text.StringUtils;

import reflect.KClass;

/**
 * equals and hashCode both go through ThemeUtils.normalizedKey, which keeps them consistent.
 */
public final class ClassReference implements KClass, ClassHolder {
    public static final Map classIndex;
    public final Class jClass;

    static {
        // Each class maps to its position in this list, 0 to 22. Reordering or inserting entries
        // changes every mapped value.
        Iterable asList = FileUtils.asList(new Class[]{Callback0.class, Callback1.class, SuspendFunction.class, Callback3.class, Callback4.class, Callback5.class, SixArgCallback.class, Callback7.class, Callback8.class, Callback9.class, Callback10.class, Callback11.class, Callback12.class, Callback13.class, Callback14.class, Callback15.class, Callback16.class, Callback17.class, Callback18.class, Callback19.class, Callback20.class, Callback21.class, Callback22.class});
        // Initial capacity comes from sizeOrDefault, with 10 as the fallback.
        ArrayList list = new ArrayList<>(CollectionUtils.sizeOrDefault(asList, 10));
        int i = 0;
        for (Object next : asList) {
            int i2 = i + 1;
            // The index turns negative only after int overflow. throw null ends the branch in case
            // throwIndexOverflow returns.
            if (i < 0) {
                FileUtils.throwIndexOverflow();
                throw null;
            }
            list.add(new Pair((Class) next, Integer.valueOf(i)));
            i = i2;
        }
        classIndex = MapUtils.toMap(list);
    }

    public ClassReference(Class jClass) {
        this.jClass = jClass;
    }

    @Override
    public Class jClass() {
        return this.jClass;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof ClassReference) && ThemeUtils.normalizedKey(this).equals(ThemeUtils.normalizedKey((KClass) obj));
    }

    /**
     * Returns null for anonymous classes. Local classes lose the enclosing method or constructor
     * name plus '$'. Primitive arrays become the mapped name plus "Array"; other arrays become
     * "Array".
     */
    public final String computeSimpleName() {
        Class cls = this.jClass;
        String arrayName = null;
        if (cls.isAnonymousClass()) {
            return null;
        }
        if (cls.isLocalClass()) {
            String simpleName = cls.getSimpleName();
            Method enclosingMethod = cls.getEnclosingMethod();
            if (enclosingMethod != null) {
                return StringUtils.removePrefix(simpleName, enclosingMethod.getName() + "$");
            }
            Constructor enclosingConstructor = cls.getEnclosingConstructor();
            if (enclosingConstructor != null) {
                return StringUtils.removePrefix(simpleName, enclosingConstructor.getName() + "$");
            }
            // Keep the part after the first '$'
            int indexOf = simpleName.indexOf('$', 0);
            if (indexOf == -1) {
                return simpleName;
            }
            indexOf++;
            return simpleName.substring(indexOf, simpleName.length());
        }
        if (cls.isArray()) {
            Class componentType = cls.getComponentType();
            if (componentType.isPrimitive()) {
                String primitiveName = ClassNameUtils.mapPrimitiveName(componentType.getName());
                if (primitiveName != null) {
                    arrayName = primitiveName.concat("Array");
                }
            }
            if (arrayName == null) {
                return "Array";
            }
            return arrayName;
        }
        String mapPrimitiveName = ClassNameUtils.mapPrimitiveName(cls.getName());
        if (mapPrimitiveName == null) {
            return cls.getSimpleName();
        }
        return mapPrimitiveName;
    }

    @Override
    public int hashCode() {
        return ThemeUtils.normalizedKey(this).hashCode();
    }

    @Override
    public String toString() {
        return this.jClass + " (Kotlin reflection is not available)";
    }
}
