/*
 * Yes/no confirmation dialog built on BaseDialog. It supplies its own tag so that subscribers can
 * tell its posted Event apart, and it uses the atr_message string as its title.
 */
package com.zalrotia.sdk2.dialog;

import android.content.Context;
import android.os.Bundle;

import com.zalrotia.sdk2.R;

public class ATRDialog extends BaseDialog {
    public static final String TAG = "ATRDialog";

    public ATRDialog(Context context) {
        super(context);
    }

    @Override
    protected String obtainDialogTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This has to run after super.onCreate, because tvTitle is only looked up there.
        setDialogTitle(R.string.atr_message);
    }
}
