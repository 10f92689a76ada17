/*
 * Holds a java.lang.Class as a minimal Kotlin declaration container: it returns the Class,
 * compares and hashes by it, and throws KotlinReflectionNotSupportedError for members.
 */
package app.jvm;

import kotlin.jvm.internal.ClassBasedDeclarationContainer;

/**
 * Equal exactly when both wrap the same Class. hashCode follows that Class, consistent with
 * equals.
 */
public final class FallbackClassReference implements ClassBasedDeclarationContainer {
    public final Class jClass;

    public FallbackClassReference(Class jClass) {
        this.jClass = jClass;
    }

    @Override
    public Class getJClass() {
        return this.jClass;
    }

    @Override
    public java.util.Collection getMembers() {
        throw new kotlin.jvm.KotlinReflectionNotSupportedError();
    }

    @Override
    public boolean equals(Object obj) {
        // Compares the Class objects directly, so, unlike ClassReference, an int wrapper and an
        // Integer wrapper are not equal.
        return (obj instanceof FallbackClassReference) && Intrinsics.areEqual(this.jClass, ((FallbackClassReference) obj).jClass);
    }

    @Override
    public int hashCode() {
        return this.jClass.hashCode();
    }

    @Override
    public String toString() {
        return this.jClass + " (Kotlin reflection is not available)";
    }
}
