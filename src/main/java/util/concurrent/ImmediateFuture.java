package util.concurrent;

/**
 * Adapts a Guava ListenableFuture to ListenableFuture. All behaviour is inherited.
 */
public class ImmediateFuture extends com.google.common.util.concurrent.ForwardingListenableFuture.SimpleForwardingListenableFuture implements ListenableFuture {

    public ImmediateFuture(com.google.common.util.concurrent.ListenableFuture future) {
        super(future);
    }

}
