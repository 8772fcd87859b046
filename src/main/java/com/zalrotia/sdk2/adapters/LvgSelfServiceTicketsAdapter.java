/*
 * Shows self-service tickets as RecyclerView rows, each with a name, relative creation time,
 * contact name, an optional thumbnail and closed-state styling. Tickets handed to add are first
 * sorted newest first by creation time. Each row holder finds its views once and forwards clicks,
 * by current adapter position, to the adapter's click listener, which may be null.
 */
package com.zalrotia.sdk2.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.ImageUtils;
import com.zalrotia.sdk.utils.TextFormatterUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.utils.DateUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import restmodule.models.profile.UserProfile;
import restmodule.models.ticket.Contact;
import restmodule.models.ticket.Ticket;

public class LvgSelfServiceTicketsAdapter extends LvgBaseAdapter<Ticket, LvgSelfServiceTicketsAdapter.ViewHolder> {

    /**
     * Compares the second ticket against the first, so later createdAt values sort earlier; for
     * creation times 10 and 20 the ticket at 20 comes first.
     */
    private final Comparator<Ticket> ticketComparator =
            (Ticket claims1, Ticket claims2) -> claims2.getCreatedAt().compareTo(claims1.getCreatedAt());

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The listener field is read at click time, so a listener set after rows exist still gets
        // clicks, and with none set clicks are ignored.
        return new ViewHolder(inflate(parent, R.layout.item_self_service_claim), position -> {
            if (adapterClickListener != null) {
                adapterClickListener.onItemClick(position);
            }
        });
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final Ticket item = getItem(position);

        // A row shows the image view when either a remote thumbnail URL or a local thumbnail is
        // present, and the no-content text otherwise.
        boolean isShowAttachment = !TextUtils.isEmpty(item.getThumbnailUrl()) || !TextUtils.isEmpty(item.localThumbnail);

        // Drops the previous bitmap of a recycled row so it does not show another ticket's image
        // while the new one loads or when none is loaded.
        holder.clear();

        holder.tvClaimName.setText(TextFormatterUtils.ticketName(item));
        holder.tvClaimDate.setText(DateUtils.getTimeAgo(item.getCreatedAt().getTime()));

        // The point of contact wins over the owner and is marked as an owner contact before
        // formatting; the empty text in the last branch keeps a recycled row from showing a former
        // name.
        if (item.getPointOfContact() != null) {
            Contact pointOfContact = UserProfile.castToContact(item.getPointOfContact());
            pointOfContact.setContactType(Contact.OWNER);
            String pointOfContactDisplayName = TextFormatterUtils.contactDisplayedName(pointOfContact);
            holder.tvOwnerName.setText(pointOfContactDisplayName);
        } else if (item.getOwner() != null) {
            String ownerDisplayedName =
                    TextFormatterUtils.contactDisplayedName(UserProfile.castToContact(item.getOwner()));
            holder.tvOwnerName.setText(ownerDisplayedName);
        } else {
            holder.tvOwnerName.setText("");
        }

        holder.tvNoContent.setVisibility(isShowAttachment ? View.GONE : View.VISIBLE);
        holder.ivClaimContent.setVisibility(isShowAttachment ? View.VISIBLE : View.GONE);

        if (isShowAttachment) {
            ImageUtils.loadTicketThumb(holder.ivClaimContent, item);
        }

        boolean isClosedTicketsFeatureEnabled = CommonSingleton.getInstance().getLvgConf().isClosedTicketsFeatureEnabled();
        boolean doNotServeClosedTickets = item.isDoNotServeClosedTickets();
        // status 300 marks a closed ticket
        boolean isClaimClosed = item.getStatus() != null && item.getStatus() == 300;

        // Closed styling needs all three: closed status, the feature enabled in the configuration
        // and the ticket's own flag; both branches set the background so recycled rows are reset.
        if (isClaimClosed && isClosedTicketsFeatureEnabled && doNotServeClosedTickets) {
            holder.tvStatus.setVisibility(View.VISIBLE);
            holder.rootView.setBackground(holder.context.getResources().getDrawable(R.color.closed_ticket_background_color));
        } else {
            holder.tvStatus.setVisibility(View.GONE);
            holder.rootView.setBackground(holder.context.getResources().getDrawable(R.color.white));
        }
    }

    @Override
    public void add(List<Ticket> vData) {
        // Sorts the given list itself, so the caller sees it reordered, then hands it to the base
        // add.
        Collections.sort(vData, ticketComparator);
        super.add(vData);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private final Context context;
        private final LinearLayout rootView;
        private final ImageView ivClaimContent;
        private final TextView tvClaimName;
        private final TextView tvClaimDate;
        private final TextView tvOwnerName;
        private final TextView tvNoContent;
        private final TextView tvStatus;

        private ViewHolder(View itemView, final OnAdapterClickListener adapterClickListener) {
            super(itemView);
            context = itemView.getContext();

            rootView = itemView.findViewById(R.id.rootView);
            ivClaimContent = itemView.findViewById(R.id.ivClaimContent);
            tvClaimName = itemView.findViewById(R.id.tvClaimName);
            tvClaimDate = itemView.findViewById(R.id.tvClaimDate);
            tvOwnerName = itemView.findViewById(R.id.tvOwnerName);
            tvNoContent = itemView.findViewById(R.id.tvNoContent);
            tvStatus= itemView.findViewById(R.id.tvStatus);
            // The position is read when the row is clicked, not when it was bound, so it follows
            // any moves since binding.
            itemView.setOnClickListener(v -> adapterClickListener.onItemClick(getAdapterPosition()));
        }

        private void clear() {
            ivClaimContent.setImageBitmap(null);
        }
    }
}
