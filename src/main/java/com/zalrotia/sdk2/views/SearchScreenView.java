/*
 * Drives a search form where the user enters either an email address or a phone number, switching
 * between the two with a pair of toggle buttons. The constructor looks up all views, restores the
 * last entered email and phone from the shared app settings and starts in phone mode. The search
 * button and the keyboard's editor action both call the callback's onActionButtonClicked.
 * getUserInput then checks the field for the current mode, reports a problem through
 * showErrorAlert and returns null on failure. A country code picker keeps the phone validity in a
 * flag that getUserInput reads, and a few setters forward to an upload progress view and two link
 * labels.
 */
package com.zalrotia.sdk2.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleObserver;

import com.hbb20.CountryCodePicker;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.TextFormatterUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.utils.KeyboardUtils;

public class SearchScreenView implements LifecycleObserver {
    private CountryCodePicker ccp;
    private EditText etPhone;
    private EditText etEmail;
    /**
     * Written by the country code picker's validity listener whenever the number in etPhone turns
     * valid or invalid; getUserInput reads this flag instead of checking the number itself.
     */
    private boolean isValidPhoneNumber;
    private ScreenCallback callback;
    /**
     * Starts null, so the first setState(State.PHONE) call from initUi gets past the equality
     * guard in setState.
     */
    private State currentState;
    private TextView btnEmail;
    private TextView btnPhone;
    private View rootView;
    private LvgUploadingFilesView progressUploadingFiles;
    private TextView tvOpenEmail;
    private TextView tvOpenMessages;

    /**
     * The callback may be null; each place that uses it checks for null first.
     */
    public SearchScreenView(View rootView, ScreenCallback callback) {
        this.rootView = rootView;
        this.callback = callback;
        initUi();
    }

    private void initUi() {
        //noinspection ConstantConditions
        progressUploadingFiles = rootView.findViewById(R.id.progressUploadingFiles);
        tvOpenEmail = rootView.findViewById(R.id.tvOpenEmail);
        tvOpenMessages = rootView.findViewById(R.id.tvOpenMessages);
        TextFormatterUtils.setTextNormalSize(tvOpenEmail, R.dimen.search_screen_buttons_text_size);
        TextFormatterUtils.setTextNormalSize(tvOpenMessages, R.dimen.search_screen_buttons_text_size);
        TextFormatterUtils.setTextNormalSize(rootView.findViewById(R.id.tvNotice), R.dimen.search_screen_notice_text_size);
        etEmail = rootView.findViewById(R.id.etEmail);
        etPhone = rootView.findViewById(R.id.etPhone);

        btnEmail = rootView.findViewById(R.id.btnEmail);
        btnEmail.setOnClickListener(v -> {
            setState(State.EMAIL);
        });
        btnPhone = rootView.findViewById(R.id.btnPhone);
        btnPhone.setOnClickListener(v -> {
            setState(State.PHONE);
        });

        // Fills the email field with the value that getUserInput saved last in email mode; an
        // empty or null saved value leaves the field untouched.
        String enteredEmail = CommonSingleton.getInstance().getAppSetting().getEnteredEmail();
        if (!TextUtils.isEmpty(enteredEmail)) {
            etEmail.setText(enteredEmail);
        }
        etEmail.setOnEditorActionListener(getEditorActionListener());
        etPhone.setOnEditorActionListener(getEditorActionListener());
        rootView.findViewById(R.id.btSearch).setOnClickListener(v -> {
            if (callback != null) {
                callback.onActionButtonClicked();
            }
        });

        ccp = rootView.findViewById(R.id.ccp);
        // Links etPhone to the picker, so the validity listener below and getFullNumber both work
        // on the number typed there.
        ccp.registerCarrierNumberEditText(etPhone);
        ccp.setPhoneNumberValidityChangeListener(new CountryCodePicker.PhoneNumberValidityChangeListener() {
            @Override
            public void onValidityChanged(boolean isValidNumber) {
                isValidPhoneNumber = isValidNumber;
            }
        });
        ccp.setCountryPreference(CommonSingleton.getInstance().getLvgConf().getDefaultPhoneCountryCode());
        String enteredPhone = CommonSingleton.getInstance().getAppSetting().getEnteredPhone();
        if (!TextUtils.isEmpty(enteredPhone)) {
            // Restores the saved number through the picker, which relies on etPhone having been
            // registered above.
            ccp.setFullNumber(enteredPhone);
        }
        // The form always opens in phone mode, whichever mode was used last.
        setState(State.PHONE);
    }

