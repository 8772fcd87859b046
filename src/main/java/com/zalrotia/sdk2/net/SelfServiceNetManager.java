/*
 * Extends MainNetManager with the deep-link and self-service ticket requests that the parent
 * rejects, and changes how a failed settings request is handled. A ticket detail request first
 * runs the ticket sync tasks, then fetches the details whether the sync succeeds or fails. A
 * failed settings request posts the cached server settings as an ordinary NetEvent instead of
 * reporting the error. The deprecated three-argument detail overload is not overridden and still
 * throws.
 */
package com.zalrotia.sdk2.net;

import com.zalrotia.sdk.db.model.SyncTasks;
import com.zalrotia.sdk.services.exception.SyncOfflineDataError;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.Log;

import org.greenrobot.eventbus.EventBus;

import restmodule.models.NetMetaData;
import restmodule.models.Session;
import restmodule.models.setting.LvgSettings;
import restmodule.net.RestManager;

import retrofit.RetrofitError;

public class SelfServiceNetManager extends MainNetManager {

    /**
     * Prefix for the debug logs written by the detail request methods.
     */
    private static final String TAG = "!!!! " + SelfServiceNetManager.class.getSimpleName();

    @Override
    public void sendDeepLink(final NetMetaData metaData, String url) {
        RestManager.getPublic().sendDeepLink(url, new MetaCallback<>(metaData));
    }

    @Override
    public void getSelfServiceTickets(final NetMetaData metaData, Session session) {
        RestManager.getSelfServiceRestTicket().getSelfServiceTickets(session, new MetaCallback<>(metaData));
    }

    @Override
    public void getSelfServiceTicketDetails(final NetMetaData metaData, final Session session, final int claimId, final String fcmToken) {
        Log.d(TAG + " getSelfServiceTicketDetails. claimId = " + claimId);

        // Perform ticket sync operation first to guarantee actual data
        SyncTasks.runAsycnTicketSyncTasks(new SyncTasks.OnSync() {
            @Override
            public void complete() {
                _getTicketDetails(metaData, session, claimId, fcmToken);
            }

            @Override
            public void failure(SyncOfflineDataError syncOfflineDataError) {
                // The sync error is dropped; the details are still fetched, so the caller gets a
                // result or error from the detail request itself.
                _getTicketDetails(metaData, session, claimId, fcmToken);
            }
        });

    }

    private void _getTicketDetails(final NetMetaData metaData, final Session session, final int claimId, String fcmToken) {
        Log.d(TAG + " _getTicketDetails. claimId = " + claimId);

        // MetaCallback posts the details as a NetEvent or reports the error through
        // Rest.processUIError.
        RestManager.getSelfServiceRestTicket().getSelfServiceTicketDetails(session, claimId, fcmToken,
                new MetaCallback(metaData));
    }

    @Override
    public void getSettings(final NetMetaData metaData, final String companyId, final Integer localSettingsByVer) {
        RestManager.getPublic().getSettings(companyId, localSettingsByVer, new MetaCallback<LvgSettings>(metaData) {
            // Only failure is overridden, so success still resets the version flag and posts the
            // new settings; the error never reaches Rest.processUIError.
            @Override
            public void failure(RetrofitError error) {
                // Fall back to the cached server settings
                EventBus.getDefault().postSticky(new NetEvent(metaData, CommonSingleton.getInstance().getServerSetting()));
            }
        });
    }
}
