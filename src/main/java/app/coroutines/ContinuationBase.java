/*
 * Supplies a continuation base that takes its coroutine context from the completion, or from an
 * explicit argument, and caches a dispatcher-wrapped form of itself. intercepted() looks up the
 * ContinuationInterceptor element once and stores either a DispatchedContinuation or this.
 * releaseIntercepted() hands a wrapper back to its dispatcher and then parks the slot on
 * CompletedContinuation.INSTANCE, after which intercepted() returns that marker.
 */
package app.coroutines;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.jvm.internal.BaseContinuationImpl;
import kotlin.coroutines.jvm.internal.CompletedContinuation;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.internal.DispatchedContinuation;

import java.util.Objects;

public abstract class ContinuationBase extends BaseContinuationImpl {
   
   private final CoroutineContext _context;
   private transient Continuation intercepted;
   
   public ContinuationBase(Continuation completion) {
      super(completion);
      CoroutineContext context;
      if(completion != null) {
         context = completion.getContext();
      } else {
         context = null;
      }
      this._context = context;
   }

   public ContinuationBase(Continuation completion, CoroutineContext context) {
      super(completion);
      this._context = context;
   }
   
   @Override
   public CoroutineContext getContext() {
      CoroutineContext context = this._context;
      // Throws NullPointerException when built with a null completion and no explicit context.
      Objects.requireNonNull(context);
      return context;
   }
   
   public final Continuation intercepted() {
      Continuation current = this.intercepted;
      if(current == null) {
         // The interceptor must be a CoroutineDispatcher or this cast throws ClassCastException.
         // With no interceptor the continuation stands for itself.
         CoroutineDispatcher dispatcher = (CoroutineDispatcher)this.getContext().get(ContinuationInterceptor.Key);
         Continuation result = this;
         if(dispatcher != null) {
            result = new DispatchedContinuation(dispatcher, this);
         }
         
         this.intercepted = result;
         return result;
      } else {
         return current;
      }
   }
   
   @Override
   public void releaseIntercepted() {
      Continuation current = this.intercepted;
      // When no dispatcher was present the slot holds this, so there is nothing to release.
      if(current != null && current != this) {
         CoroutineContext.Element element = this.getContext().get(ContinuationInterceptor.Key);
         Objects.requireNonNull(element);
         CoroutineDispatcher dispatcher = (CoroutineDispatcher)element;
         // The dispatcher waits for a claimed state to be released, then frees the cancellable task.
         dispatcher.releaseInterceptedContinuation(current);
      }
     
      this.intercepted = CompletedContinuation.INSTANCE;
   }
   
}
