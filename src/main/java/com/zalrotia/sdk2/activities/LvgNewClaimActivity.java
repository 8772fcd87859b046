/*
 * A screen that either creates a claim ticket or edits an existing one from the customer,
 * reference number, source tag and custom field inputs. The static ticketDetail set by starter
 * picks the mode: null means create; otherwise the form is filled from the claim held by
 * ClaimSingleton. Submitting checks the names and the reference number, then sends a create
 * request with id 13 or an update request with id 14. The matching sticky net event either saves
 * the new claim locally and opens the camera stream, or refreshes the claim detail and closes.
 * Each lifecycle callback and every net event is also passed to RemoteControl.
 */
package com.zalrotia.sdk2.activities;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.StreamActivityConf;
import com.zalrotia.sdk.activities.LvgStreamActivityPRO;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.EventAlert;
import com.zalrotia.sdk.activities.events.EventRefreshClaimDetail;
import com.zalrotia.sdk.db.model.ClaimDetails;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.enums.WorkStatus;
import com.zalrotia.sdk.log.audit3.Audit;
import com.zalrotia.sdk.log.audit3.JSONAudit;
import com.zalrotia.sdk.managers.LvgLocationManager;
import com.zalrotia.sdk.services.Events.EventPrepareOfflineFiles;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.starters.StartClaimDetailActivity;
import com.zalrotia.sdk2.common.LvgHistory;
import com.zalrotia.sdk2.controllers.RemoteControl;
import com.zalrotia.sdk2.model.CustomFields;
import com.zalrotia.sdk2.net.NetEvent;
import com.zalrotia.sdk2.starters.Sdk3CameraStarter;
import com.zalrotia.sdk2.utils.ClaimSingleton;
import com.zalrotia.sdk2.utils.KeyboardUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import restmodule.models.NetMetaData;
import restmodule.models.setting.LvgSettings;
import restmodule.models.ticket.Customer;
import restmodule.models.ticket.SourceTag;
import restmodule.models.ticket.Ticket;
import restmodule.models.ticket.TicketDetailed;

public class LvgNewClaimActivity extends LvgToolbarActivity {
    private static final String TAG = "LvgNewClaimActivity";
    /**
     * Request code handed to the camera starter when the stream screen opens after a ticket is
     * created.
     */
    private static final int REQ_ID_STREAM_ACTIVITY = 0x12e;

    private EditText mExternalTicketID;
    private EditText mFirstNameInput;
    private EditText mLastNameInput;
    private EditText mAddressInput;
    private EditText mCity;
    private EditText mState;
    private EditText mZip;
    private EditText mPolicyInput;
    private Button mSubmitClaim;
    private Spinner dropdownList;

    private TextView mExternalTicketIDLabel;
    private TextView mFirstNameLabel;
    private TextView mLastNameLabel;
    private TextView mAddressLabel;
    private TextView mCityLabel;
    private TextView mStateLabel;
    private TextView mZipLabel;
    private TextView mSourceLabel;

    public LinearLayout llSourceTag;

    /**
     * Set when a create or update request goes out and cleared when its response or an error
     * arrives, so repeated taps on submit send at most one request at a time.
     */
    private boolean submitWasSent;

    private Location mLocation;
    /**
     * Static so that starter can set it before the activity exists. Non-null selects edit mode,
     * and finish resets it to null, so a later start without a detail opens in create mode.
     */
    public static TicketDetailed ticketDetail;

    private EditText externalSystemId;

    /**
     * Reused for every net event; it holds the latest event under the key net_event for
     * RemoteControl.
     */
    private final HashMap<String, Object> mSpecialActionsMap = new HashMap<>();
    /**
     * Static, so it keeps the tags added by earlier instances; onCreate adds each configured tag
     * under its id.
     */
    public static SparseArray<SourceTag> sourceTags = new SparseArray<>();
    public LvgSettings setting;

    /**
     * Custom field inputs keyed by field key, filled by initCustomFields and read when the create
     * or update request is built.
     */
    public HashMap<String, EditText> mCustomFieldsEditTexts = new HashMap<>();

    public View vSourceTagSeparator;


    /**
     * Este metodo inicia el Activity
     */
    public static void starter(final AppCompatActivity activity, TicketDetailed detail) {
        // The detail is stored statically rather than in the intent; onCreate reads it to choose
        // the mode.
        ticketDetail = detail;
        activity.startActivity(new Intent(activity, LvgNewClaimActivity.class));
    }

    public static void starter(final AppCompatActivity activity) {
        starter(activity, null);
    }