    private void setState(State state) {
        // A repeated tap on the button that is already active returns here without redrawing.
        if (state == currentState) {
            return;
        }
        Context context = rootView.getContext();
        currentState = state;
        // Each branch gives the active button its on drawable and white text and the other button
        // its off drawable, then shows only the input for that mode; the picker is hidden and
        // shown together with etPhone.
        switch (currentState) {
            case EMAIL:
                btnEmail.setBackground(context.getDrawable(R.drawable.search_screen_button_email_on));
                btnPhone.setBackground(context.getDrawable(R.drawable.search_screen_button_phone_off));
                btnEmail.setTextColor(context.getResources().getColor(R.color.white));
                btnPhone.setTextColor(context.getResources().getColor(R.color.color_search_screen_buttons));
                etPhone.setVisibility(TextView.GONE);
                etEmail.setVisibility(TextView.VISIBLE);
                ccp.setVisibility(TextView.GONE);
                break;
            case PHONE:
                btnEmail.setBackground(context.getDrawable(R.drawable.search_screen_button_email_off));
                btnPhone.setBackground(context.getDrawable(R.drawable.search_screen_button_phone_on));
                btnPhone.setTextColor(context.getResources().getColor(R.color.white));
                btnEmail.setTextColor(context.getResources().getColor(R.color.color_search_screen_buttons));
                etEmail.setVisibility(TextView.GONE);
                ccp.setVisibility(TextView.VISIBLE);
                etPhone.setVisibility(TextView.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Returns a new listener on each call. Any editor action in either field, such as Done on the
     * keyboard, hides the keyboard and fires the same callback as the search button. Returning
     * false leaves the action unconsumed, so the framework's default handling still runs.
     */
    private TextView.OnEditorActionListener getEditorActionListener() {
        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                KeyboardUtils.hideKeyboard(v);
                if (callback != null) {
                    callback.onActionButtonClicked();
                }
                return false;
            }
        };
    }

    public void setProgressClickListener(View.OnClickListener listener) {
        progressUploadingFiles.setOnClickListener(listener);
    }

    public void setEmailClickListener(View.OnClickListener listener) {
        tvOpenEmail.setOnClickListener(listener);
    }

    public void setMessageClickListener(View.OnClickListener listener) {
        tvOpenMessages.setOnClickListener(listener);
    }

    public boolean isProgressEnabled() {
        return progressUploadingFiles.isProgressEnabled();
    }

    public void setProgress(int currentState) {
        progressUploadingFiles.setProgress(currentState);
    }

    public void disableProgress() {
        progressUploadingFiles.disableProgress();
    }

    public void enableProgress(int maxState) {
        progressUploadingFiles.enableProgress(maxState);
    }

    /**
     * Returns the value for the current mode, or null after at most one error alert when it is
     * missing or invalid. In both cases the result is saved to the app settings for that mode, so
     * a failed attempt replaces the saved value with null. Example in email mode: an empty field
     * gives the please-input alert, while a value with no at sign fails Patterns.EMAIL_ADDRESS and
     * gives the valid-email alert.
     */
    @Nullable
    public String getUserInput() {
        String input = null;
        switch (currentState) {
            case EMAIL:
                input = etEmail.getText().toString();
                if (TextUtils.isEmpty(input)) {
                    showError(getString(R.string.please_input_email));
                    input = null;
                }
                // Skipped once the empty check has set input to null, so an empty email triggers
                // only the "please input" alert.
                if (input != null && !validation(State.EMAIL, input)) {
                    showError(getString(R.string.please_input_valid_email));
                    input = null;
                }
                CommonSingleton.getInstance().getAppSetting().setEnteredEmail(input);
                break;
            case PHONE:
                // The picker's validity flag is the first gate, and the full number is read only
                // when the picker accepts it.
                if (isValidPhoneNumber) {
                    input = ccp.getFullNumber();
                }
                if (!isValidPhoneNumber) {
                    showError(getString(R.string.please_input_valid_phone));
                    input = null;
                }
                // These later checks run only while input is still set, so they never stack
                // alerts on top of the invalid-phone alert above.
                if (input != null && TextUtils.isEmpty(input)) {
                    showError(getString(R.string.please_input_phone));
                    input = null;
                }
                // A number the picker accepts must also match the platform's generic
                // Patterns.PHONE expression.
                if (input != null && !validation(State.PHONE, input)) {
                    showError(getString(R.string.please_input_valid_phone));
                    input = null;
                }
                CommonSingleton.getInstance().getAppSetting().setEnteredPhone(input);
                break;
        }
        return input;
    }

    /**
     * A null input fails in both states; otherwise the input is checked against Android's built-in
     * email or phone pattern, and matches() requires the whole string to fit.
     */
    private boolean validation(@NonNull State state, @Nullable String input) {
        if (null == input) {
            return false;
        } else {
            switch (state) {
                case EMAIL:
                    return Patterns.EMAIL_ADDRESS.matcher(input).matches();
                case PHONE:
                    return Patterns.PHONE.matcher(input).matches();
                default:
                    return false;
            }
        }
    }

    private String getString(int resId) {
        return rootView.getContext().getString(resId);
    }

    /**
     * The alert is dropped without notice when either the message or the callback is null.
     */
    private void showError(String message) {
        if (message != null && callback != null) {
            callback.showErrorAlert(message);
        }
    }

    /**
     * Implemented by the host. onActionButtonClicked fires on a search button tap or on any editor
     * action in either field, and showErrorAlert receives an already localized message from
     * getUserInput.
     */
    public interface ScreenCallback {
        void onActionButtonClicked();

        void showErrorAlert(String message);
    }

    public enum State {
        EMAIL, PHONE
    }
}
