/*
 * Binds paged notes for a customer into a RecyclerView with two kinds of rows. Note rows show the
 * author name, relative creation time, content and avatar. A separate load-more row shows a
 * spinning progress image. The base notes adapter supplies getItem, getAuthorName, inflate and
 * adapterClickListener, and this class only creates and fills the two holder types.
 */
package com.zalrotia.sdk2.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk.utils.ImageUtils;
import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.utils.DateUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import restmodule.models.ticket.Author;
import restmodule.models.ticket.Customer;
import restmodule.models.ticket.notes.Note;

public class LvgNotesAdapter extends LvgBaseNotesAdapter<LvgNotesAdapter.ItemViewHolder, LvgBasePaginationAdapter.DefaultLoadMoreViewHolder> {

    public LvgNotesAdapter(Customer customer) {
        super(customer);
    }

    @Override
    protected ItemViewHolder onCreateItemViewHolder(ViewGroup parent) {
        // The lambda reads adapterClickListener when the click happens. A listener set after rows
        // were created still receives clicks, and with none set, clicks are dropped.
        return new ItemViewHolder(inflate(parent, R.layout.list_item_notes), position -> {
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
        holder.nameTv.setText(getAuthorName(note, holder.nameTv.getContext()));
        holder.timeTv.setText(DateUtils.getTimeAgo(note.getCreatedAt().getTime()));
        holder.commentTv.setText(note.getContent());

        Author author = note.getAuthor();
        ImageUtils.showAvatar(holder.profileAvatar, author, R.drawable.ic_user_vector);
    }

    @Override
    protected void onBindLoadMoreViewHolder(LvgBasePaginationAdapter.DefaultLoadMoreViewHolder holder, int position) {
        // A fresh rotation is loaded on every bind of the load-more row. The INFINITE repeat count
        // keeps it turning for as long as the animation runs on this view.
        Animation animation = AnimationUtils.loadAnimation(holder.ivLoadMoreProgress.getContext(), R.anim.spinner_rotation);
        animation.setRepeatCount(Animation.INFINITE);
        holder.ivLoadMoreProgress.startAnimation(animation);
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {

        private final TextView nameTv;
        private final TextView commentTv;
        private final TextView timeTv;
        private final CircleImageView profileAvatar;

        ItemViewHolder(View itemView, LvgBaseAdapter.OnAdapterClickListener onAdapterClickListener) {
            super(itemView);

            nameTv = (TextView) itemView.findViewById(R.id.whom_name);
            // In this layout the note content goes into the view whose id is claimAddress.
            commentTv = (TextView) itemView.findViewById(R.id.claimAddress);
            timeTv = (TextView) itemView.findViewById(R.id.time);
            profileAvatar = (CircleImageView) itemView.findViewById(R.id.profile_avatar);

            // All three text views share one typeface, applied once per holder rather than per
            // bind.
            TypefaceUtils.setTypeface(R.string.helveticaneue_roman, nameTv, commentTv, timeTv);

            // getAdapterPosition is read at click time, so the reported position follows inserts
            // and removals made after the row was bound.
            itemView.setOnClickListener(view -> onAdapterClickListener.onItemClick(getAdapterPosition()));
        }
    }
}
