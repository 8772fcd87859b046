// Stand-in for ARCore's UnavailableSdkTooOldException (com.google.ar.core.exceptions).
package com.google.ar.core.exceptions;

public class UnavailableSdkTooOldException extends UnavailableException {
}
