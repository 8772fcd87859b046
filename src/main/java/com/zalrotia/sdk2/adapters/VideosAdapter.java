/*
 * Binds VideoDemonstration items into RecyclerView rows that each show a total duration label and
 * a preview image. onCreateViewHolder inflates the row layout and builds an ItemViewHolder that
 * caches its views and forwards taps to the adapter's click listener. onBindViewHolder then sums
 * the durations of the item's videos and loads the first frame of the first video whose preview is
 * marked ready.
 */
package com.zalrotia.sdk2.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk.utils.ImageUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.model.VideoDemonstration;
import com.zalrotia.sdk2.utils.DateUtils;

import restmodule.models.ticket.video.Video;

public class VideosAdapter extends LvgBaseAdapter<VideoDemonstration, VideosAdapter.ItemViewHolder> {
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // adapterClickListener comes from LvgBaseAdapter; each holder reports its own adapter
        // position to it on tap.
        return new ItemViewHolder(inflate(parent, R.layout.lvg_claim_video_item), adapterClickListener);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        VideoDemonstration generic = getItem(position);


        // Holders are reused for other positions, so the previous item's image and text are
        // cleared first; otherwise a row with no ready frame would keep another item's preview.
        holder.preview.setImageBitmap(null);
        holder.length.setText(null);

        // Null entries and null durations count as nothing, so durations 30, null and 45 give a
        // total of 75; getList() itself must not be null.
        int length = 0;
        for (Video video : generic.getList()) {
            if(video == null || video.getDuration() == null) continue;
            length += video.getDuration();
        }

        // A total of 0 hides the label, though its text is still set just below.
        if (length == 0){
            holder.length.setVisibility(View.GONE);
        } else {
            holder.length.setVisibility(View.VISIBLE);
        }

        holder.length.setText(DateUtils.convertSecondsToFormat(length, DateUtils.videoPatternCode()));

        // Show the first frame of the first video whose preview is ready
        for (Video video : generic.getList()) {
           // Entries missing content, view or first frame, or whose frame is not ready, are passed
           // over, so the loop settles on the first ready one.
           if (video == null || video.getContent() == null || video.getContent().getView() == null
                   || video.getContent().getView().getVideoFirstFrame() == null
                   || !video.getContent().getView().getVideoFirstFrame().getReady()){
               continue;
           }
            if (video.getContent() != null &&
                    video.getContent().getView() != null &&
                    video.getContent().getView().getVideoFirstFrame() != null) {

                // Videos with an id load through loadImageWithHeaders with an error drawable, and
                // those without an id load plainly only when the URL is non-null; either load
                // tints the camera icon white.
                if (video.getId() != null) {
                    final int errorResId = R.drawable.internet_connection_error_video;
                    ImageUtils.loadImageWithHeaders(holder.preview, video.getContent().getView().getVideoFirstFrame().getUrl(), errorResId);
                    holder.claimCameraIcon.setColorFilter(holder.getContext().getResources().getColor(R.color.white));
                } else {
                    if (video.getContent().getView().getVideoFirstFrame().getUrl() != null) {
                        ImageUtils.loadImage(holder.preview, video.getContent().getView().getVideoFirstFrame().getUrl());
                        holder.claimCameraIcon.setColorFilter(holder.getContext().getResources().getColor(R.color.white));
                    }
                }
            }
            // The loop stops at the first ready video even when no image was loaded for it, so
            // later ready videos are never shown.
            break;
        }
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView length;
        private final ImageView preview;
        private final ImageView claimCameraIcon;
        private final Context context;

        ItemViewHolder(View itemView, final OnAdapterClickListener onItemClickListener) {
            super(itemView);
            this.preview = (ImageView) itemView.findViewById(R.id.claim_preview);
            this.length = (TextView) itemView.findViewById(R.id.length);
            this.claimCameraIcon = (ImageView) itemView.findViewById(R.id.claim_camera_icon);

            // The position is read when the click happens, so it follows the holder if its row has
            // moved since binding.
            itemView.setOnClickListener(v -> onItemClickListener.onItemClick(getAdapterPosition()));
            context = itemView.getContext();

            // The icon starts gray and onBindViewHolder turns it white once a preview load begins.
            claimCameraIcon.setColorFilter(getContext().getResources().getColor(R.color.gray));
        }

        public Context getContext() {
            return context;
        }
    }
}
