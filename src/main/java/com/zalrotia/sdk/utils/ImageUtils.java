package com.zalrotia.sdk.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.picasso.VideoPicasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import restmodule.models.Session;
import restmodule.models.profile.ImageAvatar;
import restmodule.models.profile.UserProfile;
import restmodule.models.ticket.Author;
import restmodule.models.ticket.Ticket;
import restmodule.models.ticket.attachment.View;
import restmodule.models.ticket.photos.Photo;

/**
 * Picture loading of the SDK through Picasso. A source is a local path (a video path shows its
 * first frame), a URI, or a server URL; server URLs that come without a scheme get "https://".
 * Server pictures behind the account go through a Picasso that adds the API token and the
 * session's auth key and token to each request, as the document downloads do.
 */
public class ImageUtils {
    private static final String TAG = "ImageUtils";

    private static Picasso headersPicasso;

    /**
     * Implemented by a screen that shows the signed-in user's avatar and keeps a freshly picked
     * one on the device until the server has it.
     */
    public interface OnProfileAvatarCallback {
        String provideInternalAvatarPath();

        void clearInternalAvatarPath();
    }

    /**
     * Built on first use and then shared. It is synchronized so that two threads asking at the
     * same time build only one instance.
     */
    private static synchronized Picasso getHeadersPicasso() {
        if (headersPicasso == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(chain -> {
                        Request.Builder request = chain.request().newBuilder();
                        String apiToken = CommonSingleton.getInstance().getAppSetting().getApiToken();
                        // A missing API token, or a session without both e-mail and token, leaves
                        // out just those headers; the request is still sent.
                        if (apiToken != null) {
                            request.header("Zalrotia-Api-Token", apiToken);
                        }
                        Session session = SessionPrefs.getSession();
                        if (session != null && session.getEmail() != null && session.getToken() != null) {
                            request.header("Zalrotia-Auth-Key", session.getEmail());
                            request.header("Zalrotia-Auth-Token", session.getToken());
                        }
                        return chain.proceed(request.build());
                    })
                    .build();
            // Uses the application context, so this long-lived instance holds on to no screen.
            headersPicasso = new Picasso.Builder(LvgApplication.getContext())
                    .downloader(new OkHttp3Downloader(client))
                    .build();
        }
        return headersPicasso;
    }

    private static boolean isLocalPath(String source) {
        // Only an absolute path, one starting with "/", counts as a local file. Anything else is
        // treated as a URI or server URL.
        return source.startsWith(File.separator);
    }

    private static String toUri(String source) {
        if (isLocalPath(source)) {
            return Uri.fromFile(new File(source)).toString();
        }
        return source.contains("://") ? source : "https://" + source;
    }

    private static boolean isVideoPath(String source) {
        String extension = FileUtils.getExtensionByPath(source);
        // A missing extension, or one MimeTypeMap does not know, means not a video. The extension
        // is lowercased so "MP4" matches like "mp4".
        String mimeType = extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        return mimeType != null && mimeType.startsWith("video/");
    }

    /**
     * Null for an empty source, which then shows the placeholder (or nothing).
     */
    private static RequestCreator request(String source, boolean withHeaders) {
        if (TextUtils.isEmpty(source)) {
            return null;
        }
        // Only local files are checked for video. A remote video URL goes to the plain Picasso.
        if (isLocalPath(source) && isVideoPath(source)) {
            return VideoPicasso.get().load("video:" + source);
        }
        return (withHeaders ? getHeadersPicasso() : Picasso.get()).load(toUri(source));
    }

    /**
     * The view may have a load pending in any of the three Picassos. All of them are cancelled so
     * a late result for an earlier source cannot replace what is set now. The headers Picasso is
     * only cancelled if it already exists, so cancelling never builds it.
     */
    private static void cancel(ImageView imageView) {
        Picasso.get().cancelRequest(imageView);
        VideoPicasso.get().cancelRequest(imageView);
        if (headersPicasso != null) {
            headersPicasso.cancelRequest(imageView);
        }
    }

    /**
     * A resource id of 0 means none. With no request, the pending load is cancelled first;
     * otherwise it could finish later and cover the placeholder.
     */
    private static void show(ImageView imageView, RequestCreator request, int placeholderResId, int errorResId) {
        if (request == null) {
            cancel(imageView);
            if (placeholderResId != 0) {
                imageView.setImageResource(placeholderResId);
            } else {
                imageView.setImageDrawable(null);
            }
            return;
        }
        if (placeholderResId != 0) {
            request.placeholder(placeholderResId);
        }
        if (errorResId != 0) {
            request.error(errorResId);
        }
        // fit() waits until the view has its size, then centerCrop fills it.
        request.fit().centerCrop().into(imageView);
    }

    public static void loadImage(ImageView imageView, String source) {
        show(imageView, request(source, false), 0, 0);
    }

    public static void loadImage(ImageView imageView, String source, int width, int height, int errorResId) {
        RequestCreator request = request(source, false);
        if (request == null) {
            cancel(imageView);
            imageView.setImageResource(errorResId);
            return;
        }
        // Uses the given size instead of the view's. Here the error image also stands in for an
        // empty source.
        request.resize(width, height).centerCrop().error(errorResId).into(imageView);
    }

    public static void loadImageWithHeaders(ImageView imageView, String url) {
        show(imageView, request(url, true), 0, 0);
    }

