/*
 * Yes/no confirmation dialog built on BaseDialog that asks whether the job is complete. It posts
 * its Event under the JobCompleteDialog tag.
 */
package com.zalrotia.sdk2.dialog;

import android.content.Context;
import android.os.Bundle;

import com.zalrotia.sdk2.R;

public class JobCompleteDialog extends BaseDialog {
    public static final String TAG = "JobCompleteDialog";

    public JobCompleteDialog(Context context) {
        super(context);
    }

    @Override
    protected String obtainDialogTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDialogTitle(R.string.is_job_complete);
    }
}
