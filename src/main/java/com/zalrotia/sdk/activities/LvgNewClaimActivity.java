/*
 * Collects claim details from a form, checks them, and then either posts a new ticket to the
 * server on a background thread or saves a local offline claim. Either way it opens the streaming
 * screen for the resulting claim and closes. onCreate wires views, listeners and labels, then
 * loads per-user settings to build the source-tag dropdown; a missing session ends the activity at
 * once. Submission starts in submitTicket, which checks the names and an optional reference
 * pattern, then picks online or offline from the work status and connectivity. The requestID
 * created in onCreate is shared by the online request and by any offline claim, including the
 * fallback after a network error.
 */
package com.zalrotia.sdk.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.StreamActivityConf;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.dummy.StartSelectClaimActivity;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.Settings;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.enums.WorkStatus;
import com.zalrotia.sdk.error.ErrorHandler;
import com.zalrotia.sdk.log.audit3.Audit;
import com.zalrotia.sdk.log.audit3.JSONAudit;
import com.zalrotia.sdk.managers.LvgLocationManager;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.services.Events.EventPrepareOfflineFiles;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.FileUtils;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.helpers.RxCallable;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import restmodule.models.Session;
import restmodule.models.setting.LvgSettings;
import restmodule.models.ticket.SourceTag;
import restmodule.models.ticket.Ticket;
import restmodule.net.Rest;

import retrofit.RetrofitError;

@Deprecated
public class LvgNewClaimActivity extends LvgBaseActivity {

	private static final String TAG = LvgNewClaimActivity.class.getSimpleName();


	private EditText mFirstNameInput;
	private EditText mLastNameInput;
	private EditText mPolicyInput;
	private EditText mAddressInput;
	private EditText mCity;
	private EditText mState;
	private EditText mZip;
	private EditText mExternalTicketID;
	private View mBackBtn;
	private TextView mTitle;
	private Button mSubmitClaim;

	/**
	 * Read once in onCreate and may be null; offline claims then store 0 for latitude and
	 * longitude, and createTicket passes the null through.
	 */
	private Location mLocation;
	private Spinner dropdownList;
	private TextView sourceTagsListLabel;
	private LinearLayout llSourceTag;

	/**
	 * Generated once per activity instance, so repeated submit attempts and the offline fallback
	 * all carry the same request ID.
	 */
	private String requestID;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView adds content, so these calls
		// come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_claim);
		requestID = FileUtils.getRequestUUID();
		// initViews must run before initListeners and init, because both dereference the view
		// fields it assigns.
		initViews();
		initListeners();
		init();

