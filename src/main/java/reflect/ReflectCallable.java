/*
 * Describes a Kotlin-reflected callable: call it with positional or named arguments, and query its
 * parameters, return type, type parameters, visibility and modality.
 */
package reflect;

import kotlin.reflect.KAnnotatedElement;
import kotlin.reflect.KType;
import kotlin.reflect.KVisibility;

import java.util.List;
import java.util.Map;

public interface ReflectCallable extends KAnnotatedElement {
    Object call(Object... args);
    Object callBy(Map args);

    List getParameters();

    KType getReturnType();

    List getTypeParameters();

    KVisibility getVisibility();

    boolean isAbstract();
    boolean isFinal();
    boolean isOpen();
}
