/*
 * Shows one list row per upload claim with a preview image, the ticket name, the person's name, an
 * uploaded/total file count with a percentage, and the last sync time. Callers replace the whole
 * data set through notifyUpdates, which copies the claims into the adapter's own list and tells
 * the list to redraw. getView then reads each claim and its upload files to fill a row. Taps on
 * the preview and on the sync icon go to the OnClaimClickListener given to the constructor.
 */
package com.zalrotia.sdk2.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.utils.ImageUtils;
import com.zalrotia.sdk.utils.TextFormatterUtils;
import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.utils.DateUtils;
import com.zalrotia.sdk.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LvgUploadTicketAdapter extends BaseAdapter {

    private static final String TAG = LvgUploadTicketAdapter.class.getSimpleName();
    /**
     * This list is filled only by notifyUpdates, and getCount, getItem and getView all read from
     * it, so row positions follow its order.
     */
    private List<Claims> claims = new ArrayList<>();
    private final OnClaimClickListener claimClickListener;

    /**
     * Used both as the zero-upload test in getView and as the index of the first synced file.
     */
    private static final int FILES_MIN = 0;
    private static final double PERCENTS_MAX = 100D;

    public LvgUploadTicketAdapter(OnClaimClickListener claimClickListener) {
        this.claimClickListener = claimClickListener;
    }

    @Override
    public int getCount() {
        return claims.size();
    }

    @Override
    public Claims getItem(int position) {
        return claims.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Claims claim = claims.get(position);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // A new row is inflated on every call and convertView is not reused, so each row gets its
        // own new ViewHolder.
        View vi = inflater.inflate(R.layout.item_upload_claims, parent, false);
        LvgUploadTicketAdapter.ViewHolder holder = new LvgUploadTicketAdapter.ViewHolder(vi);

        // The preview is cleared first, so a claim with no thumbnail and no files shows an empty
        // preview.
        holder.imagePreview.setImageDrawable(null);
        if(claim.getThumbnailPath()!=null){
            ImageUtils.loadImage(holder.imagePreview, claim.getThumbnailPath());

        } else if (claim.getUploadFiles().size() > 0) {
            UploadFiles file = claim.getUploadFiles().get(0);
            try {
                // TODO:check that it will work properly
                boolean isImage = true;
                // A file of type 2 whose attachment type is "generic" shows an icon chosen by MIME
                // type instead of an image. Every other file is loaded as an image, using the file
                // path before the thumbnail path.
                if(file.getType() == 2) {
                    if("generic".equals(file.getAttachmentType())) {
                        FileUtils.loadAttachmentsFileIcon(holder.imagePreview, file.getMimeType());
                        isImage = false;
                    }
                }
                if(isImage) {
                    if (file.getFilePath() != null) {
                        ImageUtils.loadImage(holder.imagePreview, file.getFilePath());
                    } else if (file.getThumbnailPath() != null) {
                        ImageUtils.loadImage(holder.imagePreview, file.getThumbnailPath());
                    }
                }
            } catch (Exception e) {
                // Any exception while loading falls back to the MIME-type icon of the same file.
                e.printStackTrace();
                FileUtils.loadAttachmentsFileIcon(holder.imagePreview, file.getMimeType());
            }
        }

        holder.imagePreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                claimClickListener.onPreviewClicked(claim);
            }
        });
        holder.tvClaim.setText(TextFormatterUtils.ticketName(claim));
        holder.tvName.setText(claim.getFirstName() + " " + claim.getLastName());

        // The counts include snapshots. The list of successfully uploaded files is used only for
        // the fallback sync time below.
        int uploadedFiles = claim.getUploadedFilesWithSnapshots();
        List<UploadFiles> files = UploadFiles.getSuccessfullyUploadedFilesByClaimId(claim.getTicketId());
        int totalFiles = claim.getTotalFilesWithSnapshots();
        Log.d(TAG, "getView. totalFiles = " + totalFiles + ", uploaded = " + uploadedFiles);
        holder.tvDate.setText(uploadedFiles + "/" + totalFiles);
        // With zero uploads the row shows 0%, which also avoids dividing by a zero total.
        // Otherwise, 1 of 3 gives 100/3*1 = 33.33, shown as 33%, and 2 of 3 gives 66.67, shown as
        // 67%.
        if(uploadedFiles == FILES_MIN) {
            holder.tvProgress.setText("0%");
        } else if(uploadedFiles == totalFiles) {
            holder.tvProgress.setText("100%");
        } else {
            String progress = String.format(Locale.ENGLISH,"%.0f", PERCENTS_MAX/totalFiles*uploadedFiles)
                    + "%";
            holder.tvProgress.setText(progress);
        }
        long uploadTimeMls = claim.getRefreshedAtSync();
        // If the claim has no refresh time, the sync timestamp of the first successfully uploaded
        // file is used. If that is also 0, the row reads "Last Sync: never".
        if (uploadTimeMls == 0 && files.size() > 0) {
            uploadTimeMls = files.get(FILES_MIN).getSyncTimestamp();
        }
        String lastSync = (uploadTimeMls == 0) ? "Last Sync: never" :
                holder.date.getContext().getString(R.string.last_sync, DateUtils.getTimeAgo(uploadTimeMls));
        holder.date.setText(lastSync);
        // While files are still pending, the sync icon is shown and calls the listener for a
        // priority sync, and the count is coloured red. A complete claim hides the icon and shows
        // the count in green.
        if(claim.getTotalFilesWithSnapshots()!=uploadedFiles) {
            holder.syncIcon.setVisibility(View.VISIBLE);
            holder.syncIcon.setOnClickListener(v -> claimClickListener.onPrioritySyncClicked(claim));
            holder.tvDate.setTextColor(ContextCompat.getColor(holder.tvDate.getContext(),R.color.upload_color_red));
        } else {
            holder.syncIcon.setVisibility(View.GONE);
            holder.tvDate.setTextColor(ContextCompat.getColor(holder.tvDate.getContext(),R.color.upload_color_green));
        }

        vi.setTag(holder);
        return vi;
    }

    public void notifyUpdates(List<Claims> claims) {
        // The ticket ids are logged joined by ", ", for example "12, 15, 20", before the data is
        // replaced.
        if (claims != null && claims.size() > 0) {
            StringBuilder tickets = new StringBuilder();
            for (int i=0; i<claims.size(); i++) {
                tickets.append(claims.get(i).getTicketId());
                if(i<claims.size()-1) {
                    tickets.append(", ");
                }
            }
			Log.d(TAG, "notifyUpdates claims = " + tickets.toString());
        }
        // The adapter's own list is cleared and refilled, so later changes to the caller's list
        // are not shown until the next call.
        this.claims.clear();
        this.claims.addAll(claims);
        notifyDataSetChanged();
        notifyDataSetInvalidated();
    }

    /**
     * Looks up the row's views and applies the roman typeface to the text fields and the medium
     * typeface to the ticket name.
     */
    private static class ViewHolder {
        private final TextView total_sync_tv, tvClaim, tvDate, tvProgress, date, tvName, files;
        private final ImageView imagePreview;
        private final View syncIcon;

        private ViewHolder(View view) {
            total_sync_tv = view.findViewById(R.id.total_sync_tv);
            tvClaim = view.findViewById(R.id.tvClaim);
            tvDate = view.findViewById(R.id.tvDate);
            tvProgress = view.findViewById(R.id.tvProgress);
            syncIcon = view.findViewById(R.id.sync_icon);
            date = view.findViewById(R.id.date);
            tvName = view.findViewById(R.id.tvName);
            files = view.findViewById(R.id.files);
            imagePreview = view.findViewById(R.id.imagePreview);

            TypefaceUtils.setTypeface(R.string.helveticaneue_roman, tvProgress,
                    total_sync_tv, tvDate, date, tvName, files);
            TypefaceUtils.setTypeface(R.string.helveticaneue_medium,
                    tvClaim);
        }
    }

    /**
     * Both callbacks receive the claim of the row whose preview or sync icon was tapped.
     */
    public interface OnClaimClickListener{
        void onPrioritySyncClicked(Claims claim);
        void onPreviewClicked(Claims claim);
    }

}
