/*
 * Lazily creates one Picasso, built on the application context with the video thumbnail handler
 * added, and shares it through get(); the double null check takes the class lock only while it is
 * still unset.
 */
package com.zalrotia.sdk.utils.picasso;

import com.zalrotia.sdk.LvgApplication;
import com.squareup.picasso.Picasso;

public class VideoPicasso {

    private static VideoPicasso instance;

    private Picasso picassoInstance;

    private VideoPicasso() {
        picassoInstance = new Picasso.Builder(LvgApplication.getContext())
            .addRequestHandler(new VideoRequestHandler())
            .build();
    }

    public static Picasso get() {

        if (instance == null) {
            synchronized (VideoPicasso.class) {
                if (instance == null) {
                    instance = new VideoPicasso();
                }
            }
        }

        return instance.picassoInstance;

    }

}
