package kotlin.jvm.internal;

import app.callback.Callback1;

/**
 * Single-method interface; implementers supply reflect(), which returns a Callback1.
 */
public interface FunctionBase {
    Callback1 reflect();
}
