/*
 * Shows a sharing form with an email field and a message field. Tapping either label focuses its
 * field and opens the soft keyboard, and the host reads what was typed through the two getters.
 */
package com.zalrotia.sdk2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.utils.KeyboardUtils;

public class LvgShareWithFragment extends BaseFragment {
    private EditText emailEt;
    private EditText messageEt;

    public static LvgShareWithFragment newInstance() {
        return new LvgShareWithFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share_with, container, false);
        emailEt = (EditText) view.findViewById(R.id.email);
        messageEt = (EditText) view.findViewById(R.id.message);
        // The field is made focusable in touch mode before requestFocus, because in touch mode a
        // view only takes focus if it is focusable in touch mode; the keyboard is then shown for
        // the host activity, which is cast to AppCompatActivity.
        view.findViewById(R.id.email_tv).setOnClickListener(v -> {
            emailEt.setFocusableInTouchMode(true);
            emailEt.requestFocus();
            KeyboardUtils.showKeyboard((AppCompatActivity) getActivity());
        });
        view.findViewById(R.id.message_tv).setOnClickListener(v -> {
            messageEt.setFocusableInTouchMode(true);
            messageEt.requestFocus();
            KeyboardUtils.showKeyboard((AppCompatActivity) getActivity());
        });
        return view;
    }

    /**
     * Both getters return null until onCreateView has run.
     */
    public EditText getEmailEt() {
        return emailEt;
    }

    public EditText getMessageEt() {
        return messageEt;
    }

    @Override
    public void onBackAction() {
    }
}
