/*
 * Binds paged customer notes into a RecyclerView for the self-service screen. It has note rows
 * with the author's name, avatar, relative creation time and message, plus a load-more row with a
 * spinning progress image. The base notes adapter supplies getItem, getAuthorName, inflate and
 * adapterClickListener, and this class creates and fills the two holder kinds. Clicking a note row
 * forwards its current position to the adapter's listener when one is set.
 */
package com.zalrotia.sdk2.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk.utils.ImageUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.utils.DateUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import restmodule.models.profile.UserProfile;
import restmodule.models.ticket.Customer;
import restmodule.models.ticket.notes.Note;

public class LvgSelfServiceNotesAdapter extends LvgBaseNotesAdapter<LvgSelfServiceNotesAdapter.ItemViewHolder, LvgBasePaginationAdapter.DefaultLoadMoreViewHolder> {

    public LvgSelfServiceNotesAdapter(Customer customer) {
        super(customer);
    }

    @Override
    protected ItemViewHolder onCreateItemViewHolder(ViewGroup parent) {
        // The lambda checks adapterClickListener when a click happens, so a listener set later
        // still works, and with none set, clicks are dropped.
        return new ItemViewHolder(inflate(parent, R.layout.item_self_service_note), position -> {
            if (adapterClickListener != null) {
                adapterClickListener.onItemClick(position);
            }
        });
    }

    @Override
    protected LvgBasePaginationAdapter.DefaultLoadMoreViewHolder onCreateLoadMoreViewHolder(ViewGroup parent) {
        return new LvgBasePaginationAdapter.DefaultLoadMoreViewHolder(inflate(parent, R.layout.item_load_more));
    }

    @Override
    protected void onBindItemViewHolder(ItemViewHolder holder, int position) {

        Note note = getItem(position);
        UserProfile author = note.getAuthor();

        holder.tvContactName.setText(getAuthorName(note, holder.tvContactName.getContext()));


        // The avatar is loaded only when the author exists and has an image avatar. Otherwise the
        // placeholder icon is set explicitly, which also replaces any picture left on a recycled
        // row by an earlier note.
        if(author != null && author.getImageAvatar() != null) {
            ImageUtils.loadSmallUserAvatar(holder.ivContactAvatar, author, R.drawable.ic_user_vector, R.drawable.ic_user_vector);
        } else {
            holder.ivContactAvatar.setImageResource(R.drawable.ic_user_vector);
        }

        holder.tvNoteDate.setText(DateUtils.getTimeAgo(note.getCreatedAt().getTime()));
        holder.tvMessage.setText(note.getContent());
    }

    @Override
    protected void onBindLoadMoreViewHolder(LvgBasePaginationAdapter.DefaultLoadMoreViewHolder holder, int position) {
        // A new rotation is loaded each time the load-more row binds, with an INFINITE repeat
        // count so it keeps turning while the animation runs.
        Animation animation = AnimationUtils.loadAnimation(holder.ivLoadMoreProgress.getContext(), R.anim.spinner_rotation);
        animation.setRepeatCount(Animation.INFINITE);
        holder.ivLoadMoreProgress.startAnimation(animation);
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {

        private final TextView tvContactName;
        private final TextView tvMessage;
        private final TextView tvNoteDate;
        private final CircleImageView ivContactAvatar;


        ItemViewHolder(View itemView, LvgBaseAdapter.OnAdapterClickListener onAdapterClickListener) {
            super(itemView);
            tvContactName = (TextView) itemView.findViewById(R.id.tvContactName);
            tvMessage = (TextView) itemView.findViewById(R.id.tvMessage);
            tvNoteDate = (TextView) itemView.findViewById(R.id.tvNoteDate);
            ivContactAvatar = (CircleImageView) itemView.findViewById(R.id.ivContactAvatar);

            // The listener passed in is the null-checking lambda from onCreateItemViewHolder. It
            // receives the position read at click time, not the position at bind time.
            itemView.setOnClickListener(view -> onAdapterClickListener.onItemClick(getAdapterPosition()));
        }

    }
}