    @Override
    protected int obtainResLayoutId() {
        return R.layout.lvg_new_claim_activity;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableBackArrow();
        setting = CommonSingleton.getInstance().getServerSettingByUserSession();
        // Without server settings for the user session there are no labels, tags or validation
        // rules, so the screen closes at once.
        if (setting == null) {
            finish();
            return;
        }

        // Obtener ciudad y estado
        mLocation = LvgLocationManager.getCurrentLocation();

        // UI
        mPolicyInput = ((EditText) findViewById(R.id.policy_input));
        mFirstNameInput = ((EditText) findViewById(R.id.first_name_input));
        mLastNameInput = ((EditText) findViewById(R.id.last_name_input));
        mExternalTicketID = (EditText) findViewById(R.id.external_ticket_id_input);
        mAddressInput = ((EditText) findViewById(R.id.address_input));
        mCity = ((EditText) findViewById(R.id.city_input));
        mState = ((EditText) findViewById(R.id.state_input));
        mZip = ((EditText) findViewById(R.id.zip_input));

        mSubmitClaim = (Button) findViewById(R.id.submit_claim);
        dropdownList = (Spinner) findViewById(R.id.source_tags_list);

        mFirstNameLabel = ((TextView) findViewById(R.id.first_name_label));
        mLastNameLabel = ((TextView) findViewById(R.id.last_name_label));
        mExternalTicketIDLabel = (TextView) findViewById(R.id.external_ticket_id_label);
        mSourceLabel = (TextView) findViewById(R.id.source_tags_list_label);
        mAddressLabel = ((TextView) findViewById(R.id.address_label));
        mCityLabel = ((TextView) findViewById(R.id.city_label));
        mStateLabel = ((TextView) findViewById(R.id.state_label));
        mZipLabel = ((TextView) findViewById(R.id.zip_label));
        llSourceTag = (LinearLayout) findViewById(R.id.source_tags_layout);
        vSourceTagSeparator = findViewById(R.id.source_tags_separator);
        externalSystemId = (EditText) findViewById(R.id.text_view_external_system_record_id);

        TypefaceUtils.setTypeface(
                R.string.roboto_light,
                mFirstNameInput,
                mLastNameInput,
                mExternalTicketID,
                mAddressInput,
                mCity,
                mState,
                mZip,
                mFirstNameLabel,
                mLastNameLabel,
                mExternalTicketIDLabel,
                mSourceLabel,
                mAddressLabel,
                mCityLabel,
                mStateLabel,
                mZipLabel,
                mSubmitClaim
        );

        final String ticketLabel = setting.getTicketLabel();
        mExternalTicketIDLabel.setText(String.format(Locale.getDefault(),
                getString(R.string.claim_number), ticketLabel));

        if (ticketDetail == null) {
            setTitle(String.format(Locale.getDefault(), getString(R.string.new_claim_toolbar_title), ticketLabel));
        } else {
            setTitle(String.format(Locale.getDefault(), getString(R.string.edit_claim), ticketLabel));
            // The passed detail only selects edit mode; the claim held by ClaimSingleton replaces
            // it, and that claim is what fills the form and is later updated.
            ticketDetail = ClaimSingleton.getInstance().getClaim();
            setClaimData();
        }

        // Runs after setClaimData. In create mode it gets null, which clears every custom field
        // input.
        initCustomFields(ticketDetail);

        //set listeners
        initListeners();

        //Init dropdown button
        if (setting.isSourceTagsEnabled() && setting.getSourceTags() != null) {
            final List<SourceTag> tags = setting.getSourceTags();
            for (final SourceTag sourceTag : tags) {
                sourceTags.append(sourceTag.getId(), sourceTag);
            }
            // getView overrides the row text with the tag name, so each row shows the name rather
            // than the tag's toString.
            final ArrayAdapter<SourceTag> adapter = new ArrayAdapter<SourceTag>(this, R.layout.new_claim_dropdown_item, tags) {
                @Override
                public View getView(final int position, final View convertView, final ViewGroup parent) {
                    final View view = super.getView(position, convertView, parent);
                    final TextView label = (TextView) view.findViewById(R.id.text1);
                    label.setText(tags.get(position).getName());
                    TypefaceUtils.setTypeface(R.string.roboto_light, label);
                    return view;
                }
            };

            SourceTag selectedTag = null;

            if (ticketDetail != null && ticketDetail.getSourceTag() != null && ticketDetail.getSourceTag().getId() != null) {
                selectedTag = ticketDetail.getSourceTag();
            }

            // The adapter is set before the selection is restored so that the positions exist; for
            // example, a ticket tagged with the third configured tag selects position 2.
            dropdownList.setAdapter(adapter);

            if (selectedTag != null) {
                // If the ticket's tag id is not among the configured tags, the spinner keeps its
                // default selection.
                for (int i = 0; i < tags.size(); i++) {
                    if (selectedTag.getId().equals(tags.get(i).getId())) {
                        dropdownList.setSelection(i);
                        break;
                    }
                }
            }
        } else {
            // With tags off or absent, the selector and its separator are hidden, and submitTicket
            // then sends an empty SourceTag.
            llSourceTag.setVisibility(View.GONE);
            vSourceTagSeparator.setVisibility(View.GONE);
        }

        EventPrepareOfflineFiles.postStartProcessFile();
        RemoteControl.onCreate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        RemoteControl.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        RemoteControl.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        RemoteControl.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        RemoteControl.onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RemoteControl.onDestroy(this);
    }

