/*
 * Claim detail screen that moves a claim through its workflow. unlock reads the claim's status
 * and, for three specific statuses, sends the matching network request: accept assignment, accept
 * arrival, or inspection complete. updateRestrictions shows the edit menu item when the claim or
 * its restrictions are absent. claimDetailed, hashCode, actionMenuEdit and getNet come from the
 * base class.
 */
package com.zalrotia.sdk2.activities;

import com.google.android.gms.maps.OnMapReadyCallback;
import com.zalrotia.sdk2.utils.ClaimStatus;

import restmodule.models.NetMetaData;

public class LvgClaimDetailActivity extends LvgBaseClaimDetailActivity implements OnMapReadyCallback {

    // - - - - - - - - - - - - - - - -  - - - - - - - - - - - - - - - -  - - - - - - - - - -  - - - - - - - - - -
    // region Lifecycle
    // - - - - - - - - - - - - - - - -  - - - - - - - - - - - - - - - -  - - - - - - - - - -  - - - - - - - - - -

    @Override
    protected void initListeners() {
        super.initListeners();
    }

    // endregion

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    // region Setup
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    @Override
    public void unlock() {
        // Nothing happens until the claim detail has loaded.
        if (claimDetailed == null) {
            return;
        }
        ClaimStatus claimStatus = ClaimStatus.getStatusByClaimDetail(claimDetailed);


        // Each request carries a different first NetMetaData argument together with this screen's
        // hashCode. At most one of these mutually exclusive statuses matches, and any other status
        // sends nothing.
        if (claimStatus == ClaimStatus.WAIT_ASSIGNMENT) {
            getNet().acceptAssignment(new NetMetaData(8, hashCode), claimDetailed.getId());
        }
        if (claimStatus == ClaimStatus.CONFIRM_ARRIVAL) {
            getNet().acceptArrival(new NetMetaData(9, hashCode), claimDetailed.getId());
        }

        if (claimStatus == ClaimStatus.INSPECTION_COMPLETE) {
            getNet().inspectionComplete(new NetMetaData(10, hashCode), claimDetailed.getId());
        }
    }

    // endregion

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    // region Updaters
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    @Override
    protected void updateRestrictions() {
        // The edit item is made visible only in the else branch, that is, when the claim is
        // missing or has no restrictions.
        if (claimDetailed != null && claimDetailed.getRestrictions() != null) {
            claimDetailed.getRestrictions();
        } else {
            actionMenuEdit.setVisible(true);
        }
    }

    // endregion
}
