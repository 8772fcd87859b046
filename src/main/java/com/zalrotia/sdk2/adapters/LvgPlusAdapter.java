/*
 * Base for RecyclerView adapters whose rows are model items followed by one extra "plus" row,
 * marked in the items list by a null entry. The constructor, add and clear each leave a single
 * null at the end. getItemViewType maps that null to the plus type and every other entry to the
 * item type. onCreateViewHolder and onBindViewHolder are final and dispatch between the two kinds
 * of rows. Subclasses create and bind item holders, while the plus holder is built here and routes
 * its clicks through adapterItemClickListener to the listener given to setItemClickListener.
 */
package com.zalrotia.sdk2.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk2.R;

import java.util.ArrayList;
import java.util.List;

public abstract class LvgPlusAdapter<M, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The two type values only need to differ. Any other viewType reaching onCreateViewHolder
     * throws IllegalArgumentException.
     */
    private static final int VIEW_TYPE_PLUS = 1;
    private static final int VIEW_TYPE_ITEM = 2;

    /**
     * Models fill positions 0 to size minus 2, and the last position holds the plus entry. For
     * example, after add with three models, getItemCount is 4, position 3 is the plus row, and
     * getItem(3) returns null.
     */
    protected final List<M> items = new ArrayList<>();
    protected OnItemClickListener itemClickListener;

    protected static View inflate(ViewGroup parent, int layoutId) {
        return LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
    }

    /**
     * Looks up itemClickListener at click time, so a listener set after holders exist still gets
     * clicks, and clicks are ignored while none is set.
     */
    protected final OnItemClickListener adapterItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(view, position);
            }
        }
    };

    protected abstract VH createItemViewHolder(ViewGroup parent, int viewType);

    protected abstract void onBindItemViewHolder(VH holder, int position);

    /**
     * Does nothing by default. A subclass can override it to fill the plus row.
     */
    protected void onBindPlusViewHolder(LvgPlusAdapter.PlusViewHolder holder, int position) {

    }

    // The trailing null entry stands for the "plus" item
    LvgPlusAdapter() {
        items.add(null);
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry is the only marker of the plus row, so a null model passed to add would
        // also be shown as a plus row.
        return items.get(position) == null ? VIEW_TYPE_PLUS : VIEW_TYPE_ITEM;
    }

    public M getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_PLUS:
                return new PlusViewHolder(inflate(parent, R.layout.lvg_claim_item_plus), adapterItemClickListener);
            case VIEW_TYPE_ITEM:
                return createItemViewHolder(parent, viewType);
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatch is by holder class, not view type. Every holder that is not a PlusViewHolder is
        // cast to VH, so createItemViewHolder has to return a VH.
        if (holder instanceof PlusViewHolder) {
            onBindPlusViewHolder((PlusViewHolder) holder, position);
        } else {
            onBindItemViewHolder((VH)holder, position);
        }
    }

    public void add(List<M> items) {
        // Replaces all contents and re-appends the plus entry, so add sets the list rather than
        // appending to it.
        this.items.clear();
        this.items.addAll(items);
        this.items.add(null);

        notifyDataSetChanged();
    }

    public void clear(){
        // Leaves only the plus entry, giving a count of 1.
        items.clear();
        items.add(null);
        notifyDataSetChanged();
    }

    private static class PlusViewHolder extends RecyclerView.ViewHolder {

        PlusViewHolder(View itemView, OnItemClickListener onItemClickListener) {
            super(itemView);
            // Reports the plus row's position at click time, which is the last index.
            itemView.setOnClickListener(view -> onItemClickListener.onItemClick(view, getAdapterPosition()));
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
