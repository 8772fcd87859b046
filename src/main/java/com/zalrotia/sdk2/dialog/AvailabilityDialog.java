/*
 * Title-less dialog with three option boxes that all just dismiss it, so nothing is returned to
 * the caller. The copy and copy-all boxes first show a long toast; the edit box closes silently.
 */
package com.zalrotia.sdk2.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.zalrotia.sdk2.R;

public class AvailabilityDialog extends Dialog {
    /**
     * Kept only for building the toasts; the same context is also handed to the Dialog
     * constructor.
     */
    private Context mCtx;

    public AvailabilityDialog(Context context) {
        super(context);
        mCtx = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, since window features can only be requested before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.availability_dialog);

        findViewById(R.id.copy_box).setOnClickListener(view -> {
            Toast.makeText(mCtx, "Now Click the Day You Want to Paste",
                    Toast.LENGTH_LONG).show();

            dismiss();
        });

        findViewById(R.id.copy_all_box).setOnClickListener(view -> {
            Toast.makeText(mCtx, "Schedule Copied for All Week", Toast.LENGTH_LONG).show();
            dismiss();
        });

        findViewById(R.id.edit_box).setOnClickListener(view -> {
            dismiss();
        });
    }
}
