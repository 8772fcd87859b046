// Stand-in for ARCore's NotTrackingException (com.google.ar.core.exceptions): the camera is not tracking yet.
package com.google.ar.core.exceptions;

public class NotTrackingException extends IllegalStateException {
}
