package util.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Every Future method forwards to the private Sync, which holds all state.
 */
public abstract class DelegatingFuture implements ListenableFuture {
    private final Sync sync = new Sync();

    /**
     * Re-exposes z and A to the enclosing class and routes v to onDone.
     */
    private class Sync extends com.google.common.util.concurrent.a_2 {

        @Override
        protected boolean z(Object value) {
            return super.z(value);
        }

        @Override
        protected boolean A(Throwable throwable) {
            return super.A(throwable);
        }

        @Override
        protected void v() {
            onDone();
        }
    }

    /**
     * Subclass hook, empty by default. It runs only from Sync.v.
     */
    protected void onDone() {}

    protected boolean setValue(Object value) {
        return sync.z(value);
    }

    protected boolean setException(Throwable throwable) {
        return sync.A(throwable);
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
