/*
 * Builds the offline PDF report for the claim held by ReportPresenter. Once the view exists it
 * tags the upload files and fills a PdfModel from the claim, server settings, report settings,
 * claim user and the presenter's adapters. If any selected photo is not local, it hands off to the
 * presenter's offline sync task. Otherwise it renders the PDF in an LvgAsyncTask and passes the
 * file path back to the presenter. The model is built before that choice is made, so it is ready
 * on either path.
 */
package com.zalrotia.sdk2.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.zalrotia.sdk.async.LvgAsyncTask;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.controllers.ui.ReportPresenter;
import com.zalrotia.sdk2.pdf.PdfModel;
import com.zalrotia.sdk2.pdf.PdfRender;

import java.io.File;

import restmodule.models.profile.UserProfile;
import restmodule.models.setting.LvgSettings;
import restmodule.models.ticket.photos.Photo;
import restmodule.net.Rest;

public class ReportOfflineScreen extends Fragment {

    private static final String TAG = ReportOfflineScreen.class.getSimpleName();
    /**
     * Filled in onViewCreated and read by the render lambda in drawPdf.
     */
    private PdfModel mModel;
    private final ReportPresenter presenter = ReportPresenter.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_offline_report, container, false);

        Log.d(TAG, "onCreateView()");

        return layout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter.addTagsToUploadFiles();
        mModel = fillPdfModel();
        if (hasRemoteData()) {
            makeSyncTask();
        } else {
            drawPdf();
        }
    }

    /**
     * Only entries flagged true count, and the method returns true at the first selected, non-null
     * photo that is not local; for example, one remote photo among three local ones is enough.
     */
    private boolean hasRemoteData() {
        for (Pair<Photo, Boolean> pair : presenter.selectedPhotos) {
            if (pair.second == null || !pair.second) continue;
            if (pair.first != null && !pair.first.isLocal()) {
                return true;
            }
        }
        return false;
    }

    private void makeSyncTask() {
        presenter.makeOfflineSyncTask();
    }

    private PdfModel fillPdfModel() {

        final Claims claim = Claims.getClaimById(presenter.getClaimId());
        final LvgSettings settings = CommonSingleton.getInstance().getServerSetting();
        // A missing claim is replaced by an empty Claims, so the getters below never run on null.
        final Claims localClaim = claim != null ? claim : new Claims();
        PdfModel.Builder builder = new PdfModel.Builder();
        builder.setReportTitle(localClaim.getFirstName() + " " + localClaim.getLastName());
        builder.setAddress(localClaim.getFullAddress());
        String policy = localClaim.getAccountUid();
        // An empty account uid is written as a single space.
        builder.setPolicy(TextUtils.isEmpty(policy) ? " " : policy);
        String reference = localClaim.getReferenceUID();
        // Without a reference uid, the reference becomes "Offline" for a local claim or the ticket
        // id otherwise, labelled with the ticket label plus " #"; when the reference uid is
        // present, the reference uid label is used.
        if (TextUtils.isEmpty(reference)) {
            reference = localClaim.isLocal() ? "Offline" : String.valueOf(localClaim.getTicketId());
            builder.setReferenceLabel(settings.getTicketLabel() + " #");
        } else {
            builder.setReferenceLabel(settings.getReferenceUIDLabel());
        }
        builder.setReference(reference);
        builder.setReportType(presenter.selectedTypeName);
        builder.setPreparedTime(System.currentTimeMillis());
        if (localClaim.getUser() != null) {
            String firstName = localClaim.getUser().getFirstName();
            String lastName = localClaim.getUser().getLastName();
            // When the user has neither a first nor a last name, both are taken from the user
            // profile if one exists.
            if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
                final UserProfile profile = localClaim.getUser().getUserProfile();
                if (profile != null) {
                    firstName = profile.getFirstName();
                    lastName = profile.getLastName();
                }
            }
            builder.setUserName(firstName + " " + lastName);
            builder.setUserEmail(localClaim.getUser().getEmail());
            if (localClaim.getUser().getUserProfile() != null) {
                builder.setUserPhone(localClaim.getUser().getUserProfile().getPhone());
            }
        }
        builder.setCustomTicketLabel(CommonSingleton.getInstance().getServerSetting().getTicketLabel());
        if (!localClaim.isLocal()) {
            // The link is the REST endpoint plus tickets/ and the ticket id, with a slash added
            // only when the endpoint lacks one; for example, an endpoint ending in /api with
            // ticket 42 gives /api/tickets/42. Local claims get no link.
            String link = Rest.getEndPoint();
            if (TextUtils.isEmpty(link)) {
                link = "";
            }
            link = link + (link.endsWith("/") ? "tickets/" : "/tickets/") + localClaim.getTicketId();
            builder.setTicketLink(link);
        }

        // The tenant name comes from server settings and the tenant phone is set to empty.
        if (presenter.getReportSettings().isTenantDetailsEnabled()) {
            builder.setTenantName(CommonSingleton.getInstance().getServerSetting().getTenantName());
            builder.setTenantPhone("");
        }

        String tenantLogoPath = presenter.reportSettings.getReportLogoUrl();
        // Logo width and height are set only when a logo url is present.
        if (!TextUtils.isEmpty(tenantLogoPath)) {
            builder.setTenantLogoPath(tenantLogoPath);
            builder.setTenantLogoWidth(presenter.reportSettings.getLogoWidth());
            builder.setTenantLogoHeight(presenter.reportSettings.getLogoHeight());
        }
        builder.setPoweredText("Generated by Zalrotia");

        // Photos and questionnaire data are added only when the matching presenter adapters exist.
        if (presenter.titleAdapter != null) {
            builder.setPhotos(presenter.titleAdapter.getItems());
        }

        builder.setReportPhotoData(presenter.reportPhotoData);

        if (presenter.answersAdapter != null) {
            builder.setQuestionnaireUnits(presenter.answersAdapter.getOnlyVisibleUnits());
            builder.setAnswersPreparedForServer(presenter.answersAdapter.prepareAnswersForServer());
        }

        builder.setAccountUidLabel(settings.getAccountUIDLabel());

        return builder.build();
    }

    /**
     * The first lambda renders mModel into a file and the second passes that file's path to the
     * presenter, so mModel must be filled before this runs.
     */
    public void drawPdf() {
        Log.d(TAG, "drawPdf");
        final LvgAsyncTask<File> drawTask =
                new LvgAsyncTask<>(() -> {
                    PdfRender pdfRender = new PdfRender(mModel);
                    return pdfRender.drawPdfWithDecor();
                },
                        (file) -> presenter.offlinePdfIsCreated(file.getPath()));

        drawTask.execute();
    }
}
