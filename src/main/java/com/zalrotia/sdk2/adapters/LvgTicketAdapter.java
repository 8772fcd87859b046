/*
 * Binds a paginated list of tickets to rows showing number, customer name, address and a coloured
 * status badge, plus a spinning load-more row. A map keyed by ticket local id records which
 * tickets are in the list: replace rebuilds it, clear empties it, and add uses it to skip tickets
 * already shown. updateClaim swaps in a ticket converted from a stored claim wherever the local id
 * matches. After default binding, each row is passed with its ticket to RemoteControl for further
 * changes.
 */
package com.zalrotia.sdk2.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.TextFormatterUtils;
import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.controllers.RemoteControl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import restmodule.models.ticket.Customer;
import restmodule.models.ticket.Ticket;

public class LvgTicketAdapter extends LvgBasePaginationAdapter<Ticket, LvgTicketAdapter.ItemViewHolder, LvgBasePaginationAdapter.DefaultLoadMoreViewHolder> {

    /**
     * Acts as a set of local ids now in the list; the Boolean value is always true and only the
     * keys are read.
     */
    private final HashMap<Long, Boolean> localTicketIdIntoItems = new HashMap<>();

    @Override
    protected ItemViewHolder onCreateItemViewHolder(ViewGroup parent) {
        return new ItemViewHolder(inflate(parent, R.layout.select_claim_item2), position -> {
            if (adapterClickListener != null) {
                adapterClickListener.onItemClick(position);
            }
        });
    }

    @Override
    public void replace(List<Ticket> tickets) {
        // The map is rebuilt from the new list only; tickets without a local id are still shown
        // but are not tracked, so a later add cannot match them.
        localTicketIdIntoItems.clear();

        for (Ticket ticket : tickets) {
            if (ticket.getLocalId() != null) {
                localTicketIdIntoItems.put(ticket.getLocalId(), true);
            }
        }

        super.replace(tickets);
    }

    @Override
    public void add(List<Ticket> tickets) {
        // Keeps only tickets with a local id not yet seen; each id is recorded as its ticket is
        // kept, so duplicates inside one batch are dropped too. With id 5 in the list and a batch
        // of 5, 7, null, 7, only the first 7 is added.
        List<Ticket> addToLists = new ArrayList<>();

        for (Ticket ticket : tickets) {
            Long ticketLocalId = ticket.getLocalId();
            if (ticketLocalId != null && !localTicketIdIntoItems.containsKey(ticketLocalId)) {
                localTicketIdIntoItems.put(ticketLocalId, true);
                addToLists.add(ticket);
            }
        }

        super.add(addToLists);
    }

    @Override
    public void clear() {
        localTicketIdIntoItems.clear();
        super.clear();
    }

    /**
     * The local-id map needs no change here, since a replacing ticket has the same local id as the
     * item it replaces.
     */
    public void updateClaim(Claims claim) {
        Ticket ticket = Claims.toTicket(claim);
        for (int i = 0; i < items.size(); i++) {
            // Every item whose local id matches is replaced, not only the first. Items without a
            // local id never match; the converted claim needs a non-null local id.
            if (ticket.getLocalId().equals(items.get(i).getLocalId())) {
                items.set(i, ticket);
                notifyItemChanged(i);
            }
        }
    }

    @Override
    protected DefaultLoadMoreViewHolder onCreateLoadMoreViewHolder(ViewGroup parent) {
        return new DefaultLoadMoreViewHolder(inflate(parent, R.layout.item_load_more));
    }

