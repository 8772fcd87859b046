/*
 * Shows the call screen for an incoming VoIP call tied to the current claim, answers it, and goes
 * back to a remembered activity when the call ends. starter stores the return class in a static
 * field and launches the configured call class. onCreate loads the claim and ticket, fills the
 * caller card and answers unless a call is already connected (state 2). onResume and
 * eventCallState watch the call state, and both paths end in backToReturnActivity when the call is
 * over. That method runs at most once per instance and clears the shared streaming and recording
 * flags.
 */
package com.zalrotia.sdk2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.zalrotia.sdk.activities.events.EventRefreshClaimDetail;
import com.zalrotia.sdk.constants.ApplicationType;
import com.zalrotia.sdk.db.model.ClaimDetails;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.helpers.AntiFraudHelper;
import com.zalrotia.sdk.managers.EventHeadsetState;
import com.zalrotia.sdk.services.notification.Notification;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.ImageUtils;
import com.zalrotia.sdk.utils.TextFormatterUtils;
import com.zalrotia.sdk.voip.EventCallState;
import com.zalrotia.sdk.voip.VoipController;
import com.zalrotia.sdk.voip.VoipHelper;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.utils.LvgCommonUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import org.greenrobot.eventbus.Subscribe;

import restmodule.models.profile.UserProfile;
import restmodule.models.ticket.Contact;
import restmodule.models.ticket.TicketDetailed;

public class LvgIncomingCallActivity extends LvgCallActivity {

    private ImageView voipSOType;
    private TextView callStatusView;
    private TextView voipSOText;
    private TextView officerType;
    private TextView officerName;
    private CircleImageView officerAvatar;

    private TicketDetailed ticketDetails;
    private Long claimId;
    private Contact contact;
    private UserProfile userProfile;
    private Claims claim;

    /**
     * Static, so it outlives this activity instance and is shared by all of them; starter sets it,
     * and backToReturnActivity reads it and then resets it to null.
     */
    protected static Class returnActivity = null;
    /**
     * Both onResume and eventCallState can report the end of a call, so this flag keeps the return
     * launch and finish from happening twice.
     */
    protected boolean isReturned = false;

