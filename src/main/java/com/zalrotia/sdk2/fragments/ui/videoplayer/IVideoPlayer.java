package com.zalrotia.sdk2.fragments.ui.videoplayer;

/**
 * Video player interface<br/>
 * Defines a method for updating the size of the surface
 */
public interface IVideoPlayer
{
   /**
    * Change the video player's surface size
    *
    * @param width Surface width
    * @param height Surface height
    * @param visible_width Width that can be seen on the surface
    * @param visible_height Height that can be seen on the surface that
    * @param sar_num Aspect ratio numerator
    * @param sar_den Aspect ratio denominator
    */
   void setSurfaceSize(final int width, final int height, final int visible_width, final int visible_height, final int sar_num, final int sar_den);
}
