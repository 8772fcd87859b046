/*
 * Lists claims that have upload files and lets the user open one or push its files to the front of
 * the upload queue. Every refresh goes through update(), which first redraws the adapter from the
 * cached storedClaims and then runs an AsyncRequest. That request loads claims off the main thread
 * and replaces both the cache and the adapter data. update() runs on view creation, on resume and
 * on each upload, sync or UI event received through the EventBus registration inherited from
 * BaseFragment.
 */
package com.zalrotia.sdk2.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.constants.ApplicationType;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.services.Events.EventSortFiles;
import com.zalrotia.sdk.services.Events.EventSyncClaimComplete;
import com.zalrotia.sdk.services.Events.EventUploadComplete;
import com.zalrotia.sdk.services.Events.EventUploadInfo;
import com.zalrotia.sdk.services.LvgUploadJobService;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.starters.StartClaimDetailActivity;
import com.zalrotia.sdk2.adapters.LvgUploadTicketAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LvgClaimsUploadFragment extends BaseFragment implements LvgUploadTicketAdapter.OnClaimClickListener {
    private static final String TAG = "LvgClaimsUploadFragment";
    private LvgUploadTicketAdapter ticketAdapter;
    private List<Claims> storedClaims = new ArrayList<Claims>();
    private ListView listView;

    public LvgClaimsUploadFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate rather than with the view, so the adapter outlives view recreation
        // and keeps this fragment as its click listener.
        ticketAdapter = new LvgUploadTicketAdapter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lvg_claim_upload_frag, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) view.findViewById(R.id.claim_lists);
        listView.setAdapter(ticketAdapter);

        TextView tvHistory = (TextView) view.findViewById(R.id.history_tv);
        TypefaceUtils.setTypeface(R.string.helveticaneue_roman, tvHistory);
        View newClaimBox = view.findViewById(R.id.new_claim_box);
        // Tapping the new-claim box only starts the upload job right away and shows a syncing
        // toast.
        newClaimBox.setOnClickListener((v) -> {
            LvgUploadJobService.startImmediately(TAG);
            Toast.makeText(getContext(), getString(R.string.syncing), Toast.LENGTH_LONG).show();
        });

        update();
    }

    @Override
    public void onPreviewClicked(Claims updatedTicketId) {
        // Any updatedAt earlier than the current time delays opening by 3000 ms on the main
        // thread; only a timestamp in the future opens at once. For example, updatedAt = 0 always
        // waits three seconds.
        if (updatedTicketId.getUpdatedAt() < System.currentTimeMillis()) {
            //Handle data update not complete.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = () -> {
                openClaim(updatedTicketId);
            };
            mainHandler.postDelayed(myRunnable, 3000);
        } else {
            openClaim(updatedTicketId);
        }
    }

    private void openClaim(Claims updatedTicketId) {
        // Asks for a newer remote id for the claim's ticket id; -1 means none is known, and the
        // ticket id itself is used.
        int remoteTicketId = CommonSingleton.getInstance().getNewRemoteIdFromRecentlyUpdatedClaim(updatedTicketId.getTicketId());
        if (remoteTicketId == -1) {
            //Handle user un-mapping to remote as well.
            remoteTicketId = updatedTicketId.getTicketId();
        }
        Claims.setSelectCurrentTicketId(updatedTicketId.getId());
        // Exactly one of the two ids passed on is non-null: a local claim sends the id as the
        // local id, any other claim as the remote id.
        Integer remoteTicketIdTemp = updatedTicketId.isLocal() ? null : remoteTicketId;
        Integer localTicketIdTemp = updatedTicketId.isLocal() ? remoteTicketId : null;
        StartClaimDetailActivity.starter(getActivity(), remoteTicketIdTemp, localTicketIdTemp);
    }

    @Override
    public void onPrioritySyncClicked(Claims claim) {
        // Each file of the claim gets priority 1000 and a fresh sync timestamp and is saved before
        // sorting and the upload job are triggered, so both see the new values.
        List<UploadFiles> uploadFiles = claim.getUploadFiles();
        for (UploadFiles uploadFile : uploadFiles) {
            uploadFile.setUploadPriority(1000);
            uploadFile.setSyncTimestamp(System.currentTimeMillis());
            uploadFile.save();
        }
        EventSortFiles.postStartProcessFile();
        LvgUploadJobService.startImmediately(TAG);
        Toast.makeText(getContext(), getString(R.string.syncing), Toast.LENGTH_SHORT).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUploadInfo(EventUploadInfo event) {
        update();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUploadComplete(EventUploadComplete event) {
        update();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventSyncClaimComplete(EventSyncClaimComplete event) {
        //Handle models should be always refresh.
        storedClaims.clear();
        // The cache was cleared just above, so update() first draws an empty list instead of stale
        // claims until the background load finishes.
        update();
    }

    @Override
    public void onResume() {
        //If previous event cancel too fast. We also refresh when return to fragment
        super.onResume();
        update();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUpdateUI(EventUpdateUI event) {
        update();
    }

    public void update() {
        // Shows the cached list at once; the task replaces it when the database query returns.
        ticketAdapter.notifyUpdates(storedClaims);
        new AsyncRequest(this).execute();
    }

    /**
     * Static and holding the fragment weakly, so a pending query does not keep the fragment
     * reachable; results are dropped once it has been collected.
     */
    private static class AsyncRequest extends AsyncTask<Void, Void, List<Claims>> {
        private WeakReference<LvgClaimsUploadFragment> weakReference;

        public AsyncRequest(LvgClaimsUploadFragment fragment) {
            weakReference = new WeakReference<>(fragment);
        }

        @Override
        protected List<Claims> doInBackground(Void... params) {
            // Application type 5 loads claims for all users; otherwise only the logged-in user's
            // claims load, and the result is null when nobody is logged in.
            boolean isRoveServiceOrStandAlone = ApplicationType.getApplicationType() == 5;
            if (isRoveServiceOrStandAlone) {
                return Claims.getAllClaimsWithUploadFiles();
            }

            Users user = Users.getCurrentUserLogin();
            if (user == null) {
                return null;
            } else {
                return Claims.getAllClaimsWithUploadFilesByUser(user);
            }
        }

        @Override
        protected void onPostExecute(List<Claims> ticketIds) {
            super.onPostExecute(ticketIds);

            // The fragment may have been garbage collected while the query ran.
            if (weakReference.get() == null) {
                return;
            }

            // A null result (no logged-in user) becomes an empty list, so both the cache and the
            // adapter always get a non-null list.
            if (ticketIds != null) {
                weakReference.get().storedClaims = ticketIds;
                weakReference.get().ticketAdapter.notifyUpdates(ticketIds);
            } else {
                weakReference.get().storedClaims = new ArrayList<>();
                weakReference.get().ticketAdapter.notifyUpdates(new ArrayList<Claims>());
            }
        }
    }
}
