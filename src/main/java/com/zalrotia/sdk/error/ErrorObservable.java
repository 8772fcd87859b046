/*
 * Contract for registering, removing and notifying error observers; ErrorHandler implements it.
 */
package com.zalrotia.sdk.error;

public interface ErrorObservable {
    public void registerObserver(ErrorObserver o);
    public void removeObserver(ErrorObserver o);
    public void notifyObservers();
}
