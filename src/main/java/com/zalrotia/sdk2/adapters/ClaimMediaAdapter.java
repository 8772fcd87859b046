/*
 * RecyclerView adapter for a claim's media strip. Items are MediaItem values that carry only a
 * type code (VIDEO, AUDIO or PHOTO). add and clear change the list and then request a full
 * notifyDataSetChanged refresh. onBindViewHolder first hides the preview, icons and time through
 * clearHolder, then calls one show method to reveal the views for the item's type, so a recycled
 * holder does not keep views from its previous item. Row taps go from each ViewHolder to the
 * optional OnItemClickListener.
 */
package com.zalrotia.sdk2.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk2.R;

import java.util.ArrayList;
import java.util.List;

public class ClaimMediaAdapter extends RecyclerView.Adapter<ClaimMediaAdapter.ViewHolder> {

    private List<MediaItem> mObjects = new ArrayList<MediaItem>();
    private OnItemClickListener mItemClickListener;

    /**
     * Appends every element as given, duplicates included, and redraws the whole list.
     */
    public void add(List<MediaItem> collection) {
        mObjects.addAll(collection);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.lvg_claim_media_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final MediaItem item = mObjects.get(position);
        clearHolder(holder);

        // A type outside the three constants matches no case, so the row stays with every view
        // hidden by clearHolder.
        switch (item.getType()) {
            case MediaItem.AUDIO:
                showAudio(holder, item);
                break;
            case MediaItem.VIDEO:
                showVideo(holder, item, position);
                break;
            case MediaItem.PHOTO:
                showPhoto(holder, item, position);
                break;

        }


    }

    public void clear() {
        mObjects.clear();
        notifyDataSetChanged();
    }

    private void clearHolder(ViewHolder holder) {

        holder.preview.setVisibility(View.GONE);
        holder.micIcon.setVisibility(View.GONE);
        holder.cameraIcon.setVisibility(View.GONE);
        holder.mediaTime.setVisibility(View.GONE);
    }

    private void showVideo(ViewHolder holder, MediaItem item, int position) {
        holder.preview.setVisibility(View.VISIBLE);
        holder.cameraIcon.setVisibility(View.VISIBLE);
        holder.preview.setImageResource(R.drawable.claim_screen);
        // Of the video items, only the one at adapter position 1 shows the blue selection border;
        // every other video hides it.
        if(position == 1)
        {
            holder.borderSelected.setVisibility(View.VISIBLE);
        }
        else
            holder.borderSelected.setVisibility(View.GONE);
    }

    private void showPhoto(ViewHolder holder, MediaItem item, int position) {
        holder.preview.setVisibility(View.VISIBLE);
        holder.preview.setImageResource(R.drawable.claim_screen);
    }

    /**
     * Audio rows show the mic icon and a time label but no preview; the label's typeface is set on
     * every bind.
     */
    private void showAudio(ViewHolder holder, MediaItem item) {

        holder.micIcon.setVisibility(View.VISIBLE);
        holder.mediaTime.setVisibility(View.VISIBLE);
        holder.mediaTime.setText("03:30");
        TypefaceUtils.setTypeface(R.string.helveticaneue_roman, holder.mediaTime);
    }

    @Override
    public int getItemCount() {
        return mObjects.size();
    }

    /**
     * The type codes are plain ints, and the constructor accepts any value without checking it
     * against them.
     */
    public static class MediaItem {
        public static final int VIDEO = 0;
        public static final int AUDIO = 1;
        public static final int PHOTO = 2;

        private final int mType;

        public MediaItem(int type) {
            mType = type;
        }

        public int getType() {
            return mType;
        }
    }

    /**
     * May be given null; ViewHolder.onClick checks for null before calling it.
     */
    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    public interface OnItemClickListener {
        public void onItemClick(View v, int position);
    }

    /**
     * An inner class, so onClick reads the adapter's mItemClickListener at tap time, and a
     * listener set after binding still receives taps.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected ImageView preview;
        protected ImageView micIcon;
        protected ImageView cameraIcon;
        protected TextView mediaTime;
        protected View borderSelected;

        public ViewHolder(View itemView) {
            super(itemView);
            preview = (ImageView) itemView.findViewById(R.id.claim_preview);
            micIcon = (ImageView) itemView.findViewById(R.id.claim_mic_icon);
            cameraIcon = (ImageView) itemView.findViewById(R.id.claim_camera_icon);
            mediaTime = (TextView) itemView.findViewById(R.id.claim_time);
            borderSelected = itemView.findViewById(R.id.border_blue);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mItemClickListener != null) {
                mItemClickListener.onItemClick(v, getPosition());
            }
        }
    }
}
