/*
 * Binds gallery files into square grid cells and picks what each cell shows from the contentType
 * string given at construction. onBindViewHolder first calls setDefaultValues to put every view of
 * the reused holder into a known state. A first switch then turns on the multimedia overlay or a
 * document icon, and a second switch loads a thumbnail through Picasso or VideoPicasso, cropped to
 * elementWidth on both sides. Selection is stored on each GalleryFile and flipped by the select
 * methods, which ask RecyclerView to rebind that position. Clicks travel from the ViewHolder to
 * adapterClickListener.
 */
package com.zalrotia.sdk2.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.base.Objects;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk.utils.picasso.VideoPicasso;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.helpers.AttachmentHelper;
import com.zalrotia.sdk2.model.GalleryFile;
import com.zalrotia.sdk.utils.FileUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.Locale;

public class FileGalleryAdapter extends LvgBaseAdapter<GalleryFile, FileGalleryAdapter.ViewHolder> {
    private static final String TAG = FileGalleryAdapter.class.getSimpleName();
    /**
     * Read by both switches in onBindViewHolder and by the subclass. Only "file_image",
     * "file_media", "file_video" and "file_document" have cases, so any other value leaves a cell
     * with only its defaults.
     */
    String contentType;
    /**
     * Used as both width and height in every resize call, so each thumbnail is a square center
     * crop of this side.
     */
    final int elementWidth;

    public FileGalleryAdapter(String contentType, int gridWidth) {
        this.contentType = contentType;
        elementWidth = gridWidth;
    }

