/*
 * Shows the notes of the current claim in a pull-to-refresh list and lets the user post a new
 * note, which appears at once and is queued for upload. onCreate loads the claim and its stored
 * details, finishing if either is missing. It then fills the list from the local details, a
 * network refresh, or notes kept from an earlier instance. Paged results arrive as sticky network
 * events keyed by request id. The ticket, page counter and note list are static, so they outlive
 * one instance until it finishes for good. Subclasses supply the adapter.
 */
package com.zalrotia.sdk2.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.zalrotia.sdk.activities.events.EventRefreshClaimDetail;
import com.zalrotia.sdk.db.model.ClaimDetails;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.SyncTasks;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.services.Events.EventSyncClaimComplete;
import com.zalrotia.sdk.services.LvgUploadJobService;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.PermissionUtil;
import com.zalrotia.sdk.utils.TextFormatterUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.adapters.LvgBaseNotesAdapter;
import com.zalrotia.sdk2.common.Injection;
import com.zalrotia.sdk2.net.NetEvent;
import com.zalrotia.sdk2.utils.KeyboardUtils;
import com.zalrotia.sdk2.views.pulltorefresh.LvgRefreshList;
import com.zalrotia.sdk2.views.pulltorefresh.listeners.OnRefreshListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import restmodule.models.NetMetaData;
import restmodule.models.Pagination;
import restmodule.models.profile.UserProfile;
import restmodule.models.ticket.Author;
import restmodule.models.ticket.TicketDetailed;
import restmodule.models.ticket.notes.Note;

public abstract class LvgBaseNotesViewActivity extends LvgToolbarActivity implements OnRefreshListener {

    /**
     * Static, so other code can read it. It is reloaded from local storage in onCreate and after a
     * sync of the current claim, and cleared when the screen finishes.
     */
    public static TicketDetailed ticketDetailed;
    private LvgRefreshList notesRefreshList;
    private LvgBaseNotesAdapter adapter;
    private static final String TAG = LvgBaseNotesViewActivity.class.getSimpleName();
    /**
     * Page size sent with every notes request.
     */
    private static final int LIMIT = 25;
    /**
     * Last page requested. onRefresh resets it to 1 and onLoadMore steps it, so after a refresh
     * and two load-mores the request asks for page 3.
     */
    private static int page;
    /**
     * Holds the adapter items across a re-creation that is not a finish, so onCreate can refill
     * the list without a network call.
     */
    private static List<Note> notes;
    /**
     * When true, onCreate focuses the message field and shows the keyboard; onDestroy resets it to
     * false.
     */
    public static boolean isNeedToShowKeyboard;

    @Override
    protected int obtainResLayoutId() {
        return R.layout.lvg_notes_view_activity;
    }

