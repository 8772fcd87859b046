/*
 * Shows draggable rows of photos, each paired with a selected flag, using the layout id passed in.
 * Binding loads each photo's image and shows a check mark when its flag is true. Tapping a row
 * flips that flag and shares the updated list with the presenter supplied by the Callback. The
 * list of pairs is the only state, and DragItemAdapter reorders that same list during drags.
 */
package com.zalrotia.sdk2.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.util.Pair;

import com.zalrotia.sdk.utils.ImageUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.event.EventReportUpdate;
import com.zalrotia.sdk2.controllers.ui.ReportPresenter;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import restmodule.models.ticket.photos.Photo;

public class ReportSelectAdapter
        extends DragItemAdapter<Pair<Photo, Boolean>, ReportSelectAdapter.ViewHolder> {
    /**
     * Layout resource inflated for every row; it must contain the image, image_status, rlDelete
     * and item_layout views that ViewHolder looks up.
     */
    private int mLayoutId;
    private final Callback callback;

    public ReportSelectAdapter(ArrayList<Pair<Photo, Boolean>> list, int layoutId,
                               Callback callback) {
        super();
        mLayoutId = layoutId;
        // Hands the list to DragItemAdapter, which keeps it as mItemList, so clicks and drags both
        // change this same list.
        setItemList(list);
        this.callback = callback;
    }

    @Override
    public ReportSelectAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                                        .inflate(mLayoutId, parent, false);
        return new ReportSelectAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ReportSelectAdapter.ViewHolder holder, final int position) {
        // The base class binds first so the holder's drag handling is prepared before this row's
        // data is applied.
        super.onBindViewHolder(holder, position);
        final Photo file = mItemList.get(position).first;
        final boolean flag = mItemList.get(position).second;

        ImageUtils.loadPhotoImage(holder.imageView, file);
        holder.itemView.setTag(mItemList.get(position));
        // Tapping replaces the pair with one whose flag is flipped, then hands the whole list to
        // the presenter and posts an update event. The click reads the holder's current position
        // and pair, so moves without a rebind do not leave it stale.
        holder.itemView.setOnClickListener(v -> {
            final int currentPosition = holder.getAdapterPosition();
            if (currentPosition < 0) {
                return;
            }
            final Pair<Photo, Boolean> current = mItemList.get(currentPosition);
            mItemList.set(currentPosition, new Pair<>(current.first, !current.second));
            notifyItemChanged(currentPosition);
            callback.getPresenter().selectedPhotos = (ArrayList) getItemList();
            EventBus.getDefault()
                    .post(new EventReportUpdate());
        });
        holder.ivSelected.setVisibility(flag ? View.VISIBLE : View.GONE);
        // The delete box in the row layout is always hidden in this adapter.
        holder.rlDelete.setVisibility(View.GONE);
    }

    @Override
    public long getUniqueItemId(int position) {
        return mItemList.get(position).first.getId() != null ? mItemList.get(position).first.getId()
                                                                                           .intValue() : position;
    }

    public static class ViewHolder extends DragItemAdapter.ViewHolder {
        ImageView imageView;
        ImageView ivSelected;
        RelativeLayout rlDelete;

        ViewHolder(final View itemView) {
            // item_layout is the drag handle, and true makes a drag start on long press.
            super(itemView, R.id.item_layout, true);
            imageView = (ImageView) itemView.findViewById(R.id.image);
            ivSelected = (ImageView) itemView.findViewById(R.id.image_status);
            rlDelete = (RelativeLayout) itemView.findViewById(R.id.rlDelete);
        }
    }

    public interface Callback {

        public ReportPresenter getPresenter();
    }
}
