/*
 * Six-argument callback typed on each argument and marked as a kotlin.Function, with an untyped
 * Object result.
 */
package app.callback;

import kotlin.Function;

public interface SixArgCallback<A, B, C, D, E, F> extends Function {
    Object invoke(A a, B b, C c, D d, E e, F f);
}