    @Override
    protected void onBindItemViewHolder(ItemViewHolder holder, int position) {
        final Ticket item = getItem(position);
        holder.tvNumber.setText(null);

        // This text is only seen where the holder made the debug view visible; the date is
        // formatted with a fixed US locale, so month names stay in English.
        String debugData = "Position: " + position +
                "\nDate: " + new SimpleDateFormat("ddMMMyy HH:mm", Locale.US).format(item.getUpdatedAt()) +
                "\nLocal Id: " + item.localId;
        holder.tvDebugData.setText(debugData);

        // An empty Customer is stored on the ticket itself, so the address and name calls below
        // and later binds do not meet a null customer.
        if (item.getCustomer() == null) {
            item.setCustomer(new Customer());
        }

        holder.tvAddress.setText(item.getCustomer().getAddress());
        holder.tvStatus.setText(item.getStatusText());
        holder.tvNumber.setText(TextFormatterUtils.ticketName(item));
        holder.tvName.setText(TextFormatterUtils.customerName(item, "No Name Assigned"));

        // A status outside these four cases leaves the text colour and background the recycled
        // view already had.
        switch (item.getTicketStatus()) {
            case TICKET_STATUS_OPEN:
                holder.tvStatus.setTextColor(ContextCompat.getColor(holder.tvStatus.getContext(), R.color.claim_open));
                holder.tvStatus.setBackgroundResource(R.drawable.status_shape_open);
                break;
            case TICKET_STATUS_PROGRESS:
                holder.tvStatus.setBackgroundResource(R.drawable.status_shape_pending);
                holder.tvStatus.setTextColor(ContextCompat.getColor(holder.tvStatus.getContext(), R.color.claim_pending));
                break;
            case TICKET_STATUS_CLOSED:
                holder.tvStatus.setBackgroundResource(R.drawable.status_shape_closed);
                holder.tvStatus.setTextColor(ContextCompat.getColor(holder.tvStatus.getContext(), R.color.claim_closed));
                break;
            case TICKET_STATUS_ASSIGNED:
                holder.tvStatus.setBackgroundResource(R.drawable.status_shape_assigned);
                holder.tvStatus.setTextColor(ContextCompat.getColor(holder.tvStatus.getContext(), R.color.claim_assigned));
                break;
        }


        // Called after all default binding so the remote hook receives a fully bound row; the
        // ticket is passed under the key ticket.
        HashMap<String, Object> map = new HashMap<>();
        map.put("ticket", item);
        RemoteControl.onRemoteAdapterControl(holder, map);
    }

    @Override
    protected void onBindLoadMoreViewHolder(DefaultLoadMoreViewHolder holder, int position) {
        // A new rotation is loaded and started on every bind and repeats without end.
        Animation rotation = AnimationUtils.loadAnimation(holder.ivLoadMoreProgress.getContext(),
                R.anim.spinner_rotation);
        rotation.setRepeatCount(Animation.INFINITE);
        holder.ivLoadMoreProgress.startAnimation(rotation);
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        private final View view;
        private final TextView tvName;
        private final TextView tvAddress;
        private final TextView tvNumber;
        private final TextView tvStatus;
        private final TextView tvDebugData;

        ItemViewHolder(View itemView, final OnAdapterClickListener adapterClickListener) {
            super(itemView);
            this.view = itemView;
            tvName = itemView.findViewById(R.id.customer_name);
            tvAddress = itemView.findViewById(R.id.address_of_ticket);
            tvNumber = itemView.findViewById(R.id.number_of_ticket);
            tvStatus = itemView.findViewById(R.id.status_of_ticket);
            tvDebugData = itemView.findViewById(R.id.tvDebugData);
            // Typefaces and the debug view's visibility are set once per holder, the debug view
            // being shown only in the staging environment.
            TypefaceUtils.setTypeface(R.string.helveticaneue_medium, tvNumber);
            TypefaceUtils.setTypeface(R.string.helveticaneue_regular, tvStatus, tvName);
            TypefaceUtils.setTypeface(R.string.helveticaneue_roman, tvAddress);
            tvDebugData.setVisibility(CommonSingleton.getInstance().isStagingEnvironment() ? View.VISIBLE : View.GONE);

            view.setOnClickListener(v -> adapterClickListener.onItemClick(getAdapterPosition()));
        }

        /**
         * These getters give code outside the class access to the row's views.
         */
        public View getView() {
            return view;
        }

        public TextView getTvName() {
            return tvName;
        }

        public TextView getTvStatus() {
            return tvStatus;
        }

        public TextView getTvAddress() {
            return tvAddress;
        }

        public TextView getTvNumber() {
            return tvNumber;
        }
    }
}