		mLocation = LvgLocationManager.getCurrentLocation();
		Session session = SessionPrefs.getSession();
		if (session != null) {
			// Per-user settings are keyed by "user" and the session id; when none are stored, the
			// server settings are used and saved under that key for later launches.
			LvgSettings settings = Settings.findSettings("user", session.getId());
			if (settings == null) {
				settings = CommonSingleton.getInstance().getServerSetting();
				Settings.updateSetting("user", session.getId(), settings);
			}
			makeAdapter(settings);
		} else {
			// Without a session there is no user id to key settings by, so the activity closes and
			// the return skips the rest of setup.
			Log.e(TAG, "LvgNewClaimActivity - onCreate() - force close cause session is null");
			finish();
			return;
		}
	}

	@Override
	protected void initViews() {
		mSubmitClaim = (Button) findViewById(R.id.submit_claim);
		mExternalTicketID = (EditText) findViewById(R.id.external_ticket_id_input);
		mFirstNameInput = (EditText) findViewById(R.id.first_name_input);
		mLastNameInput = (EditText) findViewById(R.id.last_name_input);
		mPolicyInput = (EditText) findViewById(R.id.policy_input);
		mAddressInput = (EditText) findViewById(R.id.address_input);
		mCity = (EditText) findViewById(R.id.city_input);
		mState = (EditText) findViewById(R.id.state_input);
		mZip = (EditText) findViewById(R.id.zip_input);
		mBackBtn = findViewById(R.id.btnBack);
		mTitle = (TextView) findViewById(R.id.title);
		dropdownList = (Spinner) findViewById(R.id.source_tags_list);
		llSourceTag = (LinearLayout) findViewById(R.id.source_tags_layout);
		sourceTagsListLabel = (TextView) findViewById(R.id.source_tags_list_label);
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void init() {
		// Demi weight for the title and submit button, regular weight for the inputs and the
		// dropdown label.
		TypefaceUtils.setTypeface(R.string.typeface_avenir_next_ltpro_demi, mTitle, mSubmitClaim);
		TypefaceUtils.setTypeface(R.string.typeface_avenir_next_ltpro_regular, mFirstNameInput, mLastNameInput, mExternalTicketID,
				mPolicyInput, mAddressInput, mCity, mState, mZip, sourceTagsListLabel);

		String ticketName = CommonSingleton.getInstance().getServerSetting().getTicketLabel();
		// An empty or null ticket label falls back to "Claim", giving the title "New Claim" and,
		// without a reference label, the hint "Claim ID".
		if (TextUtils.isEmpty(ticketName)) {
			ticketName = "Claim";
		}

		mTitle.setText("New " + ticketName);

		if (!TextUtils.isEmpty(CommonSingleton.getInstance().getServerSetting().getReferenceUIDLabel())) {
			mExternalTicketID.setHint(CommonSingleton.getInstance().getServerSetting().getReferenceUIDLabel());
		} else {
			mExternalTicketID.setHint(ticketName + " ID");
		}

		// The policy hint is replaced only by a non-empty account label; otherwise the layout's
		// own hint stays.
		if (!TextUtils.isEmpty(CommonSingleton.getInstance().getServerSetting().getAccountUIDLabel())) {
			mPolicyInput.setHint(CommonSingleton.getInstance().getServerSetting().getAccountUIDLabel());
		}

		// Posts the start-processing event for offline files every time init runs.
		EventPrepareOfflineFiles.postStartProcessFile();
	}

	@Override
	protected void initListeners() {
		mSubmitClaim.setOnClickListener(view -> submitTicket());

		mBackBtn.setOnClickListener(view -> onBackPressed());

		// Any editor action on the zip field hides the keyboard and submits, not just the done
		// action; returning false leaves the action to default handling.
		mZip.setOnEditorActionListener((view, actionId, event) -> {
			hideKeyboard();
            submitTicket();
            return false;
        });

		// The next action on the ticket ID field opens the source-tag dropdown instead of moving
		// to another text field.
		mExternalTicketID.setOnEditorActionListener(new OpenViewEditorActionListener(dropdownList));
	}

	/**
	 * Checks run in order: names, then the reference pattern, then connectivity, and only then the
	 * online post; each failing step shows a dialog or saves offline and returns.
	 */
	private void submitTicket() {
		final String firstName = getText(mFirstNameInput);
		final String lastName = getText(mLastNameInput);
		final String externalTicketId = getText(mExternalTicketID);
		// Whitespace-only names count as empty, so "  " for a first name stops submission with an
		// alert and no request is made.
		if(!validateNotEmptyFields(firstName, lastName)) {
			LvgDialogs.showErrorAlert(this, "InputNamesDialog",
					getString(R.string.error_input_f_l_names),
					getString(R.string.fill_out_fields_or_use_skip), null);
			return;
		}

		// validate Reference UID/slug if required by the server settings
		final String referenceUIDRegex = CommonSingleton.getInstance().getServerSetting().getTicketSlugRegex();
		// The pattern is applied only when the server sets one, and matches needs the whole text
		// to match: with "[A-Z]{3}-\d+", "ABC-12" passes but "xABC-12" fails.
		if(referenceUIDRegex != null && !referenceUIDRegex.isEmpty()) {
			if(!externalTicketId.matches(referenceUIDRegex)) {
				LvgDialogs.showErrorAlert(this, "InputNamesDialog", null,
						getString(R.string.error_invalid) + " " +
								CommonSingleton.getInstance().getServerSetting().getReferenceUIDLabel(), null);
				return;
			}
		}

        SourceTag selectedSourceTag = getSelectedSourceTag();

		// In online mode with no connection the user is asked; both choices save the claim
		// offline, and only ok also switches the app to offline mode.
		if (CommonSingleton.getInstance().getAppWorkStatus() == WorkStatus.ONLINE_MODE && !CommonUtils.isHasInternetConnection()) {
                LvgDialogs.showOfflineDialog(this, "OfflineDialog", new LvgDialogs.OnOkAndCancel() {
                    @Override
                    public void ok() {
                        CommonSingleton.getInstance().setAppWorkStatus(WorkStatus.OFFLINE_MODE);
                        saveOfflineTicketAndExit(generateOfflineClaim(requestID));
                    }

                    @Override
                    public void cancel() {
                        saveOfflineTicketAndExit(generateOfflineClaim(requestID));
                    }
                });
                return;
		} else if (CommonSingleton.getInstance().getAppWorkStatus() == WorkStatus.OFFLINE_MODE && !CommonUtils.isHasInternetConnection()) {
			saveOfflineTicketAndExit(generateOfflineClaim(requestID));
			return;
		}

		createTicket(
				externalTicketId,
            	mLocation,
				firstName,
				lastName,
            	getText(mAddressInput),
            	getText(mCity),
            	getText(mState),
            	getText(mZip),
            	getText(mPolicyInput),
            	selectedSourceTag);
	}

    /**
     * The spinner is read only when the server settings enable source tags and list at least one;
     * otherwise null is returned, so a hidden dropdown is never queried.
     */
    private SourceTag getSelectedSourceTag() {
        SourceTag selectedSourceTag;
        LvgSettings settings = CommonSingleton.getInstance().getServerSetting();
        if(settings.isSourceTagsEnabled() && settings.getSourceTags() != null && settings.getSourceTags().size() > 0) {
            selectedSourceTag = (SourceTag) dropdownList.getSelectedItem();
        } else {
            selectedSourceTag = null;
        }
        return  selectedSourceTag;
    }

    private void createTicket(final String externalTicketId, final Location location, final String firstName, final String lastName, final String address,
		final String city, final String state, final String zip, final String policyNumber, final SourceTag sourceTag) {
		// The spinner dialog shown here is dismissed explicitly only in the error path; the
		// success path finishes the activity.
		showSpinnerDialog();

        final LvgNewClaimActivity activity = this;

		// PostNewTicket runs on the IO scheduler and its result is delivered on the main thread,
		// where the views and dialogs are touched.
		Observable.fromCallable(new RxCallable.PostNewTicket(requestID, externalTicketId, location, firstName, lastName,
				address, city, state, zip, policyNumber, sourceTag))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ticket -> activity.handleResultCreateNewTicket(ticket),
                        new Consumer<Throwable>() {

                            @Override
                            public void accept(Throwable e) throws Exception {
                                dismissSpinnerDialog();
                                e.printStackTrace();
                                // Only network-kind Retrofit errors fall back to offline: the app
                                // switches to offline mode and the claim is saved locally under
                                // the same requestID. Other Retrofit errors go to
                                // Rest.processUIError, and anything else is reported as "Fatal
                                // error."
                                if (e instanceof RetrofitError) {
                                    RetrofitError retrofitError = (RetrofitError) e;
                                    if (RetrofitError.Kind.NETWORK == retrofitError.getKind()) {
                                        CommonSingleton.getInstance().setAppWorkStatus(WorkStatus.OFFLINE_MODE);
                                        saveOfflineTicketAndExit(generateOfflineClaim(requestID));
                                    } else {
                                        Rest.processUIError(retrofitError);
                                    }
                                } else {
                                    ErrorHandler.getInstance().setError(e, "Fatal error.");
                                }
                            }
                        }
                );
	}

	/**
	 * The claim passed in must already be saved so its id is set; generateOfflineClaim saves
	 * before returning.
	 */
	private void saveOfflineTicketAndExit(final Claims claims) {
		showSpinnerDialog();
		startStream(claims.getId());
		finish();
	}

	/**
	 * Returns false at the first blank argument and true when every argument has text; called with
	 * no arguments it returns true.
	 */
	private boolean validateNotEmptyFields(final String ... args) {
		for(final String field : args) {
			if ( field.trim().length() == 0) {
				return false;
			}
		}
		return true;
	}

	private String getText(final EditText view) {
		return view.getText().toString();
	}

	/**
	 * The server ticket becomes a local Claims record that is saved first, so it has an id for the
	 * stream, and a success audit entry is keyed by the server ticket id.
	 */
	private void handleResultCreateNewTicket(final Ticket ticket) {
		final Claims claims = ticket.toLocalModel(0);
		claims.save();
        Audit.add(JSONAudit.create().objectType("ticket")
				.objectId(String.valueOf(claims.getTicketId())).eventType("create").eventStatus("success").level("tenant"));
		startStream(claims.getId());
		finish();
	}

	private void startStream(Long claimId) {
		// Camera settings are cleared before each stream start, so the stream does not pick up
		// values from an earlier one.
		LvgApplication.clearCameraSettings();

		final StreamActivityConf conf = new StreamActivityConf.Builder().
				setStreamSdkType(StreamActivityConf.StreamSdkType.SDK2_STREAM).
				build();
		// The stream is started for a result, with the current work status, so it runs in online
		// or offline mode to match this submission.
		LvgStreamActivityPRO.start(this, StartSelectClaimActivity.RESULT_REQUEST_CODE,
				conf, claimId, CommonSingleton.getInstance().getAppWorkStatus(), StartSelectClaimActivity.getStartSelectClaimActivity());
	}

	public static Intent getIntent(final Context context) {
		Intent intent = new Intent(context, LvgNewClaimActivity.class);
		// SINGLE_TOP reuses an instance already at the top of the stack instead of stacking a
		// second form.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}



	@Override
	public void onBackPressed() {
		// Back always opens the claim selection screen explicitly and closes this one, rather than
		// popping to whatever lies below.
		startActivity(StartSelectClaimActivity.getIntent(this));
		finish();
	}



    /**
     * Every view here shares the activity window, so one valid token is enough; the null checks
     * skip views not attached to a window.
     */
    private void hideKeyboard() {
        final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if(mFirstNameInput.getWindowToken() != null){
			((InputMethodManager)imm).hideSoftInputFromWindow(mFirstNameInput.getWindowToken(), 0);
		}
		if(mFirstNameInput.getWindowToken() != null){
			((InputMethodManager)imm).hideSoftInputFromWindow(mFirstNameInput.getWindowToken(), 0);
		}
        if(mAddressInput.getWindowToken() != null){
			((InputMethodManager)imm).hideSoftInputFromWindow(mAddressInput.getWindowToken(), 0);
		}
    }

    /**
     * Builds the offline claim from the current form contents and saves it before returning. The
     * external ID fills both the claim number and the reference UID. The ticket id is the clock in
     * milliseconds cast to int, which keeps only the low 32 bits, so the value can be negative.
     */
    private Claims generateOfflineClaim(final String requestId) {
		final Claims claims = new Claims();
        claims.setRequestID(requestId);
		claims.setUser(Users.getCurrentUserLogin());
		claims.setStatus(Ticket.TicketStatus.TICKET_STATUS_OPEN.getStatus());
		claims.setIsLocal(true);
        claims.setTicketId((int)System.currentTimeMillis());
		claims.setLongitude(mLocation != null? mLocation.getLongitude() : 0);
		claims.setLatitude(mLocation != null? mLocation.getLatitude() : 0);
		claims.setFirstName(getText(mFirstNameInput));
		claims.setLastName(getText(mLastNameInput));
		claims.setClaimNumber(getText(mExternalTicketID));
		claims.setReferenceUID(getText(mExternalTicketID));
		claims.setAccountUid(getText(mPolicyInput));
		claims.setAddress(getText(mAddressInput));
		claims.setCity(getText(mCity));
		claims.setState(getText(mState));
		claims.setZip(getText(mZip));
		claims.setVideoCapture("both");
		claims.setSourceTag(getSelectedSourceTag());
		claims.setPhone("");
		claims.setCreatedAt(System.currentTimeMillis());
		claims.setRefreshedAt(System.currentTimeMillis());
		claims.setUpdatedAt(System.currentTimeMillis());

		claims.save();
		return claims;
	}

    /**
     * With source tags enabled and present, the dropdown gets an adapter; otherwise the whole
     * source-tag layout is hidden and the selection is never read.
     */
    private void makeAdapter(LvgSettings settings) {
        if (settings.isSourceTagsEnabled() && settings.getSourceTags() != null && settings.getSourceTags().size() > 0) {
            final List<SourceTag> tags = settings.getSourceTags();
            ArrayAdapter<SourceTag> dataAdapter = new ArrayAdapter<SourceTag>(this, R.layout.new_claim_dropdown_item, tags) {

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    View v = super.getView(position, convertView, parent);

                    // The text is replaced by the tag name, because the default ArrayAdapter text
                    // would come from toString.
                    TextView itemView = (TextView) v.findViewById(R.id.text1);
                    itemView.setText(tags.get(position).getName());

                    TypefaceUtils.setTypeface(R.string.typeface_avenir_next_ltpro_regular, itemView);
                    return v;
                }

            };
            dataAdapter.setDropDownViewResource(R.layout.new_claim_dropdown_item);
            // The selection listener is attached lazily on the first touch, so the initial
            // selection made when the adapter is set does not move focus to the address field.
            dropdownList.setOnTouchListener((view, motionEvent) -> {
                if(dropdownList.getOnItemSelectedListener() == null) {
                    dropdownList.setOnItemSelectedListener(new OnItemSelectedListener());
                }
                // Returning false leaves the touch to the spinner, so it still opens normally.
                return false;
            });

            dropdownList.setAdapter(dataAdapter);
        } else {
            llSourceTag.setVisibility(View.GONE);
        }
    }

    /**
     * Moves from the ticket ID field to the source-tag dropdown on the next action and attaches
     * the selection listener if it is still missing.
     */
    private class OpenViewEditorActionListener implements TextView.OnEditorActionListener {
        private Spinner dropdown;

        OpenViewEditorActionListener(Spinner dropdown) {
            this.dropdown = dropdown;
        }

        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // Only the next action moves focus, yet returning true consumes every action on this
            // field.
            if(actionId == EditorInfo.IME_ACTION_NEXT) {
                hideKeyboard();
                view.clearFocus();
                dropdown.requestFocus();
                dropdown.performClick();
                if(dropdownList.getOnItemSelectedListener() == null) {
                    dropdownList.setOnItemSelectedListener(new OnItemSelectedListener());
                }
            }
            return true;
        }
    }


    /**
     * Either outcome of the dropdown, a selection or none, moves the user on to the address field
     * with the keyboard shown.
     */
    private class OnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            goToNextView();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            goToNextView();
        }

        private void goToNextView() {
            // Current focus is cleared first, so the address field's focus request takes effect
            // even while the dropdown or another input holds focus.
            View focusView = getCurrentFocus();
            if(focusView != null){
                focusView.clearFocus();
            }
            mAddressInput.requestFocus();
            mAddressInput.performClick();
            showKeyboardWithDelay(LvgNewClaimActivity.this);
        }
    }

    /**
     * Waits 350 ms, then forces the keyboard for whichever view has focus at that moment.
     */
    public void showKeyboardWithDelay(final AppCompatActivity activity){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            new Handler().postDelayed(() -> imm.showSoftInput(activity.getCurrentFocus(), InputMethodManager.SHOW_FORCED), 350);
        }
    }


}
