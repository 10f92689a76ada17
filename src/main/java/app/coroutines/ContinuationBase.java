package app.coroutines;

import app.dispatch.DispatchedResumable;
import app.dispatch.Markers;
import app.resume.ContextElement;
import app.resume.Interceptor;
import app.resume.Resumable;
import app.resume.ResumeContext;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import v4.CancellableTask;
import v4.Dispatcher;

/**
 * Base for resumables that take their context from the completion or from an explicit argument,
 * and that cache their intercepted wrapper.
 */
public abstract class ContinuationBase extends BaseResumable {
   
   private final ResumeContext _context;
   private transient Resumable intercepted;
   
   /**
    * A null completion leaves the context null, so any later getContext() call throws
    * NullPointerException.
    */
   public ContinuationBase(Resumable completion) {
      super(completion);
      ResumeContext context;
      if(completion != null) {
         context = completion.getContext();
      } else {
         context = null;
      }
      this._context = context;
   }

   public ContinuationBase(Resumable completion, ResumeContext context) {
      super(completion);
      this._context = context;
   }
   
   @Override
   public ResumeContext getContext() {
      ResumeContext context = this._context;
      Objects.requireNonNull(context);
      return context;
   }
   
   /**
    * Built once and cached. Without a Dispatcher in the context, the cache holds this object
    * itself and no wrapper is made.
    */
   public final Resumable intercepted() {
      Resumable current = this.intercepted;
      if(current == null) {
         Dispatcher dispatcher = (Dispatcher)this.getContext().get(Interceptor.KEY);
         Resumable result = this;
         if(dispatcher != null) {
            result = new DispatchedResumable(dispatcher, this);
         }
         
         this.intercepted = result;
         return result;
      } else {
         return current;
      }
   }
   
   @Override
   public void releaseIntercepted() {
      Resumable current = this.intercepted;
      // Nothing to release if the object was never intercepted or was its own intercepted form.
      if(current != null && current != this) {
         ContextElement element = this.getContext().get(Interceptor.KEY);
         Objects.requireNonNull(element);
         Dispatcher dispatcher = (Dispatcher)element;
         DispatchedResumable dispatched = (DispatchedResumable)current;
         AtomicReferenceFieldUpdater updater = DispatchedResumable.STATE;
         // attende che lo stato "claimed" venga rilasciato
         while(updater.get(dispatched) == Markers.CLAIMED) {}
         // Reread after the spin. Only a CancellableTask state is released; any other state is
         // left alone.
         Object state = updater.get(dispatched);
         CancellableTask task;
         if(state instanceof CancellableTask) {
            task = (CancellableTask)state;
         } else {
            task = null;
         }
         if(task != null) {
            task.release();
         }
      }
     
      // From here on, intercepted() returns this marker instead of building a new wrapper.
      this.intercepted = CompletedResumable.INSTANCE;
   }
   
}