    protected abstract LvgBaseNotesAdapter provideAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableBackArrow();
        // If the current ticket id, its claim or its stored details is missing, the screen ends
        // before the layout is wired.
        final Long currentTicketId = CommonSingleton.getInstance().getCurrentTicketId();
        if (currentTicketId == null) {
            finish();
            return;
        }
        final Claims claims = Claims.findClaimById(currentTicketId);
        if (claims == null) {
            finish();
            return;
        }
        ticketDetailed = ClaimDetails.fromLocal(claims.getTicketId());
        if (ticketDetailed == null) {
            finish();
            return;
        }
        final String titleOfClaim = TextFormatterUtils.makeSpecialNameForClaim(claims);
        setTitle(titleOfClaim);
        adapter = provideAdapter();
        notesRefreshList = (LvgRefreshList) findViewById(R.id.notes_list);
        notesRefreshList.setAdapter(adapter);
        final EditText text = findViewById(R.id.etMessage);
        // A send trims the text, and blank input only shows a toast. Otherwise the note is queued
        // as a sync task and shown first in the list. It is also stored in the local claim
        // details, and the upload job starts straight away.
        findViewById(R.id.ivSend).setOnClickListener(v -> {
            String content = text.getText().toString().trim();
            if (!TextUtils.isEmpty(content)) {
                text.setText("");
                final Note note = createNote(content, claims);
                SyncTasks.addTask(claims, note);
                adapter.addAsFirst(note);
                updateClaimDetailsWithNewNote(ticketDetailed, note);
                LvgUploadJobService.startImmediately(TAG);
            } else {
                Toast.makeText(this, getString(R.string.add_your_comment), Toast.LENGTH_LONG).show();
            }
        });
        if (isNeedToShowKeyboard) {
            text.requestFocus();
            KeyboardUtils.showKeyboardWithDelay(this);
        }
        // A null static list means a fresh start: a local claim shows its stored notes, while a
        // remote one refreshes from the server. Otherwise the saved notes are added back.
        if (notes == null) {
            notesRefreshList.setRefreshListener(this);
            if (claims.isLocal())
                adapter.replace(ticketDetailed.getNotes());
            else
                notesRefreshList.refresh(true);
        } else {
            notesRefreshList.setRefreshListener(this);
            adapter.add(notes);
        }

    }

    /**
     * New notes go at index 0, so the stored list keeps the newest-first order the adapter shows;
     * the details are then written back to local storage.
     */
    private void updateClaimDetailsWithNewNote(TicketDetailed claimDetails, Note note) {
        if (claimDetails == null)
            return;
        List<Note> localNotes = claimDetails.getNotes();
        if (localNotes != null) {
            localNotes.add(0, note);
        } else {
            // When the claim has no note list yet, a new list is attached to the claim details.
            List<Note> newNotes = new ArrayList<>();
            newNotes.add(note);
            claimDetails.setNotes(newNotes);
        }
        ClaimDetails.toLocal(claimDetails);
    }

    /**
     * Builds an unsent note from the logged-in user. When a profile exists, its names overwrite
     * the user's names. With no logged-in user, the author stays empty.
     */
    private Note createNote(String comment, Claims claims) {
        final Note note = new Note();
        Users users = Users.getCurrentUserLogin();
        Author author = new Author();
        if (users != null) {
            UserProfile userProfile = users.getUserProfile();
            author.setId(users.getUserId());
            author.setFirstName(users.getFirstName());
            author.setLastName(users.getLastName());
            author.setEmail(users.getEmail());
            if (userProfile != null) {
                author.setImageAvatar(userProfile.getImageAvatar());
                author.setInternalAvatarPath(userProfile.getInternalAvatarPath());
                author.setFirstName(userProfile.getFirstName());
                author.setLastName(userProfile.getLastName());
            }
        }
        note.setAuthor(author);
        // The id is the current time in milliseconds cast to int, which keeps only the low 32
        // bits, so it can be negative.
        note.setId((int) System.currentTimeMillis());
        note.setClaimId(claims.getTicketId());
        note.setContent(comment);
        note.setCreatedAt(new Date());
        note.setUpdatedAt(new Date());
        return note;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Checked on every resume, so a permission revoked while away brings up the permission
        // request screen.
        if (!PermissionUtil.checkPermissions(this, Injection.injectPermissions()))
            PermissionRequestActivity.starter(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventSyncClaimComplete(EventSyncClaimComplete eventSyncClaimComplete) {
        // Syncs for any claim other than the one on screen are ignored. For the current claim, the
        // details and title are reloaded from local storage.
        final Claims claims = Claims.getClaimById((int) eventSyncClaimComplete.remoteClaimId);
        final Long currentTicketId = CommonSingleton.getInstance().getCurrentTicketId();
        final Claims current = currentTicketId == null ? null : Claims.findClaimById(currentTicketId);
        if (current == null || !Objects.equals(current.getTicketId(), claims.getTicketId()))
            return;
        ticketDetailed = ClaimDetails.fromLocal(claims.getTicketId());
        final String titleOfClaim = TextFormatterUtils.makeSpecialNameForClaim(claims);
        setTitle(titleOfClaim);
    }

    @Override
    protected void onNewStickyNetEvent(NetEvent event) {
        // The ids match the metadata sent with each call. 23 comes from onRefresh and replaces the
        // list; 24 comes from onLoadMore and appends. Both tell the list whether the last page was
        // reached, and 15 puts a single returned note at the top.
        switch (event.getMetaData().getRequestId()) {
            case 15:
                dismissSpinnerDialog();
                final Note note = (Note) event.getPayload();
                adapter.addAsFirst(note);
                break;
            case 23:
                dismissSpinnerDialog();
                Pagination pagination = (Pagination) event.getPayload();
                notesRefreshList.stopRefresh(pagination.isEnd());
                adapter.replace(pagination.getData());
                break;
            case 24:
                pagination = (Pagination) event.getPayload();
                notesRefreshList.stopLoadMore(pagination.isEnd());
                adapter.add(pagination.getData());
                break;
        }
    }

    @Override
    public void onBackPressed() {
        KeyboardUtils.hideKeyboard(this);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // A finishing screen posts a detail refresh and resets the shared state. A screen being
        // re-created keeps the adapter items in the static list for the next onCreate.
        isNeedToShowKeyboard = false;
        if (isFinishing()) {
            EventRefreshClaimDetail.post();
            ticketDetailed = null;
            notes = null;
            page = 1;
        } else {
            notes = adapter.getItems();
        }
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        // A refresh always restarts from page 1, tagging the request with this screen's hashCode
        // value.
        page = 1;
        getNet().getNotes(new NetMetaData(23, hashCode), ticketDetailed.getId(), page, LIMIT);

    }

    @Override
    public void onLoadMore() {
        // Local-only claims have nothing on the server to page through, so the counter stays
        // unchanged.
        if (ticketDetailed.isLocal)
            return;
        page++;
        getNet().getNotes(new NetMetaData(24, hashCode), ticketDetailed.getId(), page, LIMIT);
    }
}
