package util.concurrent;

public abstract class Futures {

    /**
     * Both factories wrap the object that f_2 builds from the argument in an ImmediateFuture.
     */
    public static ListenableFuture immediateFailedFuture(Throwable throwable) {
        return new ImmediateFuture(com.google.common.util.concurrent.f_2.a(throwable));
    }

    public static ListenableFuture immediateFuture(Object value) {
        return new ImmediateFuture(com.google.common.util.concurrent.f_2.b(value));
    }
}
