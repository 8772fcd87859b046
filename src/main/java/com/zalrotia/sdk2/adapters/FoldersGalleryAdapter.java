/*
 * Shows one cell per folder, using allFiles as a map from folder key to that folder's files. The
 * constructor puts the first file of each folder into items as its representative, in HashMap
 * iteration order, which is not fixed. While binding, getParentFolderByPosition finds the
 * representative's key again so the cell can show the folder's file count and name, and the
 * thumbnail is loaded as in the parent adapter. Selection and click handling come unchanged from
 * FileGalleryAdapter.
 */
package com.zalrotia.sdk2.adapters;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.zalrotia.sdk.utils.picasso.VideoPicasso;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.model.GalleryFile;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FoldersGalleryAdapter extends FileGalleryAdapter {
    /**
     * Kept as passed in, not copied; file counts are read from it at bind time.
     */
    public final HashMap<String, ArrayList<GalleryFile>> allFiles;

    public FoldersGalleryAdapter(String contentType, HashMap<String, ArrayList<GalleryFile>> allFiles, int elementWidth) {
        super(contentType, elementWidth);
        this.allFiles = allFiles;
        for (Map.Entry<String, ArrayList<GalleryFile>> current : allFiles.entrySet()) {
            // get(0) needs every folder list to be non-empty, or the constructor throws
            // IndexOutOfBoundsException.
            items.add(current.getValue().get(0));
        }
    }

    /**
     * Finds the folder key holding this exact object by comparing with ==, scanning every file in
     * every folder. If several folders hold it, the last one scanned wins; if none does, the
     * result is "".
     */
    public String getParentFolderByPosition(int position) {
        GalleryFile item = getItem(position);
        String parentFolder = "";
        for (Map.Entry<String, ArrayList<GalleryFile>> current : allFiles.entrySet()) {
            for (GalleryFile file : current.getValue()) {
                if (file == item) {
                    parentFolder = current.getKey();
                }
            }
        }
        return parentFolder;
    }

    @Override
    public void onBindViewHolder(FileGalleryAdapter.ViewHolder holder, int position) {
        GalleryFile item = getItem(position);
        setDefaultValues(holder, item);
        switch (contentType) {
            case "file_image":
            case "file_media":
            case "file_video":
            // All four known content types render the same folder cell; any other value leaves
            // only the defaults.
            case "file_document":
                holder.rootView.setVisibility(View.VISIBLE);
                int fileCount = allFiles.get(getParentFolderByPosition(position)).size();
                // Picks the plural from the count, for example 1 gives "1 file" and 7 gives "7
                // files".
                String str = fileCount + " " + (fileCount > 1 ? "files" : "file");
                holder.tvFileCount.setText(str);
                holder.llFolders.setVisibility(View.VISIBLE);
                // The folder name is the last segment of the parent path; when it is empty,
                // tvFolderName keeps the "" set by the reset.
                String folderName = new File(item.getParentPath()).getName();
                if (!TextUtils.isEmpty(folderName)) {
                    // A folder named "0" is shown under the device model name from Build.MODEL.
                    if (folderName.equals("0")) {
                        folderName = Build.MODEL;
                    }
                    holder.tvFolderName.setText(folderName);
                    holder.tvFolderName.setVisibility(View.VISIBLE);
                }
                Context context = holder.multimediaFileThumb.getContext();
                holder.multimediaFileThumb.setImageDrawable(context.getResources().getDrawable(R.drawable.default_background));
                // Chooses the loader the same way as the parent: media type 3 through VideoPicasso
                // into multimediaFileThumb, everything else through Picasso into photoFileThumb.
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
        }
    }
}
