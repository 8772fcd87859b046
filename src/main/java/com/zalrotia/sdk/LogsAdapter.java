/*
 * List adapter that shows each string of the given log list as one row, reusing row views through
 * a tagged view holder.
 */
package com.zalrotia.sdk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrotia.sdk2.R;

import java.util.List;

/**
 * Adapter that shows log lines in a list.
 */
public class LogsAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<String> mLogs;

    public LogsAdapter(Context context, List<String> logs) {
        mInflater = LayoutInflater.from(context);
        // Keeps the caller's list itself, so rows show later changes to it once the adapter is
        // told its data changed.
        mLogs = logs;
    }

    @Override
    public int getCount() {
        return mLogs.size();
    }

    @Override
    public Object getItem(int i) {
        return mLogs.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A new row is inflated and its text view looked up once; recycled rows take the holder
        // from the tag instead of searching again.
        if (view == null) {
            view = mInflater.inflate(R.layout.item_logs, null);
            holder = new ViewHolder();
            holder.log = view.findViewById(R.id.log_txt);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.log.setText(mLogs.get(position));

        return view;
    }

    private static class ViewHolder {
        TextView log;
    }
}
