/*
 * Fills list rows with share entries, each row showing a user's name, avatar and recipient email.
 * The adapter holds its own copy of the shares. A row's close box sends that row's share to
 * LvgSharesFragment.deleteShareFromList, and deleteTicketShare drops matching entries from the
 * copy and refreshes the rows. Rows are recycled through a ViewHolder stored in each view's tag.
 */
package com.zalrotia.sdk2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.common.base.MoreObjects;
import com.zalrotia.sdk.utils.ImageUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.common.LvgBaseApplication;
import com.zalrotia.sdk2.fragments.LvgSharesFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import restmodule.models.ticket.shares.ShareResponse;

public class ShareClaimAdapter extends BaseAdapter {

    /**
     * The adapter owns this list. The constructor adds the given entries to it, so later changes
     * to the caller's list do not reach the adapter.
     */
    private List<ShareResponse> sharedData = new ArrayList<>();
    private LayoutInflater mInflater;
    private LvgSharesFragment fragment;
    private Context context;

    public ShareClaimAdapter(Context context, List<ShareResponse> sharedData,
            LvgSharesFragment fragment) {

        mInflater = LayoutInflater.from(context);
        this.fragment = fragment;
        this.context = context;
        this.sharedData.addAll(sharedData);
    }

    @Override
    public int getCount() {
        return sharedData.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return sharedData.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A new row is inflated and its views are looked up once; a recycled row reuses the holder
        // kept in its tag. Either way, the data is bound again.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_share_claim, parent, false);
            holder = new ViewHolder();
            initViews(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        init(holder, sharedData.get(position), position);
        return convertView;
    }

    private void initViews(ViewHolder holder, View convertView) {
        holder.mName = (TextView) convertView.findViewById(R.id.customerN);
        holder.mEmail = (TextView) convertView.findViewById(R.id.email);
        holder.mCloseBox = convertView.findViewById(R.id.close_box);
        holder.icon = (CircleImageView) convertView.findViewById(R.id.avatar_icon);

        // Fonts are set here, once per inflated row, rather than on every bind.
        holder.mName.setTypeface(LvgBaseApplication.getTypeface(context,
                                                                context.getString(
                                                                        R.string.helveticaneue_roman)));

        holder.mEmail.setTypeface(LvgBaseApplication.getTypeface(context,
                                                                 context.getString(
                                                                         R.string.helveticaneue_medium)));
    }

    private void init(ViewHolder holder, ShareResponse item, int position) {
        setData(holder, item, position);
    }

    private void setData(ViewHolder holder, ShareResponse item, int position) {

        // The full name is shown only when the user and both name parts exist. Otherwise, for
        // example for a share with no user, the row reads Pending.
        if (item.getUser() != null && item.getUser()
                                          .getFirstName() != null && item.getUser()
                                                                         .getLastName() != null) {
            holder.mName.setText(item.getUser()
                                     .getFirstName() + " " + item.getUser()
                                                                 .getLastName());
        } else {
            holder.mName.setText("Pending");
        }

        // Without a user, the default avatar is set directly, which also clears any avatar left on
        // a recycled row.
        if (item.getUser() != null) {
            ImageUtils.loadSmallUserAvatar(holder.icon, item.getUser()
                                                            .getImageAvatar(),
                                           R.drawable.ic_user_vector);
        } else {
            holder.icon.setImageResource(R.drawable.ic_user_vector);
        }

        // A null recipient email becomes an empty string, so a recycled row never keeps an old
        // email.
        holder.mEmail.setText(MoreObjects.firstNonNull(item.getRecipientEmail(), ""));

        // A new listener on each bind carries this row's share, so a recycled row never deletes
        // the share it showed before.
        holder.mCloseBox.setOnClickListener(new DeleteUserClickListener(item));
    }

    public void deleteTicketShare(ShareResponse userShare) {

        // Removes every share whose id matches, not only the first. Removing through the iterator
        // allows entries to be dropped while looping.
        Iterator<ShareResponse> iterator = sharedData.iterator();
        while (iterator.hasNext()) {
            ShareResponse um = iterator.next();
            if (um.getId() == userShare.getId()) {
                iterator.remove();
            }
        }

        notifyDataSetChanged();
    }

    private static class ViewHolder {
        public TextView mName;
        public CircleImageView icon;
        public TextView mEmail;
        public View mCloseBox;
    }

    private final class DeleteUserClickListener implements View.OnClickListener {
        private ShareResponse userShared;

        private DeleteUserClickListener(ShareResponse userShare) {
            this.userShared = userShare;
        }

        @Override
        public void onClick(View v) {
            fragment.deleteShareFromList(userShared);
        }
    }
}
