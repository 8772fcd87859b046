/*
 * Shows the participants of a call in a RecyclerView, each row with a circular avatar and a
 * shortened name. Two index-aligned lists hold the subscriber ids and their data. addItem appends
 * to both and deleteItem removes the same index from both, so the two lists stay the same length.
 * Every change calls notifyDataSetChanged, which redraws all rows.
 */
package com.zalrotia.sdk.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.utils.ImageUtils;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk2.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import restmodule.models.opentok.SubscriberData;

public class SubscriberAdapter extends RecyclerView.Adapter<SubscriberAdapter.ViewHolder> {

    private static final String TAG = "SubscriberAdapter";

    private List<SubscriberData> subscriberDataList;
    private List<String> subscriberId;

    public SubscriberAdapter() {
        subscriberDataList = new ArrayList<>();
        subscriberId = new ArrayList<>();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the application context from LvgApplication rather than the parent's
        // context.
        View view =
                LayoutInflater.from(LvgApplication.getContext()).inflate(R.layout.item_subscriber, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        SubscriberData data = subscriberDataList.get(position);
        // A missing user gives an empty name.
        String name = data.getUser() == null ? "" : data.getUser().getName();
        // Keeps the first word and adds the second word's initial, so "Jane Doe" becomes "Jane
        // D.". A one-letter second word is dropped, and words after the second are never shown.
        String[] fullname = name.split(" ");
        if (fullname.length > 1) {
            name = fullname[0];
            if (fullname[1].length() > 1) {
                name = name + " " + fullname[1].substring(0, 1).toUpperCase() + ".";
            }
        }

        String avatar = "empty_url";

        if (data.getUser() == null) {
            avatar = "empty_url";
        } else {
            avatar = data.getUser().getAvatar();
        }

        if (avatar != null && avatar.contains("https://")) {
            avatar = avatar.replace("https://", "");
        }

        // A missing user or a null avatar both end up as the "empty_url" string before loading.
        if (avatar == null) {
            avatar = "empty_url";
        }

        Log.d("WebRTC Subscriber Avatar by url " + avatar);
        // The same user vector drawable is passed for both drawable arguments of the loader.
        ImageUtils.loadImageFromURL(holder.civSubscriber, R.drawable.ic_user_vector, R.drawable.ic_user_vector, avatar);

        holder.tvSubscriberName.setText(name);
    }

    @Override
    public int getItemCount() {
        return subscriberDataList.size();
    }

    public boolean isEmpty() {
        if (subscriberDataList == null || getItemCount() == 0) {
            return true;
        }
        return false;
    }

    public void addItem(String id, SubscriberData subscriberData) {
        subscriberId.add(id);
        subscriberDataList.add(subscriberData);
        notifyDataSetChanged();
    }

    /**
     * Only the first entry with that id is removed. An unknown id changes nothing but still
     * triggers a redraw.
     */
    public void deleteItem(String id) {
        int index = subscriberId.indexOf(id);
        if (index != -1) {
            subscriberDataList.remove(index);
            subscriberId.remove(index);
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces both lists with new empty ones, which keeps them aligned.
     */
    public void deleteAll() {
        subscriberDataList = new ArrayList<>();
        subscriberId = new ArrayList<>();
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        CircleImageView civSubscriber;
        TextView tvSubscriberName;

        ViewHolder(View itemView) {
            super(itemView);
            civSubscriber = itemView.findViewById(R.id.civSubscriber);
            tvSubscriberName = itemView.findViewById(R.id.tvSubscriberName);
        }
    }
}
