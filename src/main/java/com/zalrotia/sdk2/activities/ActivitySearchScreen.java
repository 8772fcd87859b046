/*
 * Runs a search screen that reads an email or phone from SearchScreenView and asks the server for
 * matching tickets. When auth is enabled, searchAction first sends a customer end point request
 * (id 32); otherwise it sends the deep link request (id 25) directly. Replies come back through
 * onNewStickyNetEvent, which switches on that id: a 32 reply may ask the user to wipe local data
 * and switch end points before 25 is sent, and a 25 reply routes to the results or no-results
 * screen. Upload events from the event bus keep a sync progress bar current alongside the search.
 */
package com.zalrotia.sdk2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.EventAlert;
import com.zalrotia.sdk.db.DBConfiguration;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.services.Events.EventUploadComplete;
import com.zalrotia.sdk.services.Events.EventUploadInfo;
import com.zalrotia.sdk.services.LvgUploadJobService;
import com.zalrotia.sdk.services.UploadOfflineFileService;
import com.zalrotia.sdk.services.notification.Notification;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.net.NetEvent;
import com.zalrotia.sdk2.views.SearchScreenView;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import restmodule.models.AuthService;
import restmodule.models.NetMetaData;
import restmodule.models.TicketsCount;
import restmodule.net.Rest;

