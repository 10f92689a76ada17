/*
 * Builds Handlers whose messages are asynchronous, and reaches the platform entry points through
 * reflection: Handler.createAsync on API 28 and above, and the three-argument constructor with an
 * async flag below that. Only a missing constructor falls back to a plain Handler. Every other
 * reflective failure is rethrown unchecked through sneakyThrow. The static initializer wraps a
 * main-looper handler from createHandler in a coroutine HandlerContext, and records a Failure if
 * that throws.
 */
package app.handler;

import app.tuple.Failure;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import kotlinx.coroutines.android.HandlerContext;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public abstract class HandlerFactory {
    // Creates an asynchronous Handler, falling back to a plain one when the async constructor is missing
    public static final Handler createHandler(Looper looper) {
        try {
            Handler handler;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // createAsync is static, so invoke gets a null receiver. A NoSuchMethodException
                // here is not caught by the inner handler and goes to the outer catch.
                Method method = Handler.class.getDeclaredMethod("createAsync", new Class[]{Looper.class});
                Object invokedAsyncHandler = method.invoke(null, new Object[]{looper});
                handler = (Handler) invokedAsyncHandler;
            } else {
                Constructor constructor;
                try {
                    constructor = Handler.class.getDeclaredConstructor(new Class[]{Looper.class, Handler.Callback.class, Boolean.TYPE});
                    // The third argument true asks for an async handler, and the callback slot is
                    // left null.
                    Object invokedConstructor = constructor.newInstance(new Object[]{looper, null, true});
                    handler = (Handler) invokedConstructor;
                } catch (NoSuchMethodException e) {
                    handler = new Handler(looper);
                }
            }
            return handler;
        } catch (Throwable thrown) {
            // The original Throwable leaves unchanged, including checked reflective ones such as
            // InvocationTargetException.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Erasure makes the cast a no-op, so a checked Throwable escapes without a throws clause. The
     * RuntimeException return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static volatile Choreographer choreographer;

    static {
        Object dispatcher;
        try {
            dispatcher = new HandlerContext(createHandler(Looper.getMainLooper()), null);
        } catch (Throwable e) {
            // If building the dispatcher throws, the error is captured as a Failure and the
            // dispatcher resolves to null.
            dispatcher = new Failure(e);
        }
        HandlerContext mainDispatcher = (HandlerContext) (dispatcher instanceof Failure ? null : dispatcher);
    }
}
