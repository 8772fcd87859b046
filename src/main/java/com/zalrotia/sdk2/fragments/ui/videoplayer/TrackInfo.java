/*
 * Plain mutable holder for one media track. Type takes one of the TYPE_ codes, and only the audio,
 * video or metadata fields that match it are meaningful.
 */
package com.zalrotia.sdk2.fragments.ui.videoplayer;

public class TrackInfo
{
   public final static int TYPE_UNKNOWN = -1;

   public final static int TYPE_AUDIO = 0;

   /**
    * The codes after TYPE_AUDIO count up from it: video 1, text 2, meta 3, with -1 for unknown.
    */
   public final static int TYPE_VIDEO = TYPE_AUDIO + 1;

   public final static int TYPE_TEXT = TYPE_AUDIO + 2;

   public final static int TYPE_META = TYPE_AUDIO + 3;

   public String Codec;

   public String Language;

   public int Type;

   public int Id;

   // Audio
   public int Channels;

   public int Samplerate;

   // Video
   public float Framerate;

   public int Width;

   public int Height;

   // Metadata
   public String Title;

   public String Artist;

   public String Genre;

   public String Album;

   public long Length;

   public String ArtworkURL;
}
