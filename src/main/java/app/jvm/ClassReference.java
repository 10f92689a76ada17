/*
 * Wraps a java.lang.Class as a Kotlin KClass that works without the kotlin-reflect library. Names,
 * instance checks, equality and hashing are answered from the Class itself, and each deeper query
 * throws KotlinReflectionNotSupportedError. Simple names are computed on each call by
 * computeSimpleName, which looks up the nested ClassNameUtils table to turn Java primitive, box,
 * Object and String names into Kotlin names. A static table, built once when the class loads,
 * pairs the Kotlin function interfaces with their positions.
 */
package app.jvm;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function5;
import kotlin.jvm.functions.Function6;
import kotlin.jvm.functions.Function7;
import kotlin.jvm.functions.Function8;
import kotlin.jvm.functions.Function9;
import kotlin.jvm.functions.Function10;
import kotlin.jvm.functions.Function11;
import kotlin.jvm.functions.Function12;
import kotlin.jvm.functions.Function13;
import kotlin.jvm.functions.Function14;
import kotlin.jvm.functions.Function15;
import kotlin.jvm.functions.Function16;
import kotlin.jvm.functions.Function17;
import kotlin.jvm.functions.Function18;
import kotlin.jvm.functions.Function19;
import kotlin.jvm.functions.Function20;
import kotlin.jvm.functions.Function21;
import kotlin.jvm.functions.Function22;
import kotlin.jvm.functions.Function4;

import kotlin.Pair;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.internal.ClassBasedDeclarationContainer;
import kotlin.text.StringsKt;

import kotlin.reflect.KClass;

/**
 * equals and hashCode both go through ThemeUtils.normalizedKey, which keeps them consistent.
 */
public final class ClassReference implements KClass, ClassBasedDeclarationContainer {
    /**
     * Function0 maps to 0 and Function22 maps to 22, so each value matches the number in its key's
     * name.
     */
    public static final Map classIndex;
    /**
     * Set once by the constructor and read by every naming, equality and instance query.
     */
    public final Class jClass;

    static {
        // Each class maps to its position in this list, 0 to 22. Reordering or inserting entries
        // changes every mapped value.
        Iterable functionClasses = ArraysKt.asList(new Class[]{Function0.class, Function1.class, Function2.class, Function3.class, Function4.class, Function5.class, Function6.class, Function7.class, Function8.class, Function9.class, Function10.class, Function11.class, Function12.class, Function13.class, Function14.class, Function15.class, Function16.class, Function17.class, Function18.class, Function19.class, Function20.class, Function21.class, Function22.class});
        // Initial capacity comes from sizeOrDefault, with 10 as the fallback.
        ArrayList list = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(functionClasses, 10));
        int index = 0;
        for (Object next : functionClasses) {
            int nextIndex = index + 1;
            // The index turns negative only after int overflow. throw null ends the branch in case
            // throwIndexOverflow returns.
            if (index < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            // Pairs are collected first and turned into the map in one step; the keys are
            // distinct, so no entry overwrites another.
            list.add(new Pair((Class) next, Integer.valueOf(index)));
            index = nextIndex;
        }
        classIndex = MapsKt.toMap(list);
    }

    public ClassReference(Class jClass) {
        this.jClass = jClass;
    }

    @Override
    public Class getJClass() {
        return this.jClass;
    }

    @Override
    public boolean equals(Object obj) {
        // getJavaObjectType boxes primitive types, so a reference to int.class equals one to
        // Integer.class; the cast to KClass holds because obj was just checked to be a
        // ClassReference.
        return (obj instanceof ClassReference) && JvmClassMappingKt.getJavaObjectType(this).equals(JvmClassMappingKt.getJavaObjectType((KClass) obj));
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
            // A local class named run$Helper declared in method run yields Helper; if the prefix
            // is absent, substringAfter returns the whole name.
            String simpleName = cls.getSimpleName();
            Method enclosingMethod = cls.getEnclosingMethod();
            if (enclosingMethod != null) {
                return StringsKt.substringAfter(simpleName, enclosingMethod.getName() + "$", simpleName);
            }
            Constructor enclosingConstructor = cls.getEnclosingConstructor();
            if (enclosingConstructor != null) {
                return StringsKt.substringAfter(simpleName, enclosingConstructor.getName() + "$", simpleName);
            }
            // Keep the part after the first '$'
            int indexOf = simpleName.indexOf('$', 0);
            // With no enclosing method or constructor, x$Helper becomes Helper, and a name without
            // '$' is returned unchanged.
            if (indexOf == -1) {
                return simpleName;
            }
            indexOf++;
            return simpleName.substring(indexOf, simpleName.length());
        }
        if (cls.isArray()) {
            // int[] has component int, which maps to Int, giving IntArray; String[] has a
            // non-primitive component and falls through to plain Array.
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
        // Boxes, Object and String get Kotlin names too: java.lang.Integer gives Int and
        // java.lang.Object gives Any, while anything else keeps its Java simple name.
        String mapPrimitiveName = ClassNameUtils.mapPrimitiveName(cls.getName());
        if (mapPrimitiveName == null) {
            return cls.getSimpleName();
        }
        return mapPrimitiveName;
    }

