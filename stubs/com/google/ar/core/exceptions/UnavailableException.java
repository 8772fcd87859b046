// Stand-in for ARCore's UnavailableException (com.google.ar.core.exceptions): ARCore can't run.
package com.google.ar.core.exceptions;

public class UnavailableException extends Exception {
    public UnavailableException() {
    }

    public UnavailableException(String message) {
        super(message);
    }
}
