/*
 * Picasso request handler that turns a "video" URI into a small thumbnail frame taken from the
 * local file at the URI's path.
 */
package com.zalrotia.sdk.utils.picasso;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

public class VideoRequestHandler extends RequestHandler {

    public static final String SCHEME_VIDEO = "video";

    @Override
    public boolean canHandleRequest(Request data) {
        String scheme = data.uri.getScheme();
        // The constant comes first, so a URI without a scheme yields false.
        return (SCHEME_VIDEO.equals(scheme));
    }

    @Override
    public Result load(Request data, int networkPolicy) throws IOException {
        Bitmap bm = ThumbnailUtils.createVideoThumbnail(data.uri.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
        // Reported as a disk load because the frame is read from a local file.
        return new Result(bm, Picasso.LoadedFrom.DISK);
    }

}
