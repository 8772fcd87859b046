/*
 * Lists report photos, each with an editable title field, and keeps three places in step: the
 * Photo models, the AdapterCallback and the presenter's reportPhotoData. On bind the title comes
 * from the Photo, or from the presenter's data when it holds a non-empty title for the same uuid
 * hash. Edits typed into a field are reported to the callback with the photo's uuid hash and
 * written back to the Photo. The holder's isTextChangeListenerEnabled flag keeps titles set by
 * code during binding from being reported as edits.
 */
package com.zalrotia.sdk2.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.utils.ImageUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.event.ReportAdapterTouchEvent;
import com.zalrotia.sdk2.controllers.ui.ReportPresenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import restmodule.models.ticket.photos.Photo;
import restmodule.net.wrappers.ReportWrapper;

public class ReportTitleAdapter extends RecyclerView.Adapter<ReportTitleAdapter.ViewHolder> {
    private static final String TAG = "ReportTitleAdapter";

    /**
     * This is the caller's list itself, not a copy. The constructor casts it, so it must be an
     * ArrayList, and getItems hands the same object back.
     */
    private final ArrayList<Photo> photos;

    public List<Photo> getItems() {
        return photos;
    }

    private final AdapterCallback callback;

    public ReportTitleAdapter(final List<Photo> photos, final AdapterCallback callback) {
        this.photos = (ArrayList) photos;
        this.callback = callback;
    }

    @Override
    public ReportTitleAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                                        .inflate(R.layout.item_report_title_adapter, parent, false);
        return new ViewHolder(view, this);
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    public Photo getItem(int position) {
        return photos.get(position);
    }

    @Override
    public void onBindViewHolder(final ReportTitleAdapter.ViewHolder holder, final int position) {
        if (holder.getItemViewType() == ViewHolder.TYPE_TITLE) {
            final boolean isEven = (position % 2 == 0);
            holder.divider.setVisibility(isEven ? View.GONE : View.VISIBLE);
        }
        final Photo photo = getItem(position);
        ImageUtils.loadPhotoImage(holder.ivPhoto, photo);
        // Turned off so the setText calls below are not sent to the callback as user edits. It is
        // turned back on once the presenter's titles have been applied.
        holder.isTextChangeListenerEnabled = false;
        final String title = (String) photo.getTitle();
        if (TextUtils.isEmpty(title)) {
            holder.etTitle.setText(
                    holder.getItemViewType() == ViewHolder.TYPE_TITLE ? LvgApplication.toString(
                            R.string.no_description) : "");
        } else {
            holder.etTitle.setText(title);
            // A stored title is reported to the callback on every bind, so the callback learns
            // each bound photo's title even if it is never edited.
            if (callback != null) {
                callback.onTextChanged(photo.getUuidHash(), title);
            }
        }
        // A non-empty title in the presenter's reportPhotoData with a matching uuid hash replaces
        // the one just shown, and the cursor is put after its last character. If several entries
        // match, the last non-empty one wins.
        if (callback != null && callback.getPresenter() != null && callback.getPresenter()
                                                                           .reportPhotoData != null) {
            for (ReportWrapper.ReportPhotos photoDat : callback.getPresenter()
                                                               .reportPhotoData) {
                if (photoDat.getUuidHash()
                            .equals(photo.getUuidHash())) {
                    final String nuTitle = photoDat.getTitle();
                    if (!TextUtils.isEmpty(nuTitle)) {
                        holder.etTitle.setText(nuTitle);
                        holder.etTitle.setSelection(nuTitle.length());
                    }
                }
            }
        }
        holder.isTextChangeListenerEnabled = true;
        // Only the last row shows the dummy view; for example, with 5 items only position 4 does.
        if (position == (getItemCount() - 1)) {
            holder.dummy.setVisibility(View.VISIBLE);
        } else {
            holder.dummy.setVisibility(View.GONE);
        }
    }

    /**
     * Copies titles from the given report data onto photos with the same uuid hash. In the map, a
     * later entry with a repeated uuid hash replaces an earlier one, and photos with no entry keep
     * their title. Only the models change, so rows show the new titles when they are next bound.
     */
    public void updateTitleForEach(final ArrayList<ReportWrapper.ReportPhotos> nuData) {
        final Map<String, ReportWrapper.ReportPhotos> nuDataMap = new HashMap<>();
        for (final ReportWrapper.ReportPhotos nuItem : nuData) {
            nuDataMap.put(nuItem.getUuidHash(), nuItem);
        }
        for (final Photo yesPhoto : photos) {
            if (nuDataMap.containsKey(yesPhoto.getUuidHash())) {
                final ReportWrapper.ReportPhotos nuItem = nuDataMap.get(yesPhoto.getUuidHash());
                if (nuItem != null) {
                    yesPhoto.setTitle(nuItem.getTitle());
                }
            }
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private static final int TYPE_TITLE = 1;

        private final Context context;
        private final TextView dummy;
        private final ImageView ivPhoto;
        private final ImageView divider;
        private final EditText etTitle;
        private final ReportTitleAdapter adapter;
        private boolean isTextChangeListenerEnabled;

        public ViewHolder(final View itemView, final ReportTitleAdapter adapter) {
            super(itemView);
            this.adapter = adapter;
            context = itemView.getContext();
            dummy = (TextView) itemView.findViewById(R.id.dummy);
            ivPhoto = (ImageView) itemView.findViewById(R.id.ivPhoto);
            divider = (ImageView) itemView.findViewById(R.id.divider);
            etTitle = (EditText) itemView.findViewById(R.id.etTitle);
            // Every touch on the row root posts a ReportAdapterTouchEvent. Returning false lets
            // the touch carry on to normal handling.
            itemView.findViewById(R.id.reportRootTitleAdapter)
                    .setOnTouchListener((v, event) -> {
                        EventBus.getDefault()
                                .post(new ReportAdapterTouchEvent());
                        return false;
                    });
            etTitle.setOnTouchListener((v, event) -> {
                // While a press is in progress on a focused field, the parent is asked not to
                // intercept, so the field keeps the gesture instead of the list scrolling. On
                // release, interception is allowed again and the callback gets the field, its
                // focus state and the holder's position.
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    v.getParent()
                     .requestDisallowInterceptTouchEvent(v.isFocused());
                } else {
                    v.getParent()
                     .requestDisallowInterceptTouchEvent(false);
                    if (ViewHolder.this.adapter.callback != null) {
                        ViewHolder.this.adapter.callback.onTextFieldFocusChanged((EditText) v,
                                v.isFocused(),
                                getAdapterPosition());
                    }
                }
                return false;
            });
            etTitle.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // User edits go to the callback only while the flag is on, that is, outside
                    // the bind step.
                    if (ViewHolder.this.adapter.callback != null && isTextChangeListenerEnabled) {
                        ViewHolder.this.adapter.callback.onTextChanged(ViewHolder.this.adapter.getItem(
                                getAdapterPosition())
                                                                                               .getUuidHash(),
                                s.toString());
                    }
                    // The text is always written into the Photo's title so the model matches the
                    // field. The flag is cleared around the write and left on afterwards.
                    isTextChangeListenerEnabled = false;
                    ViewHolder.this.adapter.getItem(getAdapterPosition())
                                           .setTitle(s.toString());
                    isTextChangeListenerEnabled = true;
                }
            });
        }

        public Context getContext() {
            return context;
        }
    }

    public interface AdapterCallback {

        void onTextChanged(String uuidHash, String nuTitle);

        void onTextFieldFocusChanged(final EditText editText,
                                     final boolean hasFocus,
                                     final int position);

        ReportPresenter getPresenter();
    }
}
