/*
 * Shows pending upload files and stored photo files in one list, using the same row layout for
 * both. update looks up the session user, then builds a fresh list from three queries in order:
 * upload files for a null user, all PhotoFiles rows through ActiveAndroid, and upload files for
 * the session user. getView chooses a binder for each row from the entry's runtime class through
 * getItemViewType. Sizes are shown in megabytes, and upload progress as a whole percentage of
 * bytes sent.
 */
package com.zalrotia.sdk.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk2.R;

import java.util.ArrayList;
import java.util.List;

public class LvgUploadFileAdapter extends BaseAdapter {
    /**
     * These are the row kinds returned by getItemViewType; any entry that is not an UploadFiles is
     * treated as a photo.
     */
    private static final int UPLOAD_FILES_TYPE = 1;
    private static final int PHOTO_FILES_ITEM = 2;

    private List<Model> files;

    /**
     * Holds the five text views of an item_upload_files row, looked up once when the row is
     * inflated.
     */
    public class ViewHolder {
        public final TextView tvDate;
        public final TextView tvType;
        public final TextView tvClaim;
        public final TextView tvSize;
        public final TextView tvProgress;
        public final View root;

        public ViewHolder(View root) {
            this.tvDate = root.findViewById(R.id.tvDate);
            this.tvType = root.findViewById(R.id.tvType);
            this.tvClaim = root.findViewById(R.id.tvClaim);
            this.tvSize = root.findViewById(R.id.tvSize);
            this.tvProgress = root.findViewById(R.id.tvProgress);
            this.root = root;
        }

        /**
         * Applies a style constant such as Typeface.BOLD to every text view. Because the typeface
         * argument is null, each view uses the default font family in that style.
         */
        public void setTypeface(int typeface){
            tvDate.setTypeface(null,typeface);
            tvType.setTypeface(null,typeface);
            tvClaim.setTypeface(null,typeface);
            tvSize.setTypeface(null,typeface);
            tvProgress.setTypeface(null,typeface);
        }
    }

    /**
     * Loads data at once, so constructing the adapter without a logged-in session user throws
     * IllegalStateException from update.
     */
    public LvgUploadFileAdapter(Context context) {
        update(context);
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        if (files.get(position) instanceof UploadFiles) {
            return UPLOAD_FILES_TYPE;
        }
        return PHOTO_FILES_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_upload_files, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }
        // A recycled view already carries the holder this adapter put in its tag, so this cast
        // holds for views the adapter inflated.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        final int type = getItemViewType(position);
        switch (type) {
            case UPLOAD_FILES_TYPE:
                setupUploadFileContent(holder, position);
                break;
            case PHOTO_FILES_ITEM:
                setupPhotoFileContent(holder, position);
                break;
            default:
                throw new IllegalArgumentException();
        }
        return convertView;
    }

    /**
     * The progress text is set first; the status checks below can then replace it with an error
     * label and switch the row to bold italic.
     */
    private void setupUploadFileContent(ViewHolder holder, int position) {
        final UploadFiles file = (UploadFiles) files.get(position);
        holder.tvDate.setText(file.getCreateDateTimeAsFormatString());
        holder.tvType.setText(file.getTypeAsString());
        holder.tvClaim.setText("Undefine");

        if (file.getClaims() != null) {
            holder.tvClaim.setText(file.getClaims().getClaimNumberForAdapter());
        }

        // For example, a file size of 5,242,880 bytes with an offset of 1,310,720 shows "5.00 MB"
        // and "25 %".
        holder.tvSize.setText(String.format("%s MB", fileSizeMb(file.getFileSize())));
        holder.tvProgress.setText(String.format("%s %%", percentUploadProgress(file.getFileSize(), file.getOffset())));
        // Any bytes already sent make the row bold.
        if (file.getOffset() > 0) {
            holder.setTypeface(Typeface.BOLD);
        }
        if (file.getStatus() == 150) {
            holder.tvProgress.setText("Not found");
            holder.setTypeface(Typeface.BOLD_ITALIC);
        }
        if (file.getStatus() == 160) {
            holder.tvProgress.setText("Access denied");
            holder.setTypeface(Typeface.BOLD_ITALIC);
        }
        if (file.getStatus() == 160) {
            holder.tvProgress.setText("Error");
            holder.setTypeface(Typeface.BOLD_ITALIC);
        }
        if (file.getStatus() == 140) {
            holder.tvProgress.setText("Ticket error");
            holder.setTypeface(Typeface.BOLD_ITALIC);
        }
    }

    private void setupPhotoFileContent(ViewHolder holder, int position) {
        final PhotoFiles photo = (PhotoFiles) files.get(position);
        holder.tvDate.setText(photo.getCreateDateTimeAsFormatString());
        holder.tvType.setText(photo.getTypeAsString());
        holder.tvClaim.setText("Undefine");
        // A missing ticket id leaves the placeholder claim text in place.
        if (photo.getTicketId() != null) {
            holder.tvClaim.setText("Claim #" + photo.getTicketId());
        }
        holder.tvSize.setText(String.format("%s MB", fileSizeMb(photo.getFileSize())));
        // Photo rows have no upload progress, so the field is blanked, which also clears text left
        // over from a recycled upload row.
        holder.tvProgress.setText("");
    }

    /**
     * Throws IllegalStateException when no user matches the current session. The list is rebuilt
     * on every call and also returned, so the caller gets the same instance the adapter displays.
     */
    public List<Model> update(Context context) {
        final Users users = Users.getUserBySession(SessionPrefs.getSession());
        if (users == null) {
            throw new IllegalStateException("Current session is null. Need authorized user");
        }

        files = new ArrayList<>();
        final List<UploadFiles> uploadingFilesList = UploadFiles.getUploadingFilesByUser(null);
        if (uploadingFilesList != null) {
            files.addAll(uploadingFilesList);
        }

        final List<PhotoFiles> fileList = new Select().from(PhotoFiles.class).execute();
        if (fileList != null) {
            files.addAll(fileList);
        }

        final List<UploadFiles> uploadingFilesListBySession = UploadFiles.getUploadingFilesByUser(users);
        if (uploadingFilesListBySession != null) {
            files.addAll(uploadingFilesListBySession);
        }
        notifyDataSetChanged();
        return files;
    }

    /**
     * Returns the percentage of bytes sent, truncated to a whole number, so 1 of 3 gives "33". A
     * total of zero returns "0" instead of dividing by zero.
     */
    private String percentUploadProgress(long sizeMbUploadFile, long sizeMbUploaded) {
        if (sizeMbUploadFile == 0) {
            return "0";
        }
        return String.valueOf((sizeMbUploaded * 100) / sizeMbUploadFile);
    }

    /**
     * Precision shrinks as the size grows: 100 MiB (104,857,600 bytes) or more shows no decimals,
     * 10 MiB or more shows one, and smaller sizes show two, so 15,728,640 bytes gives "15.0".
     * String.format uses the default locale, so the decimal separator can be a comma.
     */
    private String fileSizeMb(long sizeBytes) {
        if (sizeBytes >= 104857600L) {
            return String.format("%.0f", ( float) sizeBytes / (1024 * 1024));
        } else if (sizeBytes >= 10485760) {
            return String.format("%.1f", ( float) sizeBytes / (1024 * 1024));
        } else {
            return String.format("%.2f", ( float) sizeBytes / (1024 * 1024));
        }
    }

}
