/*
 * Lists claims as search results in a RecyclerView. Each row shows the ticket name, address,
 * status text, customer name and time since the last update. The status code chooses a text color
 * and a background shape, and the divider under a row is hidden only on the last one. The base
 * adapter supplies getItem, inflate and adapterClickListener. Row clicks pass the clicked position
 * to the listener if one is set.
 */
package com.zalrotia.sdk2.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.utils.TextFormatterUtils;
import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.utils.DateUtils;

import restmodule.models.ticket.Ticket;

public class LvgSearchAdapter extends LvgBaseAdapter<Claims, LvgSearchAdapter.ViewHolder> {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The lambda reads adapterClickListener when a click arrives. Rows created before a
        // listener was set still forward clicks, and with none set they do nothing.
        return new ViewHolder(inflate(parent, R.layout.select_claim_item_search), position -> {
            if (adapterClickListener != null) {
                adapterClickListener.onItemClick(position);
            }
        });
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Claims claim = getItem(position);
        claim.getReferenceUID();
        holder.tvNumber.setText(TextFormatterUtils.ticketName(claim));
        holder.tvAddress.setText(claim.getAddress());
        holder.tvStatus.setText(claim.getStatusText());
        holder.tvName.setText(TextFormatterUtils.customerName(claim, "No Name Assigned"));
        holder.tvClaimDate.setText(DateUtils.getTimeAgo(claim.getUpdatedAt()));

        // The divider is hidden only on the last row. With 5 items, position 4 gives 4 + 1 == 5
        // and the divider is GONE, while positions 0 to 3 stay VISIBLE. Setting it on every bind
        // restores the divider on a recycled row that was last before.
        holder.rlDivider.setVisibility((position + 1) == getItemCount() ? View.GONE : View.VISIBLE);

        // Each of the four status cases sets both the text color and the background shape, so a
        // recycled row takes on the current claim's status look.
        Ticket.TicketStatus ticketStatus = Ticket.TicketStatus.getTicketStatusByStatus(claim.getStatus());
        switch (ticketStatus) {
            case TICKET_STATUS_OPEN:
                holder.tvStatus.setTextColor(ContextCompat.getColor(holder.context, R.color.claim_open));
                holder.tvStatus.setBackgroundResource(R.drawable.status_shape_open);
                break;
            case TICKET_STATUS_PROGRESS:
                holder.tvStatus.setBackgroundResource(R.drawable.status_shape_pending);
                holder.tvStatus.setTextColor(ContextCompat.getColor(holder.context, R.color.claim_pending));
                break;
            case TICKET_STATUS_CLOSED:
                holder.tvStatus.setBackgroundResource(R.drawable.status_shape_closed);
                holder.tvStatus.setTextColor(ContextCompat.getColor(holder.context, R.color.claim_closed));
                break;
            case TICKET_STATUS_ASSIGNED:
                holder.tvStatus.setBackgroundResource(R.drawable.status_shape_assigned);
                holder.tvStatus.setTextColor(ContextCompat.getColor(holder.context, R.color.claim_assigned));
                break;
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * The item view's context, kept so that color lookups during bind need no extra call.
         */
        private final Context context;
        private final TextView tvName;
        private final TextView tvAddress;
        private final TextView tvNumber;
        private final TextView tvStatus;
        private final TextView tvClaimDate;
        private final RelativeLayout rlDivider;

        public ViewHolder(View itemView, LvgBaseAdapter.OnAdapterClickListener onAdapterClickListener) {
            super(itemView);

            context = itemView.getContext();
            tvName = (TextView) itemView.findViewById(R.id.customer_name);
            tvAddress = (TextView) itemView.findViewById(R.id.address_of_ticket);
            tvNumber = (TextView) itemView.findViewById(R.id.number_of_ticket);
            tvStatus = (TextView) itemView.findViewById(R.id.status_of_ticket);
            tvClaimDate = (TextView) itemView.findViewById(R.id.claim_date);
            rlDivider = (RelativeLayout) itemView.findViewById(R.id.rlDivider);

            // Fonts depend only on the row, so they are applied once per holder instead of on
            // every bind.
            TypefaceUtils.setTypeface(R.string.helveticaneue_medium, tvNumber);
            TypefaceUtils.setTypeface(R.string.helveticaneue_regular, tvStatus, tvName);
            TypefaceUtils.setTypeface(R.string.helveticaneue_roman, tvAddress);

            // The position is read with getAdapterPosition at click time, so it follows changes
            // made to the list after binding.
            itemView.setOnClickListener(view -> {
                if (onAdapterClickListener != null) {
                    onAdapterClickListener.onItemClick(getAdapterPosition());
                }
            });
        }

    }
}
