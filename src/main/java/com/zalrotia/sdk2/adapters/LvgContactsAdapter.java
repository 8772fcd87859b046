/*
 * Lists contacts as cards with avatar, role label, name, company and call and email buttons.
 * Button clicks go through CallClickListener and MailClickListener to the OnItemActionListener.
 * actualHolders records holders that have been bound and not yet recycled, so setVoipButtonColor
 * can retint the call buttons already on screen. isAllCallsEnabled makes later binds use the same
 * tint.
 */
package com.zalrotia.sdk2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk.utils.ImageUtils;
import com.zalrotia.sdk.utils.TextFormatterUtils;
import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk2.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import restmodule.models.ticket.Contact;

public class LvgContactsAdapter extends RecyclerView.Adapter<LvgContactsAdapter.ViewHolder> {

    private final List<Contact> contracts = new ArrayList<>();
    private OnItemActionListener mItemActionListener;
    /**
     * Filled on each bind and emptied on recycle, so it holds the holders currently showing rows.
     */
    private final List<ViewHolder> actualHolders = new ArrayList<>();
    /**
     * Starts true, so call buttons get the call color until setVoipButtonColor changes it.
     */
    private boolean isAllCallsEnabled = true;

    /**
     * Replaces the whole list rather than appending, then redraws every row.
     */
    public void add(List<Contact> contacts) {
        this.contracts.clear();
        this.contracts.addAll(contacts);
        notifyDataSetChanged();
    }

    public boolean isEmpty() {
        return contracts.isEmpty();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.claim_contract_big_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Recorded on every bind so setVoipButtonColor can reach this holder until onViewRecycled
        // removes it.
        actualHolders.add(holder);
        Contact item = contracts.get(position);
        if (item != null) {
            clearHolder(holder);
            ImageUtils.loadSmallUserAvatar(holder.contractorAvatar, item.getUserProfile(), R.drawable.layer_simple_user_account, R.drawable.layer_simple_user_account);
            // The role label is chosen by a case-insensitive match on the contact type; if none of
            // the three types matches, the label keeps its current text.
            if (Contact.ADJUSTER.equalsIgnoreCase(item.getContactType())) {
                holder.contractorType.setText(holder.contractorType.getContext().getString(R.string.adjuster));
            } else if (Contact.ESTIMATOR.equalsIgnoreCase(item.getContactType())) {
                holder.contractorType.setText(holder.contractorType.getContext().getString(R.string.estimator));
            } else if (Contact.OWNER.equalsIgnoreCase(item.getContactType())) {
                holder.contractorType.setText(holder.contractorType.getContext().getString(R.string.point_of_contact));
            }
            holder.contractorName.setText(TextFormatterUtils.contactDisplayedName(item));
            holder.contractorCompany.setText(item.getTenantName());
            // New listeners are made on each bind and hold the Contact of this row, so a reused
            // holder's buttons act on its current contact.
            holder.contractorCall.setOnClickListener(new CallClickListener(item));
            holder.contractorEmail.setOnClickListener(new MailClickListener(item));
            // Tints the call button from isAllCallsEnabled so newly bound rows match the setting.
            holder.contractorCall.setBackgroundTintList(ContextCompat.getColorStateList(holder.getContext(),
                    isAllCallsEnabled ? R.color.call_color : R.color.gray_light_light_color));
        }
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // Removes one entry for this holder so setVoipButtonColor stops updating views that
        // RecyclerView has reused.
        if (actualHolders.contains(holder)) {
            actualHolders.remove(holder);
        }
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return contracts.size();
    }

    @SuppressWarnings("unused")
    public void clear() {
        contracts.clear();
        notifyDataSetChanged();
    }

    @SuppressWarnings("unused")
    public void setVoipButtonColor(boolean isAllCallsEnabled) {
        this.isAllCallsEnabled = isAllCallsEnabled;
        for (ViewHolder holder : actualHolders) {
            holder.contractorCall.setBackgroundTintList(ContextCompat.getColorStateList(holder.getContext(), isAllCallsEnabled ? R.color.call_color : R.color.gray_light_light_color));
        }
    }

    public void setOnItemActionListener(OnItemActionListener itemActionListener) {
        this.mItemActionListener = itemActionListener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        protected CircleImageView contractorAvatar;
        protected TextView contractorType;
        protected TextView contractorName;
        protected TextView contractorCompany;
        protected View contractorCall;
        protected View contractorEmail;
        private Context context;

        public ViewHolder(View v) {
            super(v);
            context = v.getContext();
            contractorAvatar = v.findViewById(R.id.contractorAvatar);
            contractorType = v.findViewById(R.id.contractorType);
            contractorName = v.findViewById(R.id.contractorName);
            contractorCompany = v.findViewById(R.id.contractorCompany);
            contractorCall = v.findViewById(R.id.contractorCall);
            contractorEmail = v.findViewById(R.id.contractorEmail);

            TypefaceUtils.setTypeface(R.string.helveticaneue_roman, contractorType, contractorName, contractorCompany);
        }

        public Context getContext() {
            return context;
        }
    }

    public class CallClickListener implements View.OnClickListener {

        Contact contact;

        public CallClickListener(Contact item) {
            this.contact = item;
        }

        @Override
        public void onClick(View v) {
            // The listener is read at click time, so clicks do nothing while none is set.
            if (mItemActionListener != null) {
                mItemActionListener.onVoipCall(contact);
            }
        }
    }

    public class MailClickListener implements View.OnClickListener {

        Contact contact;

        public MailClickListener(Contact item) {
            this.contact = item;
        }

        @Override
        public void onClick(View v) {
            if (mItemActionListener != null) {
                mItemActionListener.onEmailSend(contact);
            }
        }
    }

    private void clearHolder(ViewHolder holder) {
    }

    /**
     * Gets the contact of the tapped row: onEmailSend for the email button and onVoipCall for the
     * call button.
     */
    public interface OnItemActionListener {

        void onEmailSend(Contact contract);

        void onVoipCall(Contact contract);

    }
}