    @Override
    public FileGalleryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The lambda reads adapterClickListener at click time, not when the holder is made, so a
        // listener set later still gets clicks; while it is null, clicks are ignored.
        return new FileGalleryAdapter.ViewHolder(inflate(parent, R.layout.file_gallery_item), (position) -> {
            if (adapterClickListener != null) {
                adapterClickListener.onItemClick(position);
            }
        });
    }

    @Override
    public void onBindViewHolder(FileGalleryAdapter.ViewHolder holder, int position) {
        GalleryFile item = getItem(position);
        // Must run first: the steps below only turn views on, and they rely on this call to hide
        // whatever a previous item left visible.
        setDefaultValues(holder, item);
        // A switch on a null String throws NullPointerException, so contentType must be non-null
        // here.
        switch (contentType) {
            case "file_image":
            case "file_media":
            case "file_video":
                holder.rootView.setVisibility(View.VISIBLE);
                // The play label appears only for items whose media type is 3; for all others it
                // stays hidden from the reset.
                if (3 == getItem(position).getMediaType()) {
                    holder.playImage.setVisibility(View.VISIBLE);
                }
                // Items whose MIME type matches the one registered for the "avi" extension get a
                // grey overlay and an "avi" label; other items get both cleared.
                if (isAviFile(position)) {
                    holder.greyLayout.setVisibility(View.VISIBLE);
                    holder.fileExtension.setText("avi");
                    holder.fileExtension.setVisibility(View.VISIBLE);
                } else {
                    holder.greyLayout.setVisibility(View.GONE);
                    holder.fileExtension.setText(null);
                    holder.fileExtension.setVisibility(View.GONE);
                }
                break;
            case "file_document":
                // Documents hide the multimedia root and get an icon chosen from the MIME type
                // instead of a loaded image.
                holder.rootView.setVisibility(View.GONE);
                FileUtils.loadAttachmentsFileIcon(holder.documentFileThumb, item.getMimeType());
                break;
        }
        // Picks the image loader; "file_document" has no case here, so documents show only the
        // icon set above.
        switch (contentType) {
            case "file_image":
                // Loads the local file through a file Uri; placeholder and error both show the
                // default background.
                Picasso.get()
                        .load(Uri.fromFile(new File(item.getFilePath())))
                        .placeholder(R.drawable.default_background)
                        .error(R.drawable.default_background)
                        .resize(elementWidth, elementWidth)
                        .centerCrop()
                        .into(holder.photoFileThumb);
                break;
            case "file_media":
                // Items of media type 3 go to multimediaFileThumb through VideoPicasso with a
                // "video:" prefix on the path, and that view is made visible first because
                // setDefaultValues hid it; all other items go to photoFileThumb through Picasso.
                if (getItem(position).getMediaType() == 3) {
                    holder.multimediaFileThumb.setVisibility(View.VISIBLE);
                    VideoPicasso.get()
                            .load("video:" + item.getFilePath())
                            .placeholder(R.drawable.default_background)
                            .error(R.drawable.default_background)
                            .resize(elementWidth, elementWidth)
                            .centerCrop()
                            .into(holder.multimediaFileThumb);
                } else {
                    Picasso.get()
                            .load(Uri.fromFile(new File(item.getFilePath())))
                            .placeholder(R.drawable.default_background)
                            .error(R.drawable.default_background)
                            .resize(elementWidth, elementWidth)
                            .centerCrop()
                            .into(holder.photoFileThumb);
                }
                break;

            case "file_video":
                holder.multimediaFileThumb.setVisibility(View.VISIBLE);
                VideoPicasso.get()
                        .load("video:" + item.getFilePath())
                        .placeholder(R.drawable.default_background)
                        .error(R.drawable.default_background)
                        .resize(elementWidth, elementWidth)
                        .centerCrop()
                        .into(holder.multimediaFileThumb);
                break;
        }
        // Shows the already-added overlay when AttachmentHelper reports this path; otherwise it
        // stays hidden from the reset.
        if (AttachmentHelper.isFileAlreadyAdded(item.getFilePath())) {
            holder.rlAlreadyAdded.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts every view of a reused holder into a known state, since RecyclerView hands the same
     * holder to different files. It hides all optional parts, clears labels, and sets the title
     * and the check mark from the item, so the check mark follows isSelected on every bind.
     */
    void setDefaultValues(ViewHolder holder, GalleryFile item) {
        boolean isDocument = Objects.equal("file_document", contentType);
        holder.clMultimedia.setVisibility(isDocument ? View.GONE : View.VISIBLE);
        holder.clDocuments.setVisibility(isDocument ? View.VISIBLE : View.GONE);
        // Drops the previous file's thumbnail before any new load starts.
        holder.multimediaFileThumb.setImageDrawable(holder.getResources().getDrawable(R.drawable.default_background));
        holder.fileName.setText(item.getFileTitle());
        holder.greyLayout.setVisibility(View.GONE);
        holder.fileExtension.setText("");
        holder.fileExtension.setVisibility(View.GONE);
        holder.playImage.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.GONE);
        holder.llFolders.setVisibility(View.GONE);
        holder.rootView.setVisibility(View.GONE);
        holder.multimediaCheckImage.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
        holder.tvFolderName.setText("");
        holder.rlAlreadyAdded.setVisibility(View.GONE);
        holder.multimediaFileThumb.setVisibility(View.GONE);
    }

    /**
     * Looks up every child view once per inflated cell, so binding does no view searches.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ConstraintLayout clDocuments;
        final ConstraintLayout clMultimedia;
        final RelativeLayout llFolders;
        final View rootView;
        final View rlAlreadyAdded;
        final ImageView documentFileThumb;
        final ImageView greyLayout;
        final ImageView multimediaCheckImage;
        final ImageView multimediaFileThumb;
        final ImageView photoFileThumb;
        final TextView fileExtension;
        final TextView fileName;
        final TextView playImage;
        final TextView tvFileCount;
        final TextView tvFolderName;
        final ProgressBar progressBar;
        private final Context context;

        ViewHolder(View itemView, final OnAdapterClickListener adapterClickListener) {
            super(itemView);
            context = itemView.getContext();

            documentFileThumb = itemView.findViewById(R.id.documentFileThumb);

            greyLayout = itemView.findViewById(R.id.greyLayout);
            multimediaCheckImage = itemView.findViewById(R.id.multimediaCheckImage);
            multimediaFileThumb = itemView.findViewById(R.id.multimediaFileThumb);
            photoFileThumb = itemView.findViewById(R.id.photoFileThumb);
            fileName = itemView.findViewById(R.id.fileName);
            fileExtension = itemView.findViewById(R.id.fileExtension);
            TypefaceUtils.setTypeface(R.string.helveticaneue_roman, fileExtension);
            playImage = itemView.findViewById(R.id.playImage);
            clDocuments = itemView.findViewById(R.id.clDocuments);
            clMultimedia = itemView.findViewById(R.id.clMultimedia);
            progressBar = itemView.findViewById(R.id.progressBar);
            // The position is read with getAdapterPosition when the click happens, so it reflects
            // inserts or moves made after binding.
            itemView.setOnClickListener((view) -> adapterClickListener.onItemClick(getAdapterPosition()));
            llFolders = itemView.findViewById(R.id.llFolders);
            tvFileCount = itemView.findViewById(R.id.tvFileCount);
            tvFolderName = itemView.findViewById(R.id.tvFolderName);
            rootView = itemView.findViewById(R.id.rootView);
            rlAlreadyAdded = itemView.findViewById(R.id.rlAlreadyAdded);

            CommonUtils.setTextNormalSize(tvFileCount, R.dimen.file_gallery_item_count_text_size);
            CommonUtils.setTextNormalSize(tvFolderName, R.dimen.file_gallery_item_folder_text_size);

            // The already-added title depends only on the ticket label from the server settings,
            // not on the item, so it is formatted once per holder and not on each bind.
            String ticketLabel = CommonSingleton.getInstance().getServerSetting().getTicketLabel();
            String alreadyAdded = String.format(Locale.getDefault(), context.getString(R.string.already_added), ticketLabel);
            ((TextView) itemView.findViewById(R.id.tvAlreadyAddedTitle)).setText(alreadyAdded);
        }

        public Context getContext() {
            return context;
        }

        public Resources getResources() {
            return getContext().getResources();
        }
    }

    /**
     * Compares the MIME type MimeTypeMap gives for the "avi" extension with the item's MIME type,
     * using Guava's null-tolerant Objects.equal.
     */
    public boolean isAviFile(int position) {
        return Objects.equal(MimeTypeMap.getSingleton().getMimeTypeFromExtension("avi"), getItem(position).getMimeType());

    }

    /**
     * Flips the item's selection and rebinds that row, which redraws the check mark through
     * setDefaultValues; a null item is skipped.
     */
    public void selectFileAtPosition(int adapterPosition) {
        GalleryFile item = getItem(adapterPosition);
        if (item != null) {
            item.setSelected(!item.isSelected());
            notifyItemChanged(adapterPosition);
        }
    }

    /**
     * Same flip and rebind as selectFileAtPosition, but also returns the item, which may be null.
     */
    public GalleryFile setSelectFileAtPosition(int adapterPosition) {
        GalleryFile item = getItem(adapterPosition);
        if (item != null) {
            item.setSelected(!item.isSelected());
            notifyItemChanged(adapterPosition);
        }
        return item;
    }
}
