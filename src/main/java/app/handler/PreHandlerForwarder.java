/*
 * Acts as a coroutine exception handler, registered under CoroutineExceptionHandler.Key, that
 * passes each exception it receives to the thread's uncaught-exception pre-handler.
 * handleException calls forwardToPreHandler. That method finds
 * Thread.getUncaughtExceptionPreHandler by reflection once, caches the Method in _preHandler, and
 * invokes the handler it returns on the current thread.
 */
package app.handler;

import android.os.Build;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;


/**
 * Forwards uncaught exceptions to the platform's uncaught-exception pre-handler on API levels below 28.
 */
public final class PreHandlerForwarder extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    public PreHandlerForwarder() {
        super(CoroutineExceptionHandler.Key);
    }

    @Override
    public void handleException(CoroutineContext context, Throwable exception) {
        try {
            forwardToPreHandler(exception);
        } catch (ReflectiveOperationException e) {
            // Checked reflective exceptions from the invocation are rethrown wrapped in a
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Starts as this, a sentinel meaning not yet looked up, because null is a valid cached result
     * meaning no usable method. After the first lookup it holds either a Method or null.
     */
    private volatile Object _preHandler = this;

    public final void forwardToPreHandler(Throwable exception) throws IllegalAccessException, InvocationTargetException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return;
        }
        Object current = _preHandler;
        Method method;
        if (current != this) {
            method = (Method) current;
        } else {
            // Looked up once; the result (possibly null) is cached for later calls
            try {
                method = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
                // A method that is not both public and static is discarded, since it is invoked
                // with a null receiver.
                if (!Modifier.isPublic(method.getModifiers()) || !Modifier.isStatic(method.getModifiers())) {
                    method = null;
                }
            } catch (Throwable e) {
                method = null;
            }
            _preHandler = method;
        }
        // With no cached method, or when the getter returns null or something that is not a
        // handler, the exception is dropped.
        Object result = method != null ? method.invoke(null, new Object[0]) : null;
        Thread.UncaughtExceptionHandler handler = result instanceof Thread.UncaughtExceptionHandler ? (Thread.UncaughtExceptionHandler) result : null;
        if (handler != null) {
            // The pre-handler receives the thread that is running handleException.
            handler.uncaughtException(Thread.currentThread(), exception);
        }
    }
}
