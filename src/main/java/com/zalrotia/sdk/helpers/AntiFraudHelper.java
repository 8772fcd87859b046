/*
 * Click listener that holds back an action until a claim's anti-fraud notice has been accepted. On
 * each click it reads the claim's stored anti-fraud message. If that message exists, the feature
 * is enabled in the configuration and the claim has not yet accepted it, a dialog appears, and the
 * callback runs only after OK, which also records the acceptance. Otherwise the callback runs
 * directly, but at most once per CLICK_DELAY.
 */
package com.zalrotia.sdk.helpers;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.db.model.ClaimDetails;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.singletons.CommonSingleton;

import java.util.concurrent.TimeUnit;

import restmodule.models.ticket.TicketDetailed;

public class AntiFraudHelper implements View.OnClickListener {

    private AppCompatActivity activity;
    private ICallback callback;
    private int claimId;
    private static final long CLICK_DELAY = TimeUnit.SECONDS.toMillis(1);
    /**
     * Starting at 0 lets the first click through at once.
     */
    private long lastClickTimestamp = 0;


    public AntiFraudHelper(AppCompatActivity activity, int claimId, ICallback callback) {
        this.activity = activity;
        this.claimId = claimId;
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        if (!isNeedAccept(activity, claimId, callback)) {
            if (callback != null) {
                if (isNormalClick()) {
                    callback.ok();
                }
            }
        }
    }

    private boolean isNormalClick() {
        long now = System.currentTimeMillis();

        // With CLICK_DELAY at 1000 ms and a last click at 5000, a click at 5800 is ignored; a
        // click at 6000 passes and becomes the new timestamp.
        boolean normalClick = lastClickTimestamp + CLICK_DELAY <= now;

        if (normalClick) {
            lastClickTimestamp = now;
        }
        return normalClick;
    }

    private String getMessage(int claimID) {
        TicketDetailed detailed = ClaimDetails.fromLocal(claimID);
        if (detailed == null || detailed.getAntiFraudMessage() == null) {
            return null;
        }
        return detailed.getAntiFraudMessage();
    }

    private boolean isAntiFraudEnabled(int claimId, String message) {
        // A claim with no message never shows the dialog, whatever the configuration says.
        return message != null && CommonSingleton.getInstance().getLvgConf().isAntiFraudEnabled() && ! Claims.isAntiFraudMessageAccepted(claimId);
    }

    private boolean isNeedAccept(AppCompatActivity activity, final int claimId, final ICallback callback) {
        String message = getMessage(claimId);
        if (isAntiFraudEnabled(claimId, message)) {
            LvgDialogs.showAntiFraudMessage(activity, message, new LvgDialogs.OnOk() {
                @Override
                public void ok() {
                    Claims.setAntiFraudMessageAccepted(claimId, true);
                    if (callback != null) {
                        callback.ok();
                    }
                }
            });
            // True tells onClick that the dialog now owns the callback, so the callback is not
            // also run directly.
            return true;
        } else {
            return false;
        }
    }

    public interface ICallback {
        void ok();
    }
}
