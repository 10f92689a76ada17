/*
 * Declares one contract: implementers return a Function1 from reflect().
 */
package app.jvm;

import kotlin.jvm.functions.Function1;

public interface FunctionBase {
    Function1 reflect();
}
