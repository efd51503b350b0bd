/*
 * Singleton clock whose read converts wall-clock milliseconds to nanoseconds, so its resolution
 * stays one millisecond and the reading follows system clock changes.
 */
package util.concurrent;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

public final class SystemClock2 implements Clock, Serializable {

    private static final Clock INSTANCE = new SystemClock2();

    public static Clock getInstance() {
        return INSTANCE;
    }

    @Override
    public long read() {
        return TimeUnit.NANOSECONDS.convert(this.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    private SystemClock2() {}
}
