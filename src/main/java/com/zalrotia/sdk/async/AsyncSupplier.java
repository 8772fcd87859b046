/*
 * Supplies the value computed on the background thread, and may throw any checked exception.
 */
package com.zalrotia.sdk.async;

public interface AsyncSupplier<T> {
    T get() throws Exception;
}
