/*
 * Shows a list of claims in a ListView-style widget, one row per claim with ticket name, address,
 * status, customer name and time since the last update. The adapter keeps its own ArrayList, which
 * the constructor fills and notifyUpdates replaces wholesale before asking the widget to redraw.
 * getView reuses recycled rows through a ViewHolder stored in the row's tag. Because of that,
 * views are looked up and fonts set once per inflated row, and each bind only changes text and
 * colors.
 */
package com.zalrotia.sdk2.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.utils.TextFormatterUtils;
import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

import restmodule.models.ticket.Ticket;

public class LvgHistoryAdapter extends BaseAdapter {

    /**
     * The adapter's own list rather than the caller's, so later changes to the list passed in do
     * not reach the adapter until notifyUpdates is called with them.
     */
    private final List<Claims> claims = new ArrayList<>();

    public LvgHistoryAdapter(List<Claims> claims) {
        // A null argument leaves the adapter empty, so getCount returns zero.
        if (claims != null) {
            this.claims.addAll(claims);
        }
    }

    public void notifyUpdates(List<Claims> claims){
        // Clearing first makes this a replacement of the whole content, not an append.
        this.claims.clear();
        this.claims.addAll(claims);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return claims.size();
    }

    @Override
    public Claims getItem(int position) {
        return claims.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the row's place in the list rather than
        // the claim it shows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means there is no row to recycle, so one is inflated and its holder
        // attached as the tag. Otherwise the holder attached here earlier is read back from the
        // tag.
        if (convertView == null){
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_claim_item_history, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        holder.fill(claims.get(position));

        return convertView;
    }

    private static class ViewHolder {
        private final TextView tvName;
        private final TextView tvAddress;
        private final TextView tvNumber;
        private final TextView tvStatus;
        private final TextView tvClaimDate;

        ViewHolder(View itemView) {
            tvName = (TextView) itemView.findViewById(R.id.customer_name);
            tvAddress = (TextView) itemView.findViewById(R.id.address_of_ticket);
            tvNumber = (TextView) itemView.findViewById(R.id.number_of_ticket);
            tvStatus = (TextView) itemView.findViewById(R.id.status_of_ticket);
            tvClaimDate = (TextView) itemView.findViewById(R.id.claim_date);

            // Typefaces depend only on the row, not on the claim, so they are applied once when
            // the holder is built rather than on every fill.
            TypefaceUtils.setTypeface(R.string.helveticaneue_medium, tvNumber);
            TypefaceUtils.setTypeface(R.string.helveticaneue_regular, tvStatus, tvName);
            TypefaceUtils.setTypeface(R.string.helveticaneue_roman, tvAddress);
        }

        void fill(Claims claim) {
            tvNumber.setText(TextFormatterUtils.ticketName(claim));
            tvAddress.setText(claim.getAddress());
            tvStatus.setText(claim.getStatusText());
            tvName.setText(TextFormatterUtils.customerName(claim, "No Name Assigned"));
            tvClaimDate.setText(DateUtils.getTimeAgo(claim.getUpdatedAt()));

            // The status code picks one of four styles. Each case sets both the background shape
            // and the text color, so a recycled row shows the new claim's status look instead of
            // the one it had before.
            Ticket.TicketStatus ticketStatus = Ticket.TicketStatus.getTicketStatusByStatus(claim.getStatus());
            switch (ticketStatus) {
                case TICKET_STATUS_OPEN:
                    tvStatus.setBackgroundResource(R.drawable.status_shape_open);
                    tvStatus.setTextColor(ContextCompat.getColor(tvStatus.getContext(), R.color.claim_open));
                    break;
                case TICKET_STATUS_PROGRESS:
                    tvStatus.setBackgroundResource(R.drawable.status_shape_pending);
                    tvStatus.setTextColor(ContextCompat.getColor(tvStatus.getContext(), R.color.claim_pending));
                    break;
                case TICKET_STATUS_CLOSED:
                    tvStatus.setBackgroundResource(R.drawable.status_shape_closed);
                    tvStatus.setTextColor(ContextCompat.getColor(tvStatus.getContext(), R.color.claim_closed));
                    break;
                case TICKET_STATUS_ASSIGNED:
                    tvStatus.setBackgroundResource(R.drawable.status_shape_assigned);
                    tvStatus.setTextColor(ContextCompat.getColor(tvStatus.getContext(), R.color.claim_assigned));
                    break;
            }
        }

    }

}