    public static void loadImageWithHeaders(ImageView imageView, String url, int errorResId) {
        show(imageView, request(url, true), 0, errorResId);
    }

    public static void loadImageFromURL(CircleImageView imageView, int placeholderResId, int errorResId, String url) {
        show(imageView, request(url, false), placeholderResId, errorResId);
    }

    /**
     * A photo made on this device shows its file; a server photo its medium view (small, then
     * large, when that is missing).
     */
    public static void loadPhotoImage(ImageView imageView, Photo photo) {
        // A local photo never uses the medium view: it tries small, then large. A server photo
        // tries medium, small, then large.
        View view = photo.getContent() == null ? null : photo.getContent().getView();
        String url = null;
        if (view != null) {
            if (!photo.isLocal() && view.getMedium() != null) {
                url = view.getMedium().getUrl();
            }
            if (url == null && view.getSmall() != null) {
                url = view.getSmall().getUrl();
            }
            if (url == null && view.getLarge() != null) {
                url = view.getLarge().getUrl();
            }
        }
        // Server photos need the session headers; local ones load without them.
        show(imageView, request(url, !photo.isLocal()), 0, 0);
    }

    /**
     * The whole photo in its largest view (large, then medium, then small), fitted inside the
     * view, for a full-screen viewer.
     */
    public static void loadFullPhotoImage(ImageView imageView, Photo photo) {
        View view = photo.getContent() == null ? null : photo.getContent().getView();
        String url = null;
        if (view != null) {
            if (view.getLarge() != null) {
                url = view.getLarge().getUrl();
            }
            if (url == null && view.getMedium() != null) {
                url = view.getMedium().getUrl();
            }
            if (url == null && view.getSmall() != null) {
                url = view.getSmall().getUrl();
            }
        }
        RequestCreator request = request(url, !photo.isLocal());
        if (request == null) {
            imageView.setImageDrawable(null);
            return;
        }
        // centerInside keeps the whole photo visible, where show() crops it to fill the view.
        request.fit().centerInside().into(imageView);
    }

    /**
     * The claim's own thumbnail on this device first, else the server's.
     */
    public static void loadTicketThumb(ImageView imageView, Ticket ticket) {
        // The local thumbnail is loaded without headers; the server thumbnail goes through the
        // headers Picasso.
        if (!TextUtils.isEmpty(ticket.localThumbnail)) {
            show(imageView, request(ticket.localThumbnail, false), 0, 0);
        } else {
            show(imageView, request(ticket.getThumbnailUrl(), true), 0, 0);
        }
    }

    private static String getAvatarUrl(UserProfile userProfile) {
        return userProfile == null ? null : getImageAvatarUrl(userProfile.getImageAvatar());
    }

    private static String getImageAvatarUrl(ImageAvatar imageAvatar) {
        return imageAvatar == null ? null : imageAvatar.getUrl();
    }

    public static void loadSmallUserAvatar(ImageView imageView, UserProfile userProfile, int placeholderResId, int errorResId) {
        show(imageView, request(getAvatarUrl(userProfile), true), placeholderResId, errorResId);
    }

    public static void loadSmallUserAvatar(ImageView imageView, ImageAvatar imageAvatar, int placeholderResId) {
        // The placeholder is also the error image, so a failed avatar looks the same as having no
        // avatar.
        show(imageView, request(getImageAvatarUrl(imageAvatar), true), placeholderResId, placeholderResId);
    }

    public static void showAvatar(CircleImageView imageView, Author author, int placeholderResId) {
        loadSmallUserAvatar(imageView, author, placeholderResId, placeholderResId);
    }

    /**
     * Shows the avatar the user just picked while it is still on the device; once that file is
     * gone (uploaded and cleaned up) the callback forgets it and the server's avatar shows.
     */
    public static void loadProfileAvatar(CircleImageView imageView, UserProfile userProfile, int placeholderResId,
                                         OnProfileAvatarCallback callback) {
        // The file is checked on every call. Once it is gone the stored path is cleared, so later
        // calls go straight to the server avatar.
        String internalPath = callback.provideInternalAvatarPath();
        if (!TextUtils.isEmpty(internalPath)) {
            if (new File(internalPath).exists()) {
                show(imageView, request(internalPath, false), placeholderResId, placeholderResId);
                return;
            }
            callback.clearInternalAvatarPath();
        }
        loadSmallUserAvatar(imageView, userProfile, placeholderResId, placeholderResId);
    }

    /**
     * Fetches the user's avatar into Picasso's cache so the screens show it at once.
     */
    public static void preload(UserProfile userProfile) {
        // Goes through the headers Picasso, as the avatar loads do. Nothing is fetched for a
        // missing profile or URL, and a failure is only logged.
        RequestCreator request = request(getAvatarUrl(userProfile), true);
        if (request != null) {
            request.fetch(new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(Exception e) {
                    Log.e(TAG, "Avatar preload failed: " + e.getMessage());
                }
            });
        }
    }

    /**
     * The bitmap cut to the circle inscribed in it; the source stays as it is.
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap) {
        // A square of the shorter side. For 300x200 the output is 200x200, and the shader is
        // shifted 50 px left, so the middle 200 columns are used.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }

    /**
     * Skips null and already recycled bitmaps, so calling it twice does no harm.
     */
    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
