package util.concurrent;

public abstract class Futures {

    /**
     * Both factories wrap the future that Guava's Futures builds from the argument in an ImmediateFuture.
     */
    public static ListenableFuture immediateFailedFuture(Throwable throwable) {
        return new ImmediateFuture(com.google.common.util.concurrent.Futures.immediateFailedFuture(throwable));
    }

    public static ListenableFuture immediateFuture(Object value) {
        return new ImmediateFuture(com.google.common.util.concurrent.Futures.immediateFuture(value));
    }
}
