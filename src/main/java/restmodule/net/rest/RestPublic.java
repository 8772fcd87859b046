/*
 * Wraps the IPublic interface for login, password, settings and upload-status calls. Two proxies
 * of the same interface are built on the normal UI client, one with the second createThreadService
 * argument false and one with it true. Settings go through the second proxy and everything else
 * through the first. Asynchronous settings requests pass through SettingsCallback, which stores
 * fresh settings. When the network fails, SettingsCallback serves stored or in-memory settings
 * instead of the error.
 */
package restmodule.net.rest;

import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.db.model.Settings;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.exceptions.LvgSettingIsNull;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import restmodule.models.ChangePasswordResponse;
import restmodule.models.ResetPassword;
import restmodule.models.Session;
import restmodule.models.TicketsCount;
import restmodule.models.ValidApi;
import restmodule.models.setting.LvgSettings;
import restmodule.models.sync.SyncListRequest;
import restmodule.net.IRestApi;
import restmodule.net.Rest;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RestPublic extends Rest
{
    private IRestApi.IPublic publicService = null;
    private IRestApi.IPublic privateService = null;

    public RestPublic()
    {
        publicService = createThreadService(IRestApi.IPublic.class,
                false,
                uiHTTPNormalClient,
                Rest.LOG_LEVEL);

        privateService = createThreadService(IRestApi.IPublic.class,
                true,
                uiHTTPNormalClient,
                Rest.LOG_LEVEL);
    }

    /**
     * Sends app name, OS name and app version with the request; the list arrives only through the
     * callback.
     */
    public void getApiVersions(Callback<List<ValidApi>> callback)
    {
        publicService.getApiVersions(getAppName(), getOSName(), getAppVersion(), callback);
    }

    /**
     * Blocking form. Unlike the callback form below, it neither stores the result in Settings nor
     * falls back to saved settings on failure.
     */
    public LvgSettings getSettings(String from, Integer userId)
    {
        return privateService.getSettings(getAppName(),
                getOSName(),
                getAppVersion(),
                from,
                userId);
    }

    public void getSettings(String from, Integer userId, Callback<LvgSettings> callback)
    {
        privateService.getSettings(getAppName(),
                getOSName(),
                getAppVersion(),
                from,
                userId,
                new SettingsCallback(from, userId, callback));
    }

    /**
     * Decorates the caller's callback. It keeps from and userId because they key both the settings
     * written on success and the lookup done after a network failure.
     */
    private class SettingsCallback implements Callback<LvgSettings>
    {
        private Callback<LvgSettings> callback;
        private String from;
        private Integer userId;

        public SettingsCallback(String from, Integer userId, Callback<LvgSettings> callback)
        {
            this.callback = callback;
            this.from = from;
            this.userId = userId;
        }

        @Override
        public void success(LvgSettings lvgSettings, Response response)
        {
            // Stores before forwarding, so the callback can already read the new settings from
            // Settings.
            Settings.updateSetting(from, userId, lvgSettings);
            this.callback.success(lvgSettings, response);
        }

        @Override
        public void failure(RetrofitError error)
        {
            // Only NETWORK failures fall back; HTTP, conversion and unexpected errors go straight
            // to the caller. The fallback tries the settings stored for this from and userId, then
            // the server setting held by CommonSingleton. Either way success is reported with a
            // null Response, so callers must not assume one. If both are missing, getServerSetting
            // throws LvgSettingIsNull and the original error is forwarded.
            if (error.getKind() == RetrofitError.Kind.NETWORK)
            {
                LvgSettings lvgSettings = Settings.findSettings(from, userId);
                if (lvgSettings != null)
                {
                    this.callback.success(lvgSettings, null);
                    return;
                }
                try
                {
                    lvgSettings = CommonSingleton.getInstance().getServerSetting();
                    this.callback.success(lvgSettings, null);
                    return;
                } catch (LvgSettingIsNull lvgSettingIsNull)
                {
                }
            }
            this.callback.failure(error);
        }
    }

    public void login(String email, String pass, Callback<Session> callback)
    {
        publicService.postAuth(email, pass, callback);
    }

    public void resetPassword(String email, Callback<ResetPassword> callback)
    {
        publicService.postResetPassword(email, callback);
    }

    /**
     * The four password fields go as a form map keyed user[...].
     */
    public void changePassword(String email, String currentPassword, String newPassword, String passwordConfirmation, Callback<ChangePasswordResponse> callback)
    {
        Map<String, String> params = new HashMap<>();

        params.put("user[email]", email);
        params.put("user[current_password]", currentPassword);
        params.put("user[password]", newPassword);
        params.put("user[password_confirmation]", passwordConfirmation);

        publicService.putNewPassword(params, callback);
    }

    public void updateProgressUpload(String type_entity, String object_id, String value)
    {
        publicService.updateProgressUpload(type_entity, object_id, value);
    }

    /**
     * Sends nothing when the file is no longer on disk. Otherwise it sends a fresh MD5 of the file
     * as the value to compare.
     */
    public void checkIfUploadCompleted(UploadFiles uploadFile)
    {
        File objFile = new File(uploadFile.getFilePath());
        if(objFile.exists())
        {
            String checkSum = FileUtils.getMD5(uploadFile.getFilePath());
            checkIfUploadCompleted(uploadFile.getTypeAsString(),
                    uploadFile.getFileUUID(),
                    checkSum);
        }
    }

    /**
     * Uses the fixed entity type Photo and the checksum already stored on the row, without reading
     * the file.
     */
    public void checkIfUploadCompleted(PhotoFiles photoFile)
    {
        checkIfUploadCompleted("Photo",
                photoFile.getPhotoUUID(),
                photoFile.getCheckSum());
    }

    /**
     * Blocking; a failed request reaches the caller as RetrofitError.
     */
    public void checkIfUploadCompleted(String type_entity, String object_id, String value) throws RetrofitError
    {
        publicService.checkIfUploadCompleted(type_entity, object_id, value);
    }

    public void uploadSyncError(SyncListRequest syncRequest) throws RetrofitError
    {
        publicService.uploadSyncError(syncRequest);
    }

    @Deprecated
    public void checkIfUploadCompleted(String object_id)
    {
        publicService.checkIfUploadCompleted(object_id);
    }

    public void sendDeepLink(String ticketsIds, Callback<TicketsCount> callback)
    {
        publicService.sendDeepLink(ticketsIds, callback);
    }
}