    private void initCustomFields(final TicketDetailed ticketDetailed) {
        // Shows and registers each custom field whose root view and input both exist in the
        // layout. Values come from the parsed ticket map, by the plain key first and then by the
        // ticket[custom_fields][key] form; if both are empty, the input keeps its current text.
        if (CustomFields.isEnabled()) {
            HashMap<String, String> customFields = null;
            if (ticketDetailed != null) {
                customFields = CustomFields.parseCustomFields(ticketDetailed);
            }

            for (final CustomFields customFieldsResource : CustomFields.getResources()) {
                final View viewName = findViewById(customFieldsResource.getRootViewResId());
                final EditText input = (EditText) findViewById(customFieldsResource.getViewTextId());

                if (viewName != null && input != null) {
                    viewName.setVisibility(View.VISIBLE);

                    mCustomFieldsEditTexts.put(customFieldsResource.getKey(), input);
                    TypefaceUtils.setTypeface(R.string.roboto_light, input);

                    final String key = customFieldsResource.getKey();
                    final String keyWithTicket = "ticket[custom_fields][" + customFieldsResource.getKey() + "]";

                    if (customFields == null) {
                        // No ticket means create mode, so every input starts blank.
                        input.setText("");
                    } else if (!TextUtils.isEmpty(customFields.get(key))) {
                        input.setText(customFields.get(key));
                    } else if (!TextUtils.isEmpty(customFields.get(keyWithTicket))) {
                        input.setText(customFields.get(keyWithTicket));
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        KeyboardUtils.hideKeyboardIfShown(LvgNewClaimActivity.this);
        super.onBackPressed();
    }

    @Override
    protected void onNewStickyNetEvent(final NetEvent netEvent) {
        // These ids match the NetMetaData built in submitTicket: 13 answers the create request and
        // 14 the update request. Other ids skip the switch.
        final int request = netEvent.getMetaData().getRequestId();
        switch (request) {
            case 13:
                dismissSpinnerDialog();
                final Ticket ticket =
                        (Ticket) netEvent.getPayload();
                // The payload is cast to Ticket, then saved locally, and it leads on to the camera
                // stream.
                handleResultCreateNewTicket(ticket);
                submitWasSent = false;
                break;
            case 14:
                dismissSpinnerDialog();
                submitWasSent = false;
                // After an update the detail screen is told to reload before this screen closes.
                EventRefreshClaimDetail.post();
                finish();
                break;
        }


        // Every net event, whether or not the switch handled it, is passed on to RemoteControl as
        // special action 2.
        mSpecialActionsMap.put("net_event", netEvent);
        RemoteControl.onSpecialAction(2, this, mSpecialActionsMap);
    }

    @Override
    public void finish() {
        ticketDetail = null;
        super.finish();
    }

    /**
     * Copies the customer and reference fields of ticketDetail into the inputs. Null text fields
     * are skipped, while the external system record id and the policy input get an empty string on
     * null. Nothing is filled when the ticket has no customer.
     */
    private void setClaimData() {
        if (ticketDetail != null && ticketDetail.getCustomer() != null) {
            if (ticketDetail.getCustomer().getFirstName() != null)
                mFirstNameInput.setText(ticketDetail.getCustomer().getFirstName());
            if (ticketDetail.getCustomer().getLastName() != null)
                mLastNameInput.setText(ticketDetail.getCustomer().getLastName());
            if (ticketDetail.getReferenceUid() != null)
                mExternalTicketID.setText(ticketDetail.getReferenceUid());
            if (ticketDetail.getCustomer().getAddress() != null)
                mAddressInput.setText(ticketDetail.getCustomer().getAddress());
            if (ticketDetail.getCustomer().getCity() != null)
                mCity.setText(ticketDetail.getCustomer().getCity());
            if (ticketDetail.getCustomer().getState() != null)
                mState.setText(ticketDetail.getCustomer().getState());
            if (ticketDetail.getCustomer().getZip() != null)
                mZip.setText(ticketDetail.getCustomer().getZip());

            final String externalSystemRecordIdString = ticketDetail.getExternalSystemRecordId() == null ? "" : ticketDetail.getExternalSystemRecordId();
            externalSystemId.setText(externalSystemRecordIdString);

            final String accountUid = ticketDetail.getCustomer().getAccountUid() == null ? "" : ticketDetail.getCustomer().getAccountUid();
            mPolicyInput.setText(accountUid);
        }
    }

    /**
     * Este metodo se encarga de resetear los listeners
     */
    @Override
    protected void initListeners() {
        mSubmitClaim.setOnClickListener(new SubmitClickListener());
    }

    /**
     * Writes the form values into ticketDetail itself, since in edit mode ticket is the same
     * object, and returns it. If a local claim is found by the ticket's local id, its local flag
     * and ticket id replace the ticket's, and the details are marked local through
     * ClaimDetails.toLocal.
     */
    private Ticket updateTicketData(final SourceTag sourceTagId) {
        Ticket ticket = ticketDetail != null ? ticketDetail : new Ticket();

        // Only the edit branch of submitTicket calls this, and there ticketDetail is non-null.
        Claims claims = Claims.findClaimById(ticketDetail.getLocalId());
        if (claims != null) {
            ticketDetail.setLocal(claims.isLocal());
            ticketDetail.setId(claims.getTicketId());
            ClaimDetails.toLocal(ticketDetail);
        }

        final int id = claims == null ? ticketDetail.getId() : claims.getTicketId();
        ticket.setId(id);

        ticket.setReferenceUid(getText(mExternalTicketID));

        if (!ticket.isLocal()) {
            LvgSettings setting = CommonSingleton.getInstance().getServerSetting();
            // Server tickets get a display name built from the ticket label, " #" and the
            // reference number, or the ticket id when that field is empty: label Claim, an empty
            // field and id 42 give "Claim #42".
            ticket.setDisplayName(setting.getTicketLabel() + " #" + (TextUtils.isEmpty(mExternalTicketID.getText().toString()) ? ticket.getId() : mExternalTicketID.getText().toString()));
        }

        ticket.setSourceTag(sourceTagId);
        ticket.setCustomer(ticketDetail.getCustomer());
        ticket.setVideoCapture(ticketDetail.getVideoCapture());

        if (ticket.getCustomer() == null) {
            ticket.setCustomer(new Customer());
        }

        ticket.getCustomer().setFirstName(getText(mFirstNameInput));
        ticket.getCustomer().setLastName(getText(mLastNameInput));
        ticket.getCustomer().setAddress(getText(mAddressInput));
        ticket.getCustomer().setCity(getText(mCity));
        ticket.getCustomer().setState(getText(mState));
        ticket.getCustomer().setZip(getText(mZip));
        ticket.getCustomer().setAccountUid(getText(mPolicyInput));
        // The customer id is cleared to null before the update is sent.
        ticket.getCustomer().setId(null);
        ticket.setExternalSystemRecordId(ticketDetail.getExternalSystemRecordId());

        //Custom fields
        CustomFields.updateCustomFields(ticket, mCustomFieldsEditTexts);

        return ticket;
    }

    /**
     * Este metodo aplana los pasos para crear el nuevo ticket
     */
    private void submitTicket() {
        String firstname = getText(mFirstNameInput);
        String lastname = getText(mLastNameInput);
        String externalID = getText(mExternalTicketID);
        SourceTag tagId = new SourceTag();

        // With source tags active, the spinner choice replaces the empty default tag.
        if (setting.isSourceTagsEnabled() && setting.getSourceTags() != null) {
            tagId = (SourceTag) dropdownList.getSelectedItem();
        }

        // Names made only of whitespace count as empty.
        if (!validateNotEmptyFields(firstname, lastname)) {
            LvgDialogs.showErrorAlert(
                    LvgNewClaimActivity.this,
                    "InputNamesDialog",
                    getString(R.string.error_input_f_l_names),
                    getString(R.string.fill_out_fields),
                    null);
            return;
        }
        final String refNumberRegexp = setting.getTicketSlugRegex();
        // The reference number is checked only when the settings give a non-empty regex.
        // String.matches needs the whole text to match, so with [0-9]+ the value AB12 is rejected,
        // and an empty field fails any pattern that needs at least one character.
        if(refNumberRegexp != null && !refNumberRegexp.isEmpty() && !externalID.matches(refNumberRegexp)) {
            LvgDialogs.showErrorAlert(
                    LvgNewClaimActivity.this,
                    "InputNamesDialog",
                    null,
                    getString(R.string.error_invalid) + " " + setting.getReferenceUIDLabel(),
                    null);
            return;
        }

        // Set before the request goes out, so further taps are ignored until a response or an
        // error clears it.
        submitWasSent = true;
        showSpinnerDialog();
        if (ticketDetail == null) {
            //crear ticket de fnol
            getNet().createTicket(
                    new NetMetaData(13, hashCode),
                    externalID,
                    mLocation,
                    tagId,
                    firstname,
                    lastname,
                    getText(mAddressInput),
                    getText(mCity),
                    getText(mState),
                    getText(mZip),
                    getText(mPolicyInput),
                    "both",
                    CustomFields.makeNewCustomFields(mCustomFieldsEditTexts));
        } else {
            //actualizar ticket de fnol
            Ticket ticket = updateTicketData(tagId);

            getNet().updateTicket(new NetMetaData(14, hashCode), ticket);
            // The update audit entry is logged when the request is sent, and only for tickets that
            // are not local.
            if (!ticket.isLocal()) {
                Audit.add(JSONAudit.create()
                                .eventStatus("success")
                                .eventType("update")
                                .level("tenant")
                                .objectType("ticket")
                                .objectId(String.valueOf(ticket.getId()))
                );
            }

        }
    }

    /**
     * Saves the created ticket as a local claim and selects it as the current ticket, audits it if
     * it is not local, and records it in the user claim history. It then opens the camera stream
     * in offline mode, with the claim detail screen as the next activity, and closes this screen.
     */
    private void handleResultCreateNewTicket(final Ticket ticket) {
        Claims claim = ticket.toLocalModel(0);
        // save returns the stored record id, which both selects the claim and is passed to the
        // camera starter.
        long claimIdSaved = claim.save();
        Claims.setSelectCurrentTicketId(claimIdSaved);

        if (!claim.isLocal()) {
            Audit.add(JSONAudit.create()
                            .eventStatus("success")
                            .eventType("create")
                            .level("tenant")
                            .objectType("ticket")
                            .objectId(String.valueOf(claim.getTicketId()))
            );
        }

        LvgApplication.clearCameraSettings();
        LvgHistory.updateHistory(getApplication(), claim.getTicketId(), LvgHistory.Type.USER_CLAIM_HISTORY);

        final StreamActivityConf.Builder builder = new StreamActivityConf.Builder();
        builder.setStreamSdkType(StreamActivityConf.StreamSdkType.SDK3_STREAM);
        final StreamActivityConf conf = builder
                .setSpeedTestVisibility(View.GONE)
                .setPitchGaugeVisibility(View.VISIBLE)
                .build();

        final WorkStatus nextActivityWorkStatus = WorkStatus.OFFLINE_MODE;
        Claims.setIsChange(false);

        // Set before the camera starts, so the disclaimer screen's static backToActivity points at
        // the stream activity.
        LvgDisclaimerActivity.backToActivity = LvgStreamActivityPRO.class;
        new Sdk3CameraStarter().start(
                this,
                REQ_ID_STREAM_ACTIVITY,
                conf,
                claimIdSaved,
                nextActivityWorkStatus,
                StartClaimDetailActivity.getClaimDetailActivityClass());
        // finish also resets the static ticketDetail.
        finish();
    }

    /**
     * Returns false at the first argument that is empty after trimming; with no arguments it
     * returns true.
     */
    private boolean validateNotEmptyFields(final String... strings) {

        for (final String str : strings) {
            if (str.trim().length() == 0) {
                return false;
            }
        }
        return true;
    }

    private String getText(final EditText view) {
        return view.getText().toString();
    }

    @Override
    public void processErrorAfterMessage(final EventAlert httpError) {
        dismissSpinnerDialog();
        submitWasSent = false;

        LvgDialogs.showErrorAlert(
                LvgNewClaimActivity.this,
                TAG,
                "RetrofitError",
                httpError.message,
                new LvgDialogs.OnOk() {
                    @Override
                    public void ok() {
                    }
                });
    }

    private class SubmitClickListener implements View.OnClickListener {

        @Override
        public void onClick(final View v) {
            // Taps are ignored while a request is in flight.
            if (!submitWasSent) {
                submitTicket();
            }
        }
    }

    private class EditorActionListener implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
            // Hides the keyboard and then calls submitTicket directly; returning false leaves the
            // editor action unconsumed.
            KeyboardUtils.hideKeyboard(LvgNewClaimActivity.this);
            submitTicket();
            return false;
        }
    }
}
