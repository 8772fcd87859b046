/*
 * Opens the change-password screen, passing email, password and requirements text as string extras
 * under fixed keys, which the receiving activity must read with the same names.
 */
package com.zalrotia.sdk.activities.dummy;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.activities.LvgBaseChangePasswordActivity;

public class StartChangePassword {
    public static void start(AppCompatActivity activity, String email, String password, String requirements){
        Intent intent = new Intent(activity, getChangePasswordActivityClass());
        intent.putExtra("INTENT_EMAIL", email);
        intent.putExtra("INTENT_PASSWORD", password);
        intent.putExtra("INTENT_REQUIREMENTS", requirements);
        activity.startActivity(intent);
    }

    /**
     * Always returns LvgBaseChangePasswordActivity, and start uses it as the intent target.
     */
    public static Class getChangePasswordActivityClass(){
        return LvgBaseChangePasswordActivity.class;
    }
}
