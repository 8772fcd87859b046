/*
 * Contact sheet for a ticket Contact, showing its type and name with call, message and email
 * boxes. Message opens an SMS composer and email opens a mail chooser; each shows a not-available
 * toast when its field is null or empty. Call does not dial: it checks the phone (when fm and mCtx
 * are set) and connectivity, and simply dismisses when online.
 */
package com.zalrotia.sdk2.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.common.LvgBaseApplication;

import restmodule.models.ticket.Contact;

public class ClaimContactDialog extends Dialog {

    private Context mCtx;
    private FragmentManager fm;
    private Contact contact;

    public ClaimContactDialog(Context context, FragmentManager fm, Contact contact) {
        super(context);
        mCtx = context;
        this.fm = fm;
        this.contact = contact;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.claim_contact_dialog);

        TextView estimatorTv = (TextView) findViewById(R.id.estimator_tv);
        // Header labels use the helveticaneue_roman face, while the three action labels below use
        // roboto_light.
        estimatorTv.setTypeface(LvgBaseApplication.getTypeface(mCtx, mCtx.getString(R.string.helveticaneue_roman)));

        TextView estimatorName = (TextView) findViewById(R.id.estimator_name);
        estimatorName.setTypeface(LvgBaseApplication.getTypeface(mCtx, mCtx.getString(R.string.helveticaneue_roman)));

        // With a null contact, both labels keep whatever text the layout gives them.
        if (contact != null) {
            // Capitalises only the first letter of the contact type, so "estimator" shows as
            // "Estimator: ". An empty type makes substring(0, 1) throw.
            estimatorTv.setText(contact.getContactType().substring(0, 1).toUpperCase() + contact.getContactType().substring(1) + ": ");
            // A null first or last name is concatenated as the text "null".
            estimatorName.setText(contact.getFirstName() + " " + contact.getLastName());
        }

        TextView callTv = (TextView) findViewById(R.id.call_tv);
        callTv.setTypeface(LvgBaseApplication.getTypeface(mCtx, mCtx.getString(R.string.roboto_light)));

        TextView msgTv = (TextView) findViewById(R.id.message_tv);
        msgTv.setTypeface(LvgBaseApplication.getTypeface(mCtx, mCtx.getString(R.string.roboto_light)));

        TextView emailTv = (TextView) findViewById(R.id.email_tv);
        emailTv.setTypeface(LvgBaseApplication.getTypeface(mCtx, mCtx.getString(R.string.roboto_light)));

        findViewById(R.id.call_box).setOnClickListener(view -> {
            // The missing-phone check runs only when both fm and mCtx are non-null. Otherwise the
            // click goes straight to the connectivity check.
            if (fm != null && mCtx != null) {
                if (contact == null || contact.getPhone() == null || contact.getPhone().isEmpty()) {
                    Toast.makeText(mCtx, mCtx.getString(
                            R.string.contact_information_is_not_available), Toast.LENGTH_LONG).show();

                    return;
                }
            }

            // When online the dialog just closes; when offline it stays open and shows a short
            // toast.
            if (CommonUtils.isHasInternetConnection()) {
                dismiss();
            } else {
                Toast.makeText(mCtx, mCtx.getString(
                        R.string.please_check_internet_connection), Toast.LENGTH_SHORT).show();
            }
        });

        findViewById(R.id.message_box).setOnClickListener(view -> {
            if (contact != null && contact.getPhone() != null && !contact.getPhone().isEmpty()) {
                // An smsto: URI with ACTION_SENDTO targets messaging apps, and the empty sms_body
                // extra starts the message blank.
                String uri = "smsto:" + contact.getPhone();
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
                intent.putExtra("sms_body", "");
                getContext().startActivity(intent);
            } else {
                Toast.makeText(mCtx, mCtx.getString(
                        R.string.contact_information_is_not_available), Toast.LENGTH_LONG).show();
            }
        });

        findViewById(R.id.email_box).setOnClickListener(view -> {
            if (contact != null && contact.getEmail() != null && !contact.getEmail().isEmpty()) {
                // Uri.fromParts puts the address in the scheme-specific part and encodes it. The
                // chooser's empty title leaves the picker without a heading.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", contact.getEmail(), null));
                getContext().startActivity(Intent.createChooser(intent, ""));
            } else {
                Toast.makeText(mCtx, mCtx.getString(
                        R.string.contact_information_is_not_available), Toast.LENGTH_LONG).show();
            }
        });
    }
}
