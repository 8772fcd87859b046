/*
 * Shows report photos in a list whose rows can be dragged to reorder, built on the draglistview
 * DragItemAdapter and its mItemList. Each row loads its image and has a delete button. The button
 * removes the photo from the list, marks it unselected in the presenter obtained through Callback,
 * and posts EventReportUpdate.
 */
package com.zalrotia.sdk2.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.zalrotia.sdk.utils.ImageUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.event.EventReportUpdate;
import com.zalrotia.sdk2.controllers.ui.ReportPresenter;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import restmodule.models.ticket.photos.Photo;

public class ReportDragDropAdapter extends DragItemAdapter<Photo, ReportDragDropAdapter.ViewHolder> {
    private int mLayoutId;
    private final Callback callback;

    public ReportDragDropAdapter(ArrayList<Photo> list, int layoutId, Callback callback) {
        mLayoutId = layoutId;
        setItemList(list);
        this.callback = callback;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        Photo photo = mItemList.get(position);
        ImageUtils.loadPhotoImage(holder.imageView, photo);

        holder.itemView.setTag(mItemList.get(position));

        holder.ivSelected.setVisibility(View.GONE);
        holder.rlDelete.setVisibility(View.VISIBLE);

        // The position is read when the button is tapped, since rows can move or be removed after
        // binding.
        holder.rlDelete.setOnClickListener(view -> {
            int currentPosition = holder.getAdapterPosition();
            if (currentPosition < 0) {
                return;
            }
            // removeItem drops the row from mItemList, and the two notify calls refresh the
            // remaining rows. The photo deselected below is the one captured at bind time, not one
            // read again from the list.
            removeItem(currentPosition);
            notifyItemRangeChanged(currentPosition, getItemCount());
            notifyDataSetChanged();
            callback.getPresenter().setSelectedPhoto(photo, false);

            EventBus.getDefault().post(new EventReportUpdate());
        });
    }

    @Override
    public long getUniqueItemId(int position) {
        // Uses the photo id narrowed to int when present, and the position otherwise. For example,
        // id 42 gives 42, and a photo with no id at position 3 gives 3.
        return mItemList.get(position).getId() != null ? mItemList.get(position).getId().intValue() : position;
    }

    public static class ViewHolder extends DragItemAdapter.ViewHolder {
        ImageView imageView;
        ImageView ivSelected;
        RelativeLayout rlDelete;

        ViewHolder(View itemView) {
            // item_layout is the drag handle, and dragging starts on a long press.
            super(itemView, R.id.item_layout, true);
            imageView = itemView.findViewById(R.id.image);
            ivSelected = itemView.findViewById(R.id.image_status);
            rlDelete = itemView.findViewById(R.id.rlDelete);
        }
    }

    /**
     * Gives the adapter the presenter at tap time.
     */
    public interface Callback {
        ReportPresenter getPresenter();
    }
}
