/*
 * Lists the users a ticket has been shared with and lets a row remove a share. Once the view
 * exists it asks the network layer for the shares of the claim id. Sticky net event replies are
 * matched by request id: 34 fills the list and 35 drops the removed entry from the adapter. The
 * adapter calls deleteShareFromList, which remembers the share so the reply handler knows which
 * row to remove.
 */
package com.zalrotia.sdk2.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.LvgShareActivity;
import com.zalrotia.sdk2.adapters.ShareClaimAdapter;
import com.zalrotia.sdk2.net.NetEvent;

import java.util.ArrayList;
import java.util.List;

import restmodule.models.NetMetaData;
import restmodule.models.ticket.shares.ShareResponse;

public class LvgSharesFragment extends BaseFragment {

    /**
     * Backing list handed to the adapter; it is cleared whenever the view is rebuilt, so a reload
     * does not append to old entries.
     */
    private List<ShareResponse> usersShared = new ArrayList<>();
    private ShareClaimAdapter shareClaimAdapter;
    private ListView sharedLv;
    /**
     * Holds the share whose delete request is pending; the handler for reply 35 passes it to the
     * adapter.
     */
    private ShareResponse shareForDelete;
    private int claimId;


    public static LvgSharesFragment newInstance(int claimId) {
        final LvgSharesFragment fragment = new LvgSharesFragment();
        fragment.setClaimId(claimId);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // An id supplied by a LvgShareActivity host overrides the one set through newInstance.
        if (getActivity() != null && getActivity() instanceof LvgShareActivity) {
            claimId = ((LvgShareActivity) getActivity()).getTicketId();
        }
        getShares(claimId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_share_claim, container, false);
        sharedLv = (ListView) view.findViewById(R.id.shared_lv);
        usersShared.clear();
        shareClaimAdapter = new ShareClaimAdapter(getContext(), usersShared, this);
        sharedLv.setAdapter(shareClaimAdapter);
        return view;
    }

    @Override
    protected void onNewStickyNetEvent(NetEvent event) {
        int requestId = event.getMetaData().getRequestId();
        switch (requestId) {
            // ticket shares loaded
            case 34: {
                // The payload is cast unchecked, appended to the list, and a new adapter is
                // installed over the list before the spinner is dismissed.
                List<ShareResponse> shareResponses = (List<ShareResponse>) event.getPayload();
                usersShared.addAll(shareResponses);
                shareClaimAdapter = new ShareClaimAdapter(getActivity(), usersShared, this);
                sharedLv.setAdapter(shareClaimAdapter);
                dismissSpinnerDialog();
            }
            break;
            // ticket share deleted
            case 35: {
                dismissSpinnerDialog();
                shareClaimAdapter.deleteTicketShare(shareForDelete);
                Toast.makeText(getContext(), getString(R.string.deleted), Toast.LENGTH_SHORT).show();
            }
            break;
        }
    }

    public void getShares(int claimId) {
        // Without a connection no request is sent and no spinner is shown, so the list stays
        // empty.
        if (CommonUtils.isHasInternetConnection()) {
            showSpinnerDialog();
            getNet().getTicketShares(new NetMetaData(34, hashCode), claimId);
        }
    }

    public void deleteShareFromList(ShareResponse shareResponse) {
        shareForDelete = shareResponse;
        showSpinnerDialog();
        getNet().deleteTicketShare(new NetMetaData(35, hashCode), shareResponse.getId());
    }


    public int getClaimId() {
        return claimId;
    }

    public void setClaimId(int claimId) {
        this.claimId = claimId;
    }

    @Override
    public void onStop() {
        super.onStop();
        // If any view in the activity still has focus, the soft keyboard is hidden from its
        // window, so the keyboard does not stay open after the screen stops.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onBackAction() {
    }
}
