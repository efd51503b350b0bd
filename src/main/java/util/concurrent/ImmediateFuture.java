package util.concurrent;

import com.google.common.util.concurrent.j_2;

/**
 * Adapts a j_2 to ListenableFuture. All behaviour is inherited.
 */
public class ImmediateFuture extends com.google.common.util.concurrent.e_2.a_2 implements ListenableFuture {

    public ImmediateFuture(j_2 future) {
        super(future);
    }

}