    public static void starter(AppCompatActivity context, Class returnActivity) {
        // The launched class comes from configuration and may differ from this one; when none is
        // configured, nothing starts and the previous return target is kept.
        Class cls = CommonSingleton.getInstance().getLvgConf().getIncomingCallClass();
        if (cls == null) return;
        LvgIncomingCallActivity.returnActivity = returnActivity;
        final Intent starter = new Intent(context, cls);
        context.startActivity(starter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateSO(voipSOType, voipSOText);
        checkInternetConnection();
        // Re-checked on every resume because eventCallState ignores events while the screen is not
        // RESUMED, so a hang-up that arrived meanwhile is caught here.
        checkVOIPCallStatus();
    }

    private void checkVOIPCallStatus(){
        // State 0 is hang-up, per the labels in eventCallState; notifications are cancelled and
        // VoIP stopped before leaving.
        if(VoipController.getCallState() == 0) {
            Notification.cancelAll();
            VoipController.globalStop();
            backToReturnActivity();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lvg_call_activity);

        this.voipSOType = findViewById(R.id.voipSOType);
        this.callStatusView = findViewById(R.id.call_status);
        this.voipSOText = findViewById(R.id.voipSOText);
        this.officerType = findViewById(R.id.officer_type);
        this.officerName = findViewById(R.id.officer_name);
        this.officerAvatar = findViewById(R.id.officer_avatar);

        // This path finishes directly without backToReturnActivity, so no return activity is
        // launched and the static target is not reset.
        findViewById(R.id.endCallBox).setOnClickListener(v -> {
            VoipController.globalStop();
            unregisterEventBus();
            finish();
        });

        findViewById(R.id.voipSO).setOnClickListener(v -> {
            // Flips the current speaker state, then redraws the speaker icon and label from the
            // new value.
            boolean newState = !VoipController.isSpeakerOn();
            VoipController.setSpeakerOn(newState);
            updateSO(voipSOType, voipSOText);
        });

        // getClaimDetails looks up the claim after its own check and leaves it null when none is
        // found.
        getClaimDetails();
        if (claim == null) {
            dismissSpinnerDialog();
            return;
        }
        int ticketId = claim.getTicketId();

        // The camera button runs through AntiFraudHelper with this claim's ticket id, which is
        // given startStream as the action to call.
        findViewById(R.id.cameraBox).setOnClickListener(new AntiFraudHelper(this, ticketId, this::startStream));

        UserProfile owner;
        // An officer already set on VoipController takes precedence; otherwise the owner of the
        // locally stored ticket is shown.
        if(VoipController.getOfficerIsCalling() == null){
            owner = ticketDetails.getOwner();
            fillOfficerData(owner);
        }
        else{
            fillOfficerData(VoipController.getOfficerIsCalling());
        }
        dismissSpinnerDialog();

        // so, if we have in progress call and activity was re-created -
        // we bring only layout back - called from onCreate
        if (2 == VoipController.getCallState()) {
            return;
        }

        incomingCallAnswer();
        clearDemonstration();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 300 with an OK result posts a claim refresh event; every other result
        // is ignored.
        if (requestCode == 300 && resultCode == RESULT_OK) {
            EventRefreshClaimDetail.post();
        }
    }

    /**
     * Answers the incoming call, stopping any running session first for self-service calls
     */
    private void incomingCallAnswer() {
        boolean defaultValue = false;
        // The extra is absent for ordinary calls, so it defaults to false and the answer path
        // skips the extra stop.
        boolean isIncomingCallalSelfService = getIntent().getBooleanExtra("INCOMING_CALL_SELFSERVICE", defaultValue);
        // The speaker is turned off before answering, so every answered call starts on the
        // earpiece route.
        VoipController.setSpeakerOn(false);
        if (isIncomingCallalSelfService) {
            VoipController.globalStop();
        }
        VoipController.incomingCallAnswer();
    }


    private void getClaimDetails() {
        showSpinnerDialog();
        // The id comes from the shared singleton's current ticket id, not from the launching
        // intent.
        claimId = CommonSingleton.getInstance().getCurrentTicketId();
        // With no id or no stored claim the error alert shows and claim stays null, so the lookup
        // below never runs with a null claim.
        claim = claimId == null ? null : Claims.getClaimById(claimId);
        if (claim == null) {
            showErrorAlert("No claim id", true);
            return;
        }
        ticketDetails = ClaimDetails.fromLocal(claim.getTicketId());
    }


    private void fillOfficerData(UserProfile userProfile) {
        this.userProfile = userProfile;
        contact = UserProfile.castToContact(userProfile);
        ImageUtils.loadSmallUserAvatar(officerAvatar,
                this.userProfile,
                R.drawable.ic_user_vector,
                R.drawable.ic_user_vector
        );

        officerName.setText(TextFormatterUtils.contactDisplayedName(contact));
        String typeRAW = contactType(contact);
        // Upper-cases only the first character of the label, so "adjuster" becomes "Adjuster".
        String officerTypeStr = typeRAW.substring(0,1).toUpperCase() + typeRAW.substring(1);
        // The comparison is made against the label returned by contactType rather than the raw
        // contact type.
        if (Contact.OWNER.equalsIgnoreCase(typeRAW))
            officerTypeStr = getString(R.string.point_of_contact);
        officerType.setText(officerTypeStr);
    }


    /**
     * A headset change can alter the audio route, so the speaker indicator is redrawn.
     */
    @Subscribe(priority = 0)
    public void onEventHeadsetStateChanged(EventHeadsetState ignore) {
        this.updateSO(voipSOType, voipSOText);
    }


    @Override
    protected void eventCallState(EventCallState state) {
        // The incoming view and ringtone are stopped for every state event, even when the screen
        // is not resumed.
        hideIncomingCallView();
        VoipHelper.playIncomingCallSound(this, false);
        Lifecycle.State lifecycle = getLifecycle().getCurrentState();

        if (Lifecycle.State.RESUMED == lifecycle) {
            switch (state.state) {
                // States 0 and 4 leave the screen, 1 and 3 only change the status text, and 2 also
                // dismisses the spinner; any other value is ignored.
                case 0: //hungup
                    dismissSpinnerDialog();
                    backToReturnActivity();
                    break;
                case 1: //call
                    callStatusView.setText(getString(R.string.call_status_calling));
                    break;
                case 2: //incall
                    callStatusView.setText(getString(R.string.call_status_connected));
                    dismissSpinnerDialog();
                    break;
                case 4://disconnected
                    callStatusView.setText(getString(R.string.call_status_disconnected));
                    dismissSpinnerDialog();
                    backToReturnActivity();
                    break;
                case 3: //connecting
                    callStatusView.setText(getString(R.string.connecting));
                    break;
            }
        }
    }

    protected void backToReturnActivity() {
        if (isReturned) return;
        isReturned = true;
        clearDemonstration();
        if (returnActivity != null) {
            Intent intent = new Intent(this, returnActivity);
            // REORDER_TO_FRONT brings an existing instance of the return activity forward instead
            // of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
        // Reset even when it was already null, so a later call that is not started through starter
        // cannot return to a stale class.
        returnActivity = null;
        finish();
    }

    private static void clearDemonstration(){
        // Touches only shared singleton state, which lets the method be static and be called from
        // onCreate and on exit.
        CommonSingleton.getInstance().setStreaming(false);
        CommonSingleton.getInstance().setRecording(false);
        CommonSingleton.getInstance().clearOfflineDemonstration();
    }

    @Override
    public void setPublishAudio(boolean publishAudio) {
        // Microphone publishing is passed on only as the debug mic indicator.
        setDebugMicAsEnabled(publishAudio);
    }

    public void checkInternetConnection() {
        if (!LvgCommonUtils.isHasInternetConnection()) {
            // Without a connection the call is stopped asynchronously and an error alert is shown
            // instead.
            VoipController.asyncStopCall();
            showErrorAlert(getString(R.string.no_internet_connection), true);
        }
    }

    @Override
    public void setCurrentSessionId(String sessionId) {

    }

    /**
     * Maps the raw type to a localized label; anything other than adjuster or estimator, null
     * included, becomes point of contact.
     */
    private String contactType(Contact profile) {
        String type = profile.getContactType();
        if (Contact.ADJUSTER.equalsIgnoreCase(type)) {
            return getString(R.string.adjuster);
        } else if (Contact.ESTIMATOR.equalsIgnoreCase(type)) {
            return getString(R.string.estimator);
        } else {
            return getString(R.string.point_of_contact);
        }
    }

    @Override
    public void onBackPressed() {
        // back button is disabled for application type 5
        if (5 == ApplicationType.getApplicationType())
            return;
        super.onBackPressed();
    }

    /**
     * Lets other code read the pending return target before it is cleared.
     */
    public static Class getReturnActivity() { return returnActivity; }

}
