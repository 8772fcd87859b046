/*
 * Shows one checkbox row per option, checked from option.isSelected. A tap on the row's click view
 * does not change the option itself. It passes the option and the opposite of its current state to
 * listener, and the shown checkbox only follows isSelected on the next bind, as
 * ReportAnswersAdapter's callback does after storing it.
 */
package com.zalrotia.sdk2.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk2.R;

import java.util.List;

import restmodule.models.ticket.report.ReportModel;

public class ReportOptionsCheckboxAdapter extends LvgBaseAdapter<ReportModel.Options, ReportOptionsCheckboxAdapter.ViewHolder> {
    public OnOptionChecked listener;

    public ReportOptionsCheckboxAdapter(List<ReportModel.Options> options, OnOptionChecked listener) {
        super(options);
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_report_options_checkbox, parent, false);
        return new ViewHolder(this, view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ReportModel.Options option = items.get(position);

        // Set from the model on each bind, so a recycled checkbox never keeps another option's
        // state.
        holder.checkbox.setChecked(option.isSelected);
        holder.checkbox.setText(option.optionName);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final AppCompatCheckBox checkbox;

        public ViewHolder(ReportOptionsCheckboxAdapter adapter, View view) {
            super(view);
            TextView click = view.findViewById(R.id.click);
            checkbox = view.findViewById(R.id.checkbox);

            click.setOnClickListener(v -> {
                // Looked up at tap time, so the option matches the row's current position.
                ReportModel.Options option = adapter.items.get(getAdapterPosition());

                if (adapter.listener != null)
                    adapter.listener.onCheckedChanged(option, !option.isSelected);
            });
        }
    }

    public interface OnOptionChecked {
        void onCheckedChanged(ReportModel.Options option, boolean newValue);
    }
}
