/*
 * Shows the logged-in user's pending uploads, both UploadFiles and PhotoFiles rows, in a
 * RecyclerView. The user can open a preview, raise one file's priority or start a sync. The
 * adapter is built in onCreate only when a user is logged in. Every refresh goes through update,
 * which rebuilds the list from the database; it runs on create, on resume, and on each upload
 * info, upload complete and UI update event delivered on the main thread. Preview clicks are
 * routed by model class and file type to the slideshow, video, PDF or document viewers.
 */
package com.zalrotia.sdk2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.constants.ApplicationType;
import com.zalrotia.sdk.db.model.ClaimDetails;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.services.Events.EventSortFiles;
import com.zalrotia.sdk.services.Events.EventUploadComplete;
import com.zalrotia.sdk.services.Events.EventUploadInfo;
import com.zalrotia.sdk.services.LvgUploadJobService;
import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.LvgPdfViewActivity;
import com.zalrotia.sdk2.activities.LvgSlideshowActivity;
import com.zalrotia.sdk2.activities.StartVideoViewActivity;
import com.zalrotia.sdk2.activities.starters.StartClaimDetailActivity;
import com.zalrotia.sdk2.adapters.LvgUploadFileAdapter;
import com.zalrotia.sdk2.dialog.LoadDocumentDialog;
import com.zalrotia.sdk2.views.LvgDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import restmodule.models.profile.UserProfile;
import restmodule.models.ticket.TicketDetailed;
import restmodule.models.ticket.attachment.Attachment;
import restmodule.models.ticket.photos.Photo;
import restmodule.models.ticket.video.Video;

public class LvgUploadFilesFragment extends BaseFragment implements LvgUploadFileAdapter.OnUploadFileClickListener {

    /**
     * Passed as the caller tag to the upload job service and to the synced files alert.
     */
    public static final String TAG = LvgUploadFilesFragment.class.getName();

    private LvgUploadFileAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no logged-in user the adapter stays null; update and onViewCreated then skip it,
        // leaving the screen without a list.
        if (Users.getCurrentUserLogin() != null) {
            final UserProfile profile = Users.getCurrentUserLogin().getUserProfile();
            adapter = new LvgUploadFileAdapter(profile, this);
        }
        update();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sdk2_activity_upload_files, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.lvFiles);
        final TextView historyTv = (TextView) view.findViewById(R.id.history_tv);
        TypefaceUtils.setTypeface(R.string.helveticaneue_roman, historyTv);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // set up recyclerView divider
        LvgDividerItemDecoration itemDecoration = new LvgDividerItemDecoration(LvgApplication.getContext(), R.drawable.shape_upload_file_divider);
        recyclerView.addItemDecoration(itemDecoration);
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
        }
        // Asks the upload job service to start now through startImmediately, then tells the user
        // that syncing is under way.
        view.findViewById(R.id.new_claim_box).setOnClickListener(v -> {
            LvgUploadJobService.startImmediately(TAG);
            Toast.makeText(getContext(), getString(R.string.syncing), Toast.LENGTH_LONG).show();
        });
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
    public void onEventUpdateUI(EventUpdateUI event) {
        update();
    }

    /**
     * Replaces the adapter contents with a fresh query; it does nothing when no adapter exists.
     */
    public void update() {
        if (adapter != null) {
            adapter.replace(selectUploadFiles());
        }
    }

    @SuppressWarnings("unchecked")
    protected List<Model> selectUploadFiles() {
        final List<Model> models = new ArrayList<>();
        final Users user = Users.getCurrentUserLogin();
        if (user != null) {
            models.addAll(UploadFiles.getUploadingFilesByUser(user));
            models.addAll(PhotoFiles.getUploadingFilesByUser(user));
        }
        return models;
    }

    @Override
    public void onPreviewClicked(Model model) {
        // PhotoFiles open straight in the slideshow. UploadFiles first set their ticket as the
        // selected current ticket, then branch on getType: 0 opens the video viewer, 1 the photo
        // viewer, and 2 is an attachment. Any other type only sets the current ticket.
        if (model instanceof PhotoFiles) {
            Photo photo = Photo.createPhotoFromOnlineShapshot((PhotoFiles) model);
            LvgSlideshowActivity.starter((AppCompatActivity) getActivity(), photo);
        } else if (model instanceof UploadFiles) {
            final UploadFiles uploadFiles = (UploadFiles) model;
            Claims.setSelectCurrentTicketId(uploadFiles.getClaims().getTicketId());
            switch (uploadFiles.getType()) {
                // video
                case 0:
                    openVideo(uploadFiles);
                    break;
                // photo
                case 1:
                    openPhoto(uploadFiles);
                    break;
                // attachment
                case 2:
                    // Attachments of type image or video reuse the photo and video viewers; any
                    // other kind is turned into an Attachment model.
                    if (uploadFiles.getAttachmentType().equals("image")) {
                        openPhoto(uploadFiles);
                    } else if (uploadFiles.getAttachmentType().equals("video")) {
                        openVideo(uploadFiles);
                    } else {
                        Attachment attachment = Attachment.createAttachmentFromUploadFile(uploadFiles);
                        // Without a mime type the attachment cannot be matched to a viewer, so the
                        // claim detail screen for its ticket opens instead.
                        if (attachment.getMimeType() == null) {
                            StartClaimDetailActivity.starter((AppCompatActivity) getActivity(), uploadFiles.getClaims().getTicketId());
                            return;
                        }
                        // PDFs open in the PDF viewer activity; every other mime type goes through
                        // LoadDocumentDialog.
                        if (attachment.isPdfAttachment()) {
                            LvgPdfViewActivity.starter((AppCompatActivity) getActivity(), uploadFiles.getClaims(), attachment);
                        } else {
                            new LoadDocumentDialog(getActivity(), uploadFiles.getClaims(), attachment).show();
                        }
                    }
                    break;
            }
        }
    }

    private void openVideo(UploadFiles uploadFiles) {
        // The video viewer takes a list, so the single video is wrapped in a one-element list and
        // passed with the ticket loaded from local claim details.
        final Video video = Video.createVideoFromUploadFile(uploadFiles);
        List<Video> list = new ArrayList<>();
        list.add(video);
        final TicketDetailed ticket = ClaimDetails.fromLocal(uploadFiles.getClaimId());
        StartVideoViewActivity.starter((AppCompatActivity) getActivity(), ticket, list);
    }

    private void openPhoto(UploadFiles uploadFiles) {
        final Photo photo = Photo.createPhotoFromUploadFile(uploadFiles);
        LvgSlideshowActivity.starter((AppCompatActivity) getActivity(), photo);
    }

    @Override
    public void onPrioritySyncClicked(UploadFiles uploadFiles) {
        // Sets the priority to 1000 and the sync timestamp to now, and saves the row before
        // posting the sort event and starting the upload job service immediately.
        uploadFiles.setUploadPriority(1000);
        uploadFiles.setSyncTimestamp(System.currentTimeMillis());
        uploadFiles.save();
        EventSortFiles.postStartProcessFile();
        LvgUploadJobService.startImmediately(TAG);
        Toast.makeText(getContext(), getString(R.string.syncing), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the application type is not 5 and UploadFiles reports files for different accounts,
        // the synced files alert is shown with update as its callback; the list is refreshed
        // either way.
        if (ApplicationType.getApplicationType() != 5
                && UploadFiles.isHasUploadFilesForDifferentAccounts()) {
            LvgDialogs.showSyncedFilesAlert((AppCompatActivity) getActivity(), TAG, this::update);
        }
        update();
    }
}
