/*
 * Checked exception with the four usual Exception constructors: no arguments, a message, a cause,
 * or a message with a cause.
 */
package com.zalrotia.sdk2.fragments.ui.videoplayer;

public class LibVlcException extends Exception
{
   private static final long serialVersionUID = -1909522348226924189L;

   public LibVlcException()
   {
      super();
   }

   public LibVlcException(String detailMessage)
   {
      super(detailMessage);
   }

   public LibVlcException(Throwable throwable)
   {
      super(throwable);
   }

   public LibVlcException(String detailMessage, Throwable throwable)
   {
      super(detailMessage, throwable);
   }
}
