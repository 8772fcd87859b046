/*
 * Lists pending uploads and stored photos in one RecyclerView, picking a row type from each item's
 * class and filling the same layout in two ways. Upload rows show sync time, owning claim or user
 * name, size, upload percent or an error label, and sync icons that depend on progress and
 * priority. Photo rows show creation time, claim, size and preview, with sync icons hidden. Claims
 * not attached to an item are looked up by id, and the user profile fills the name when no claim
 * is found; preview and priority-sync taps go to the listener given at construction.
 */
package com.zalrotia.sdk2.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.ImageUtils;
import com.zalrotia.sdk.utils.TextFormatterUtils;
import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.utils.DateUtils;
import com.zalrotia.sdk.utils.FileUtils;

import restmodule.models.profile.UserProfile;

public class LvgUploadFileAdapter extends LvgBaseAdapter<Model, LvgUploadFileAdapter.ViewHolder> {

    private static final int UPLOAD_FILES_TYPE = 1;
    /**
     * PHOTO_FILES_ITEM is one more than UPLOAD_FILES_TYPE, so the two view types always differ.
     */
    private static final int PHOTO_FILES_ITEM = UPLOAD_FILES_TYPE + 1;
    /**
     * The percent string for a finished upload, compared with the result of percentUploadProgress.
     */
    private static final String UPLOADED_FILE = "100";

    private final OnUploadFileClickListener clickListener;
    private final UserProfile userProfile;

    public LvgUploadFileAdapter(UserProfile userProfile, final OnUploadFileClickListener clickListener) {
        super();
        this.userProfile = userProfile;
        this.clickListener = clickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is not used: both kinds of row inflate the same layout and differ only in how
        // they are bound.
        return new ViewHolder(inflate(parent, R.layout.sdk2_item_upload_files));
    }