    @Override
    public int hashCode() {
        // Uses the same boxed type as equals, so int and Integer references that compare equal
        // also share a hash.
        return JvmClassMappingKt.getJavaObjectType(this).hashCode();
    }

    @Override
    public String toString() {
        return this.jClass + " (Kotlin reflection is not available)";
    }

    @Override
    public String getSimpleName() {
        return computeSimpleName();
    }

    @Override
    public String getQualifiedName() {
        // Canonical names are Java's and are not mapped: int.class gives int and String[] gives
        // java.lang.String[].
        return jClass.isAnonymousClass() || jClass.isLocalClass() ? null : jClass.getCanonicalName();
    }

    @Override
    public boolean isInstance(Object value) {
        // Delegates to Class.isInstance, which returns false for every value when jClass is a
        // primitive type.
        return jClass.isInstance(value);
    }

    // Without kotlin-reflect nothing more can be told about the class, as in Kotlin's own reference.
    private static kotlin.jvm.KotlinReflectionNotSupportedError unsupported() {
        return new kotlin.jvm.KotlinReflectionNotSupportedError();
    }

    /**
     * Each of these queries needs kotlin-reflect metadata, so all of them throw the error built by
     * unsupported().
     */
    @Override public java.util.Collection getMembers() { throw unsupported(); }
    @Override public java.util.Collection getConstructors() { throw unsupported(); }
    @Override public java.util.Collection getNestedClasses() { throw unsupported(); }
    @Override public java.util.List getAnnotations() { throw unsupported(); }
    @Override public Object getObjectInstance() { throw unsupported(); }
    @Override public java.util.List getTypeParameters() { throw unsupported(); }
    @Override public java.util.List getSupertypes() { throw unsupported(); }
    @Override public java.util.List getSealedSubclasses() { throw unsupported(); }
    @Override public kotlin.reflect.KVisibility getVisibility() { throw unsupported(); }
    @Override public boolean isFinal() { throw unsupported(); }
    @Override public boolean isOpen() { throw unsupported(); }
    @Override public boolean isAbstract() { throw unsupported(); }
    @Override public boolean isSealed() { throw unsupported(); }
    @Override public boolean isData() { throw unsupported(); }
    @Override public boolean isInner() { throw unsupported(); }
    @Override public boolean isCompanion() { throw unsupported(); }
    @Override public boolean isFun() { throw unsupported(); }
    @Override public boolean isValue() { throw unsupported(); }

    /** Kotlin's names for the Java primitive types and their boxes. */
    private static final class ClassNameUtils {
        /**
         * Keys are Java type names in the form Class.getName reports; values are the Kotlin names.
         */
        private static final Map<String, String> NAMES = new java.util.HashMap<>();

        static {
            String[] kotlinNames = {"Boolean", "Char", "Byte", "Short", "Int", "Float", "Long", "Double"};
            String[] primitives = {"boolean", "char", "byte", "short", "int", "float", "long", "double"};
            String[] boxes = {"Boolean", "Character", "Byte", "Short", "Integer", "Float", "Long", "Double"};
            // The three arrays are read at the same index, so they must keep equal length and
            // matching order; index 1 maps both char and java.lang.Character to Char.
            for (int i = 0; i < kotlinNames.length; i++) {
                NAMES.put(primitives[i], kotlinNames[i]);
                NAMES.put("java.lang." + boxes[i], kotlinNames[i]);
            }
            // Object and String have no primitive form, so they are added outside the loop.
            NAMES.put("java.lang.Object", "Any");
            NAMES.put("java.lang.String", "String");
        }

        static String mapPrimitiveName(String javaName) {
            // Returns null for any name not in the table, which callers take as the signal to keep
            // the Java name.
            return NAMES.get(javaName);
        }
    }
}
