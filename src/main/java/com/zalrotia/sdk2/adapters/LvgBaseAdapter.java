/*
 * Generic RecyclerView adapter base that keeps its rows in one ArrayList and pairs each change
 * with the matching notify call so views stay in step. Subclasses read items directly and build
 * row views with inflate. The click listener is a public field that subclasses call from their
 * holders.
 */
package com.zalrotia.sdk2.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class LvgBaseAdapter<M, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * Always a list created by this class; getItems returns it live, so edits made through that
     * reference skip the notify calls.
     */
    final List<M> items;

    protected static View inflate(ViewGroup parent, int layoutId) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        return LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
    }


    public LvgBaseAdapter() {
        items = new ArrayList<>();
    }

    public LvgBaseAdapter(List<M> items) {
        // Copies the given list, so later changes to the caller's list do not reach the adapter.
        this.items = new ArrayList<>(items);
    }

    /**
     * Builds a new list with the item in front and passes it to replace, which refreshes every row
     * rather than announcing one insert at 0.
     */
    public void addAsFirst(M item) {
        List<M> list = new ArrayList<>(getItems().size() + 1);
        list.add(item);
        list.addAll(getItems());
        replace(list);
    }

    /**
     * Announces only the new range, starting at the old size; for example, 3 existing items plus 2
     * new ones gives an insert at 3 with count 2.
     */
    public void add(List<M> items) {
        int startIndex = this.items.size();
        this.items.addAll(items);
        notifyItemRangeInserted(startIndex, items.size());
    }

    public void add(M singleItem) {
        this.items.add(singleItem);
        notifyItemInserted(this.items.size() - 1);
    }


    /**
     * Since items is cleared before addAll, passing getItems() itself would leave the adapter
     * empty; this is why addAsFirst copies into a new list first.
     */
    public void replace(List<M> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }


    public void clear() {
        this.items.clear();
        notifyDataSetChanged();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public List<M> getItems() {
        return items;
    }

    public M getItem(int position) {
        return this.items.get(position);
    }
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * May be null; callers check it before use.
     */
    public OnAdapterClickListener adapterClickListener;

    public void setAdapterClickListener(OnAdapterClickListener adapterClickListener) {
        this.adapterClickListener = adapterClickListener;
    }

    public interface OnAdapterClickListener {
        void onItemClick(int position);
    }

}
