/*
 * Future whose completion state lives in a private Guava AbstractFuture. Subclasses complete it
 * through setValue or setException. Every Future method forwards to that delegate, and afterDone
 * calls the onDone hook once the future completes, is cancelled or fails.
 */
package util.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class DelegatingFuture implements ListenableFuture {
    private final Sync sync = new Sync();

    /**
     * Re-exposes set and setException to the enclosing class and routes afterDone to onDone.
     */
    private class Sync extends com.google.common.util.concurrent.AbstractFuture {

        @Override
        protected boolean set(Object value) {
            return super.set(value);
        }

        @Override
        protected boolean setException(Throwable throwable) {
            return super.setException(throwable);
        }

        @Override
        protected void afterDone() {
            onDone();
        }
    }

    /**
     * Subclass hook, empty by default. It runs only from Sync.afterDone.
     */
    protected void onDone() {}

    /**
     * Returns false if the future is already done, so only the first completion counts.
     */
    protected boolean setValue(Object value) {
        return sync.set(value);
    }

    protected boolean setException(Throwable throwable) {
        return sync.setException(throwable);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return sync.cancel(mayInterruptIfRunning);
    }

    @Override
    public Object get() throws InterruptedException, ExecutionException {
        return sync.get();
    }

    @Override
    public Object get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        return sync.get(timeout, unit);
    }

    @Override
    public boolean isCancelled() {
        return sync.isCancelled();
    }

    @Override
    public boolean isDone() {
        return sync.isDone();
    }
}
