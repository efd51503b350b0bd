/*
 * Future marker implemented by DelegatingFuture and ImmediateFuture.
 */
package util.concurrent;

import java.util.concurrent.Future;

public interface ListenableFuture extends Future {
}
