/*
 * Shows each string of the given list as one TextView row, with the item id equal to the row's
 * position. A row handed back for reuse keeps the padding and text size it was built with and only
 * gets new text.
 */
package com.zalrotia.sdk.adapters;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * List adapter for the help tips of an assistance screen: one text row per tip.
 */
public class AssistanceHelpsAdapter extends BaseAdapter {
    private static final int TEXT_SIZE_SP = 14;
    private static final int PADDING_DP = 8;

    /**
     * Kept as given and not copied, so the adapter always reads the caller's current list.
     */
    private final List<String> messages;

    public AssistanceHelpsAdapter(List<String> messages) {
        this.messages = messages;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public String getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A reused row is expected to be a TextView made below, so padding and text size are set
        // only when a new row is created.
        TextView row = (TextView) convertView;
        if (row == null) {
            row = new TextView(parent.getContext());
            // dp to pixels: 8 dp at density 2.0 gives 16 px, and the cast drops the fraction, so
            // density 1.33 gives 10.64, which becomes 10.
            int padding = (int) (PADDING_DP * parent.getResources().getDisplayMetrics().density);
            row.setPadding(padding, padding, padding, padding);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
        }
        row.setText(getItem(position));
        return row;
    }
}
