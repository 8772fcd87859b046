/*
 * ListView adapter for audio recording rows. getView inflates the row layout when no recycled view
 * is offered and caches its seven views in a ViewHolder tag. For both new and recycled rows it
 * then binds through init, which passes straight on to setData. setData writes the claim number,
 * date, length and sync percentage from an AudioEntity into the cached text views.
 */
package com.zalrotia.sdk2.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.model.AudioEntity;

public class AudioViewAdapter extends BaseAdapter {


    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            // The inflater is taken from the parent's context on each inflation, since the adapter
            // keeps no Context of its own.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.lvg_audio_view_list_item, parent, false);
            holder = new ViewHolder();
            initViews(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        init(holder, null);
        return convertView;
    }

    private void initViews(ViewHolder holder, View convertView) {
        holder.mTime = (TextView) convertView.findViewById(R.id.time);
        holder.mLength = (TextView) convertView.findViewById(R.id.length);
        holder.mClaimName = (TextView) convertView.findViewById(R.id.customerN);
        holder.mProgress = (TextView) convertView.findViewById(R.id.progress);
        holder.mSyncTv = (TextView) convertView.findViewById(R.id.sync_tv);
        holder.mClaimTv = (TextView) convertView.findViewById(R.id.claimName);
        holder.mainBox = convertView.findViewById(R.id.main_box);

        // The typeface is applied to the six text views once, at inflation, so recycled rows keep
        // it without being set again.
        TypefaceUtils.setTypeface(R.string.helveticaneue_roman,
                holder.mTime, holder.mLength,
                holder.mClaimName, holder.mProgress,
                holder.mSyncTv,
                holder.mClaimTv);
    }

    private void init(ViewHolder holder, AudioEntity data) {
        setData(holder, data);
    }

    private void setData(ViewHolder holder, AudioEntity data) {

        // Labels are built by concatenation: a claim number of 42 shows as "Claim #42", and a sync
        // value of 45 shows as "45%".
        holder.mClaimName.setText("Claim #" + data.getClaimNumber());
        holder.mTime.setText(data.getDate());
        holder.mLength.setText(data.getVideoLength());
        holder.mProgress.setText(data.getSyncPersent() + "%");


    }

    /**
     * Static, so a holder keeps no reference to the adapter; its fields are filled only by
     * initViews.
     */
    private static class ViewHolder {
        TextView mTime;
        TextView mLength;
        TextView mClaimName;
        TextView mProgress;
        TextView mSyncTv;
        TextView mClaimTv;
        View mainBox;

    }
}