    @Override
    public int getItemViewType(int position) {
        // Any item that is not an UploadFiles is treated as a photo and later cast to PhotoFiles,
        // so the list should hold only these two types.
        if (getItem(position) instanceof UploadFiles) {
            return UPLOAD_FILES_TYPE;
        } else {
            return PHOTO_FILES_ITEM;
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int type = getItemViewType(position);
        switch (type) {
            case UPLOAD_FILES_TYPE:
                setupUploadFileContent(holder, position);
                break;
            case PHOTO_FILES_ITEM:
                setupPhotoFileContent(holder, position);
                break;
            default:
                throw new IllegalArgumentException("File has unknown type");
        }
    }


    private void setupUploadFileContent(ViewHolder holder, int position) {
        final UploadFiles uploadFile = (UploadFiles) getItem(position);

        holder.previewImage.setImageDrawable(null);


        // A zero sync timestamp is read as never synced; any other value is shown as time ago
        // inside the last-sync string.
        String lastSync = uploadFile.getSyncTimestamp() == 0 ? "Last Sync: never" : holder.tvDate.getContext().getString(R.string.last_sync, DateUtils.getTimeAgo(uploadFile.getSyncTimestamp()));
        holder.tvDate.setText(lastSync);
        // The camera icon is shown for type 0, and for type 2 only when the attachment type is
        // video.
        if (uploadFile.getType() == 0 || (2 == uploadFile.getType() && "video".equals(uploadFile.getAttachmentType()))) {
            holder.cameraIcon.setVisibility(View.VISIBLE);
        } else {
            holder.cameraIcon.setVisibility(View.GONE);
        }

        // A claim not attached to the upload is fetched by claim id; if none is found, the claim
        // text is left as the recycled row had it, and the name comes from the user profile when
        // both of its names are set.
        Claims claims = uploadFile.getClaims();
        if (claims == null) {
            claims = Claims.getClaimById(uploadFile.getClaimId());
        }
        if (claims != null) {
            holder.tvClaim.setText(TextFormatterUtils.ticketName(claims));
            holder.tvName.setText(claims.getFirstName() + " " + claims.getLastName());
        } else {
            if (userProfile != null && userProfile.getFirstName() != null && userProfile.getLastName() != null) {
                holder.tvName.setText(holder.tvName.getContext().getString(R.string.note_author_name, userProfile.getFirstName(), userProfile.getLastName()));
            }
        }
        // Size and percent are computed from the same file size; for a 200-byte file at offset 50
        // the progress text is 25 %.
        holder.tvSize.setText(String.format("%s MB", fileSizeMb(uploadFile.getFileSize())));
        holder.tvProgress.setText(String.format("%s %%", percentUploadProgress(uploadFile.getFileSize(), uploadFile.getOffset())));


        // A finished upload hides both sync icons; otherwise priority 1000 shows the progress
        // spinner and any other value shows the tappable sync icon.
        if (percentUploadProgress(uploadFile.getFileSize(), uploadFile.getOffset()).equals(UPLOADED_FILE)) {
            holder.syncIcon.setVisibility(View.GONE);
            holder.syncProgressIcon.setVisibility(View.GONE);
        } else {
            if (uploadFile.getUploadPriority() == 1000) {
                holder.syncProgressIcon.setVisibility(View.VISIBLE);
                holder.syncIcon.setVisibility(View.GONE);
            } else {
                holder.syncIcon.setVisibility(View.VISIBLE);
                holder.syncProgressIcon.setVisibility(View.GONE);
            }
            holder.syncIcon.setOnClickListener(v -> clickListener.onPrioritySyncClicked(uploadFile));
        }
        // These status checks run after the percent text is set, so status 150, 160, 170 or 140
        // replaces the percent with not-found, access-denied, Error or ticket-error text.
        if (uploadFile.getStatus() == 150) {
            holder.tvProgress.setText(holder.tvProgress.getContext().getString(R.string.not_found));
        }

        if (uploadFile.getStatus() == 160) {
            holder.tvProgress.setText(holder.tvProgress.getContext().getString(R.string.access_denied));
        }
        if (uploadFile.getStatus() == 170) {
            holder.tvProgress.setText("Error");
        }
        if (uploadFile.getStatus() == 140) {
            holder.tvProgress.setText(holder.tvProgress.getContext().getString(R.string.ticket_error));
        }

        // Preview choice in order: a file icon by MIME type for type 2 generic attachments, then
        // the file path, then the thumbnail path; with none of these the view stays cleared from
        // above.
        if (uploadFile.getType() == 2 && "generic".equals(uploadFile.getAttachmentType())) {
            FileUtils.loadAttachmentsFileIcon(holder.previewImage, uploadFile.getMimeType());
        } else if (uploadFile.getFilePath() != null) {
            ImageUtils.loadImage(holder.previewImage, uploadFile.getFilePath());
        } else if (uploadFile.getThumbnailPath() != null) {
            ImageUtils.loadImage(holder.previewImage, uploadFile.getThumbnailPath());
        }

        holder.previewImage.setOnClickListener(v -> clickListener.onPreviewClicked(uploadFile));
    }

    private void setupPhotoFileContent(ViewHolder holder, int position) {
        PhotoFiles photoFiles = (PhotoFiles) getItem(position);

        holder.tvDate.setText(photoFiles.getCreateDateTimeAsFormatString());

        // With no attached claim the text falls back to Claim # plus the ticket id, or to the
        // undefined string when there is no ticket id.
        if (photoFiles.getClaims() != null) {
            holder.tvClaim.setText(TextFormatterUtils.ticketName(photoFiles.getClaims()));
        } else {
            String claimString;

            if (photoFiles.getTicketId() == null) {
                claimString = LvgApplication.toString(R.string.undefined);
            } else {
                claimString = "Claim #" + photoFiles.getTicketId();
            }

            holder.tvClaim.setText(claimString);
        }

        holder.tvSize.setText(String.format("%s MB", fileSizeMb(photoFiles.getFileSize())));

        // Photo previews are loaded at the holder's precomputed width and height, also passing a
        // broken-image drawable.
        if (photoFiles.getPath() != null) {
            ImageUtils.loadImage(holder.previewImage, photoFiles.getPath(),
                    holder.previewWidth, holder.previewHeight,
                    R.drawable.ic_broken_image);
        }

        holder.previewImage.setOnClickListener(v -> clickListener.onPreviewClicked(photoFiles));

        // Photos never show sync icons and always show the zero-percent string.
        holder.syncIcon.setVisibility(View.GONE);
        holder.syncProgressIcon.setVisibility(View.GONE);
        holder.tvProgress.setText(holder.getContext().getString(R.string.percent_0));

        Claims claims = photoFiles.getClaims();
        // The ticket id is narrowed to int for the claim lookup.
        if (claims == null && photoFiles.getTicketId() != null) {
            claims = Claims.getClaimById(photoFiles.getTicketId().intValue());
        }

        if (claims != null) {
            holder.tvName.setText(claims.getFirstName() + " " + claims.getLastName());
        } else {
            if (userProfile != null && userProfile.getFirstName() != null && userProfile.getLastName() != null) {
                holder.tvName.setText(holder.tvName.getContext().getString(R.string.note_author_name, userProfile.getFirstName(), userProfile.getLastName()));
            }
        }
    }

    /**
     * Integer math truncates: size 200 at offset 199 gives 99, and offset 250 gives 125, which
     * counts as done and returns 100. A zero size returns 0 rather than dividing by zero.
     */
    private String percentUploadProgress(long fileSize, long position) {
        if (fileSize != 0 && position * 100 / fileSize >= 100) {
            return UPLOADED_FILE;
        } else if (fileSize != 0) {
            return String.valueOf(position * 100 / fileSize);
        } else {
            return "0";
        }
    }

    /**
     * Bytes become MiB with fewer decimals as size grows: 5,242,880 bytes gives 5.00, 15,728,640
     * gives 15.0, and 209,715,200 gives 200. The default locale picks the decimal separator.
     */
    private String fileSizeMb(long fileSize) {
        if (fileSize >= 100*1024*1024) {
            return String.format("%.0f", (float) fileSize / (1024 * 1024));
        } else if (fileSize >= 10*1024*1024) {
            return String.format("%.1f", (float) fileSize / (1024 * 1024));
        } else {
            return String.format("%.2f", (float) fileSize / (1024 * 1024));
        }
    }

    /**
     * Passed to the constructor; it is called on preview taps with either an UploadFiles or a
     * PhotoFiles, and on sync-icon taps of unfinished uploads.
     */
    public interface OnUploadFileClickListener {
        void onPreviewClicked(final Model model);
        void onPrioritySyncClicked(final UploadFiles uploadFiles);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final Context context;
        private final TextView tvClaim;
        private final TextView tvName;
        private final TextView tvDate;
        private final TextView tvSize;
        private final TextView tvProgress;
        private final TextView total_sync_tv;
        private final ImageView previewImage;
        private final View syncIcon;
        private final ProgressBar syncProgressIcon;
        private final View cameraIcon;
        private final int previewWidth;
        private final int previewHeight;

        public ViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();

            tvDate = (TextView) itemView.findViewById(R.id.tvDate);
            tvClaim = (TextView) itemView.findViewById(R.id.tvClaim);
            tvSize = (TextView) itemView.findViewById(R.id.tvSize);
            tvProgress = (TextView) itemView.findViewById(R.id.tvProgress);
            total_sync_tv = (TextView) itemView.findViewById(R.id.total_sync_tv);
            tvName = (TextView) itemView.findViewById(R.id.tvName);
            syncIcon = itemView.findViewById(R.id.sync_icon);
            syncProgressIcon = (ProgressBar) itemView.findViewById(R.id.sync_progress_icon);
            cameraIcon = itemView.findViewById(R.id.claim_camera_icon);

            previewImage = (ImageView) itemView.findViewById(R.id.previewImage);

            // The preview size is computed once per holder from dimension resources and passed to
            // the photo image loader.
            previewWidth = CommonUtils.dpToPx((int) getContext().getResources().getDimension(R.dimen.item_upload_file_preview_width));
            previewHeight = CommonUtils.dpToPx((int) getContext().getResources().getDimension(R.dimen.item_upload_file_preview_height));

            TypefaceUtils.setTypeface(R.string.helveticaneue_roman, tvSize, tvProgress, total_sync_tv, tvDate, tvName);
            TypefaceUtils.setTypeface(R.string.helveticaneue_medium, tvClaim);
        }

        public Context getContext() {
            return context;
        }

    }
}
