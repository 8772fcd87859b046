/*
 * Same contact sheet and layout as the claim dialog, but for a Customer. The label is fixed to
 * "Customer: ", and the call box opens the dialer with the phone number. Message and email build
 * the same SMS and mailto intents and fall back to a not-available toast when the field is null or
 * empty.
 */
package com.zalrotia.sdk2.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.common.LvgBaseApplication;

import restmodule.models.ticket.Customer;

public class CustomerContactDialog extends Dialog {

    private Context mCtx;
    private FragmentManager fm;
    private Customer contact;

    public CustomerContactDialog(Context context, FragmentManager fm, Customer contact) {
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
        estimatorTv.setTypeface(LvgBaseApplication.getTypeface(mCtx, mCtx.getString(R.string.helveticaneue_roman)));

        TextView estimatorName = (TextView) findViewById(R.id.estimator_name);
        estimatorName.setTypeface(LvgBaseApplication.getTypeface(mCtx, mCtx.getString(R.string.helveticaneue_roman)));

        if (contact != null) {
            // The label is fixed here, whereas the claim variant derives it from the contact type.
            estimatorTv.setText("Customer: ");
            estimatorName.setText(contact.getFirstName() + " " + contact.getLastName());
        }

        TextView callTv = (TextView) findViewById(R.id.call_tv);
        callTv.setTypeface(LvgBaseApplication.getTypeface(mCtx, mCtx.getString(R.string.roboto_light)));

        TextView msgTv = (TextView) findViewById(R.id.message_tv);
        msgTv.setTypeface(LvgBaseApplication.getTypeface(mCtx, mCtx.getString(R.string.roboto_light)));

        TextView emailTv = (TextView) findViewById(R.id.email_tv);
        emailTv.setTypeface(LvgBaseApplication.getTypeface(mCtx, mCtx.getString(R.string.roboto_light)));

        findViewById(R.id.call_box).setOnClickListener(view -> {
            // The phone check runs only when fm and mCtx are both set. Otherwise the dial intent
            // is built straight from contact.
            if (fm != null && mCtx != null) {
                // Unlike the message and email boxes, this check lets an empty phone string
                // through to the dialer.
                if (contact == null || contact.getPhone() == null) {
                    Toast.makeText(mCtx, mCtx.getString(
                            R.string.contact_information_is_not_available), Toast.LENGTH_LONG).show();
                    return;
                }
            }

            // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", contact.getPhone(), null));
            // Started from the constructor's context, whereas the other boxes use getContext().
            mCtx.startActivity(intent);
        });

        findViewById(R.id.message_box).setOnClickListener(view -> {
            // A null contact falls through to the not-available toast.
            if (contact != null && !TextUtils.isEmpty(contact.getPhone())) {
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
            // Same as above: a null contact shows the toast.
            if (contact != null && !TextUtils.isEmpty(contact.getEmail())) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", contact.getEmail(), null));
                getContext().startActivity(Intent.createChooser(intent, ""));
            } else {
                Toast.makeText(mCtx, mCtx.getString(
                        R.string.contact_information_is_not_available), Toast.LENGTH_LONG).show();
            }
        });
    }
}
