/*
 * Thin asynchronous wrappers over IUserProfile for avatar upload settings, profile lookup and
 * inspector availability; every result arrives only through the callback.
 */
package restmodule.net.rest;

import android.location.Location;

import restmodule.models.InspectorAvailable;
import restmodule.models.profile.UserProfile;
import restmodule.net.IRestApi;
import restmodule.net.Rest;

import retrofit.Callback;

public class RestUser extends Rest {
    IRestApi.IUserProfile service;

    public RestUser() {
        service = createThreadService(IRestApi.IUserProfile.class,
                true, uiHTTPNormalClient,
                Rest.LOG_LEVEL);
    }

    /**
     * Passes the avatar's name, type, size in bytes and MD5 through unchanged.
     */
    public void getS3UploadAvatarSettings(String objectUUID, String name, String type, long size, String md5, Callback<UserProfile> callback) {
        service.getS3UploadAvatarSettings(objectUUID, name, type, size, md5, callback);
    }

    public void getUserProfile(String objectUUID, Callback<UserProfile> callback) {
        service.getUserProfile(objectUUID, callback);
    }

    /**
     * location must be non-null, since its latitude and longitude are read directly.
     */
    public void setInspectorAvailable(Location location, int appointmentId, Callback<InspectorAvailable> callback)
    {
        service.setInspectorAvailable(location.getLatitude(), location.getLongitude(), appointmentId, callback);
    }

    public void deleteInspectorAvailable(Callback<InspectorAvailable> callback)
    {
        service.deleteInspectorAvailable(callback);
    }
}
