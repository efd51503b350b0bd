/*
 * Supplies the current time as a long reading.
 */
package util.concurrent;

public interface Clock {
    long read();
}
