/*
 * Shows ticket photos in a RecyclerView, one image row per item, with each photo loaded into its
 * row through ImageUtils. getItem, inflate and adapterClickListener are inherited from
 * LvgBaseAdapter. A tap on a row reports that row's position to the listener.
 */
package com.zalrotia.sdk2.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk.utils.ImageUtils;
import com.zalrotia.sdk2.R;

import restmodule.models.ticket.photos.Photo;

public class PhotosAdapter extends LvgBaseAdapter<Photo, PhotosAdapter.ItemViewHolder> {

    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemViewHolder(inflate(parent, R.layout.lvg_claim_photos_item), adapterClickListener);

    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        Photo item = getItem(position);
        ImageUtils.loadPhotoImage(holder.preview, item);
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        private final ImageView preview;

        ItemViewHolder(View itemView, OnAdapterClickListener adapterClickListener) {
            super(itemView);
            preview = itemView.findViewById(R.id.claim_preview);
            // The position is read when the tap happens, not when the holder is created.
            itemView.setOnClickListener(v -> adapterClickListener.onItemClick(getAdapterPosition()));
        }
    }
}
