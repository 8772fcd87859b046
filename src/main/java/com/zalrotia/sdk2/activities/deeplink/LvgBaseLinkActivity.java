package com.zalrotia.sdk2.activities.deeplink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zalrotia.sdk.activities.LvgBasePermissionActivity;
import com.zalrotia.sdk.activities.LvgDeepLinkActivity;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.dummy.StartAuthActivity;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.LocalSession;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.error.ErrorHandler;
import com.zalrotia.sdk.exceptions.LvgConfException;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk.utils.PermissionUtil;
import com.zalrotia.sdk2.LvgBaseStream;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.starters.StartClaimsActivity;

import restmodule.ENetworkError;
import restmodule.deeplink.BaseDeepLink;
import restmodule.deeplink.SelfServiceObject;
import restmodule.models.Session;
import restmodule.models.setting.LvgSettings;
import restmodule.models.ticket.Ticket;
import restmodule.net.Rest;
import restmodule.net.RestManager;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Opens the link of the intent, or else the saved link whose opening was not finished, and hands
 * the deep link on: a self-service link signs the customer in to its claims, a claim or note link
 * goes through {@link LvgBaseStream#run}, a check-in link waits for the stream screen.
 */
public class LvgBaseLinkActivity extends LvgDeepLinkActivity {

    private static final String TAG = LvgBaseLinkActivity.class.getSimpleName();
    private static final String TAG_ALERT_LINK_FAILURE = "deeplink_request_failure";

    /**
     * Set once a request is sent and never cleared here. processOpenLink runs again on later
     * resumes, and this stops a second request.
     */
    private boolean isLinkRequested;

    /**
     * Starts the configured link screen for a saved link, e.g. after sign-in.
     *
     * @return whether a saved link is being opened
     */
    public static boolean checkLink(Context context) {
        Class linkActivity = CommonSingleton.getInstance().getLvgConf().getOpenLinkActivity();
        // Nothing happens without both a saved link and a configured link screen.
        if (TextUtils.isEmpty(CommonSingleton.getInstance().getUriDeepLink()) || linkActivity == null) {
            return false;
        }
        // No action, so the screen opens the saved link
        Intent intent = new Intent(context, linkActivity);
        // Needed because the context may not be an activity, and Android refuses to start an
        // activity from such a context without a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    /**
     * Permissions the app needs before the link leads into it.
     */
    protected String[] getPermissions() {
        // None by default; subclasses list what they need.
        return new String[0];
    }

    protected void clearSavedLink() {
        // Cleared only once the link's action is known. After an error or an unknown action the
        // link stays saved, so checkLink can open it again.
        CommonSingleton.getInstance().setUriDeepLink(null);
    }

    protected void processOpenLink() {
        if (isLinkRequested) {
            return;
        }
        Uri data = getIntent().getData();
        // The intent's own link wins; the saved link is used only when the intent has none.
        String url = data != null ? data.toString() : CommonSingleton.getInstance().getUriDeepLink();
        if (TextUtils.isEmpty(url)) {
            StartAuthActivity.startNewTask(this);
            return;
        }
        // The permission screen returns here, and the next resume goes on
        if (!PermissionUtil.checkPermissions(this, getPermissions())) {
            LvgBasePermissionActivity.starter(this);
            return;
        }
        // Set before the request goes out, so a resume while it runs does not send it again.
        isLinkRequested = true;
        Log.d(TAG + ", processOpenLink() " + url);
        requestDeepLink(url);
    }

    @Override
    protected void onDeepLinkReady(String response, ENetworkError error, BaseDeepLink deepLink, Type type) {
        // The response can arrive after the screen started closing; no dialog or navigation then.
        if (isFinishing()) {
            return;
        }
        if (error != null) {
            Log.e(TAG + ", onDeepLinkReady() " + type + " " + error.getMessage());
            // Network failures get the internet message, so the user knows a retry may help; every
            // other error gets the general one.
            String message = getString(error.isNetworkError() ? R.string.lvg_dialog_internet_problem : R.string.lvg_link_failed);
            LvgDialogs.showErrorAlert(this, TAG_ALERT_LINK_FAILURE, null, message, () -> StartAuthActivity.startNewTask(this));
            return;
        }
        // A retry after a network error may still succeed
        LvgDialogs.removeTag(TAG_ALERT_LINK_FAILURE);
        // The link's session is kept by the environment the link names
        if (deepLink.getEnv() != null && !TextUtils.isEmpty(deepLink.getEnv().getWorkUrl())) {
            Rest.updateEndPoint(deepLink.getEnv().getWorkUrl(), deepLink.getEnv().getRootUrl());
        }

        if (deepLink.isAction(BaseDeepLink.ACTION_SELF_SERVICE)) {
            clearSavedLink();
            openSelfService(deepLink, deepLink.createObject(SelfServiceObject.class));
        } else if (deepLink.isAction(BaseDeepLink.ACTION_CHECKIN)) {
            clearSavedLink();
            // Kept for the stream screen, which takes over after sign-in.
            CommonSingleton.getInstance().setBaseDeepLink(deepLink);
            StartAuthActivity.startNewTask(this);
        } else if (deepLink.isAction(BaseDeepLink.ACTION_TICKET_VIEW) || deepLink.isAction(BaseDeepLink.ACTION_ASSIGNMENT_ACCEPT)
                || deepLink.isAction(BaseDeepLink.ACTION_VIEW_NOTE)) {
            clearSavedLink();
            CommonSingleton.getInstance().setBaseDeepLink(deepLink);
            try {
                // A configuration error closes this screen instead of sending the user to sign-in.
                LvgBaseStream.run(this, deepLink);
            } catch (LvgConfException e) {
                ErrorHandler.getInstance().setError(e, e.getMessage());
                LvgDialogs.showErrorAlert(this, TAG_ALERT_LINK_FAILURE, null, e.getMessage(), this::finish);
            }
        } else {
            // The saved link is left in place for an unknown action.
            Log.e(TAG + ", onDeepLinkReady() unknown action " + deepLink.action);
            LvgDialogs.showErrorAlert(this, TAG_ALERT_LINK_FAILURE, null, getString(R.string.lvg_link_failed),
                    () -> StartAuthActivity.startNewTask(this));
        }
    }

    /**
     * Signs the customer in with the link's session and keeps the link's tickets as self-service
     * claims of that session, then loads the settings and opens the claims.
     */
    private void openSelfService(BaseDeepLink deepLink, SelfServiceObject selfService) {
        Session session = new Session();
        session.setEmail(deepLink.authKey);
        session.setToken(deepLink.authToken);
        session.setId(CommonUtils.parseInt(deepLink.authUserId, 0));
        session.setSelfServiceAuthId(selfService.getSelfServiceAuthId());
        session.setSelfServiceAuthKey(selfService.getSelfServiceAuthKey());
        session.setSelfServiceAuthToken(selfService.getSelfServiceAuthToken());
        session.setSelfServiceAuthExpiredAt(selfService.getSelfServiceAuthExpiredAt());

        // The previous user is removed before the link's session is saved, so only the link's
        // customer stays signed in.
        Session oldSession = SessionPrefs.getSession();
        if (oldSession != null) {
            Users.removeUser(oldSession);
        }
        SessionPrefs.saveSession(session);
        Users.updateUserBySession(session, null);

        LocalSession localSession = Session.updateLocalSession(session);
        // Saved before the claims, since each claim refers to this local session.
        localSession.save();
        if (selfService.getTickets() != null) {
            for (Ticket ticket : selfService.getTickets()) {
                Claims claim = ticket.toLocalModel(0);
                claim.setSelfServiceFlow(true);
                claim.setSession(localSession);
                claim.save();
            }
        }
        // The claims screens show the tenant's settings: loaded for the customer first, as sign-in does
        RestManager.getPublic().getSettings("user", session.getId(), new Callback<LvgSettings>() {
            @Override
            public void success(LvgSettings settings, Response response) {
                // Stored before the claims screen starts so that it reads the new settings.
                CommonSingleton.getInstance().setServerSetting(settings);
                StartClaimsActivity.start(LvgBaseLinkActivity.this);
            }

            @Override
            public void failure(RetrofitError error) {
                // The session and claims are already saved at this point; only the navigation
                // differs.
                LvgDialogs.showErrorAlert(LvgBaseLinkActivity.this, TAG_ALERT_LINK_FAILURE, null, getString(R.string.lvg_link_failed),
                        () -> StartAuthActivity.startNewTask(LvgBaseLinkActivity.this));
            }
        });
    }
}