public class ActivitySearchScreen extends LvgAbstractActivity implements SearchScreenView.ScreenCallback {
  private static final String TAG = "ActivitySearchScreen";
  private SearchScreenView screenView;
  /**
   * Captured by searchAction and read again when replies or errors arrive, so it always holds the
   * input of the latest search.
   */
  private String emailOrPhone;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_search_screen);
    // The activity itself is the view's callback, and the view observes the lifecycle.
    screenView = new SearchScreenView(findViewById(android.R.id.content), this);
    getLifecycle().addObserver(screenView);
    setClickListeners();
  }

  private void setClickListeners() {
    screenView.setProgressClickListener(v ->
        startActivity(new Intent(ActivitySearchScreen.this, LvgSyncFilesActivity.class)));

    screenView.setEmailClickListener(v -> {
      Intent intent = new Intent(Intent.ACTION_MAIN);
      intent.addCategory(Intent.CATEGORY_APP_EMAIL);
      // NO_HISTORY keeps the email app out of the back stack once the user leaves it.
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
      startActivity(intent);
    });

    screenView.setMessageClickListener(v -> {
      Intent i = new Intent(Intent.ACTION_MAIN);
      i.addCategory(Intent.CATEGORY_APP_MESSAGING);
      startActivity(i);
    });
  }

  @Override protected void onResume() {
    super.onResume();
    // Progress is refreshed before the upload job is kicked, so the bar reflects pending files on
    // every return to the screen.
    updateSyncProgress();
    LvgUploadJobService.startImmediately(TAG);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventUploading(EventUploadInfo info){
    // The total is recomputed first, so per-file progress is only applied while pending files
    // exist.
    updateSyncProgress();
    if (screenView.isProgressEnabled()){
      screenView.setProgress(info.currentUploadFileProgress);
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventUploadComplete(EventUploadComplete event){
    // Completion hides the bar whatever the pending count was.
    screenView.disableProgress();
  }

  private void updateSyncProgress() {
    Users user = Users.getCurrentUserLogin();
    int totalFileForUpload = EventUploadInfo.getTotalUploadFile(user);
    // For example, 3 pending files enable the bar with 3 and 0 hides it.
    if(totalFileForUpload > 0){
      screenView.enableProgress(totalFileForUpload);
    } else {
      screenView.disableProgress();
    }
  }

  private void searchAction(){
    emailOrPhone = screenView.getUserInput();
    // A null input stops here, before the spinner, so nothing has to be dismissed.
    if(emailOrPhone == null){
      return;
    }
    // The spinner stays up until a 25 reply, an error, a dialog cancel or a failed clear dismisses
    // it.
    showSpinnerDialog();
    // 32: customer end point request, 25: deep link request
    if (CommonSingleton.getInstance().getLvgConf().isAuthEnabled()){
      getNet().getCustomerEndPoint(new NetMetaData(32, hashCode), emailOrPhone);
    } else {
      getNet().sendDeepLink(new NetMetaData(25, hashCode), emailOrPhone);
    }
  }

  @Override protected void onNewStickyNetEvent(NetEvent event) {
    // Ids other than 25 and 32 are ignored.
    int requestId = event.getMetaData().getRequestId();
    switch (requestId){
      case 25:
        dismissSpinnerDialog();
        TicketsCount ticketsCount = (TicketsCount) event.getPayload();
        sendDeepLinkResult(ticketsCount);
        break;
      case 32:
        // The spinner is left showing while the warning dialog decides what happens next.
        final AuthService service = (AuthService) event.getPayload();
        if (service.isNeedResetData()){
          String ticketLabel;
          // If the server setting lookup throws, "account" is used in the warning text.
          try {
            ticketLabel = CommonSingleton.getInstance().getServerSetting().getTicketLabel();
          } catch (Exception e){
            e.printStackTrace();
            //Default value
            ticketLabel = "account";
          }
          LvgDialogs.showErrorAlert(this, "warningClearDialog",
              "Warning",
              String.format(Locale.getDefault(), getString(R.string.switching_claims_warning), ticketLabel),
              R.string.new_endpoint_continue, R.string.cancel,
              new LvgDialogs.OnOkAndCancel() {
                @Override public void ok() {
                  // Later steps run only if the database clear succeeded; the end point is updated
                  // before the deep link request is sent from this callback.
                  if(DBConfiguration.clearData(getApplicationContext())) {
                    SessionPrefs.clear();
                    UploadOfflineFileService.stopUploadService();
                    Notification.cancelAll();
                    Rest.updateEndPoint(service.getEnv().getWorkUrl(), service.getEnv().getRootUrl());
                    CommonSingleton.getInstance().setAwsAuditClient(null);
                    CommonSingleton.getInstance().setAwsUploadClient(null);
                    getNet().sendDeepLink(new NetMetaData(25, ActivitySearchScreen.this.hashCode), emailOrPhone);
                  } else {
                    dismissSpinnerDialog();
                    LvgDialogs.showErrorAlert(ActivitySearchScreen.this, "errorClearDialog", "",
                        getString(R.string.error_clear_data), null);
                  }
                }
                @Override public void cancel() {
                  dismissSpinnerDialog();
                }
              });
        } else {
          // No reset is needed, so the search goes straight to the deep link request and the
          // spinner waits for its reply.
          getNet().sendDeepLink(new NetMetaData(25, hashCode), emailOrPhone);
        }
        break;
    }
  }

  @Override public void processErrorBeforeMessage(EventAlert event) {
    dismissSpinnerDialog();
    // A 400 is treated as zero tickets, which leads to the no-results screen; a 422 opens that
    // screen too, and other codes only dismiss the spinner.
    if (event.errorCode == 400){
      TicketsCount count = new TicketsCount();
      count.setTicketsCount(0);
      sendDeepLinkResult(count);
    }
    if (event.errorCode == 422){
      SearchNoResultsActivity.starter(ActivitySearchScreen.this, emailOrPhone, true);
    }
  }

  private void sendDeepLinkResult(TicketsCount ticketsCount) {
    int tickets = ticketsCount.getTicketsCount();
    // A count of 0 opens the no-results screen; a count such as 5 opens the results screen with 5.
    if(tickets == 0){
      SearchNoResultsActivity.starter(this, emailOrPhone, true);
      return;
    }
    SearchResultsActivity.starter(this, emailOrPhone, tickets, true);
  }

  @Override public void onActionButtonClicked() {
    searchAction();
  }

  @Override public void showErrorAlert(String message) {
    // Null or empty messages show no dialog.
    if(TextUtils.isEmpty(message)){
      return;
    }
    LvgDialogs.showErrorAlert(this, "errorDialog", getString(R.string.alert), message, null);
  }
}
