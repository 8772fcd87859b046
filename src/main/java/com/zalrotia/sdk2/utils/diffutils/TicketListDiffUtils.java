/*
 * Compares two ticket lists for RecyclerView's DiffUtil: items match by id, and contents match
 * when their Gson JSON is equal. checkRemovedTickets separately takes ids from the adapter list
 * that the server list lacks and requests each one from the server. A 404 reply deletes the local
 * claim for that ticket.
 */
package com.zalrotia.sdk2.utils.diffutils;

import androidx.recyclerview.widget.DiffUtil;

import com.google.gson.reflect.TypeToken;
import com.zalrotia.sdk.async.AsyncExceptionHandler;
import com.zalrotia.sdk.async.AsyncResultCallback;
import com.zalrotia.sdk.async.LvgAsyncTask;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.utils.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import restmodule.models.BaseModel;
import restmodule.models.ticket.Ticket;
import restmodule.net.RestManager;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TicketListDiffUtils extends DiffUtil.Callback {
    private static final String TAG = TicketListDiffUtils.class.getSimpleName();
    private final List<Ticket> oldList;
    private final List<Ticket> newList;
    /**
     * Serialising through the Ticket type makes both sides of a comparison use the same field set.
     */
    private static final Type typeToken = new TypeToken<Ticket>() {
    }.getType();

    /**
     * Null lists become empty, and both lists are copied, so later changes to the caller's lists
     * do not affect a running diff.
     */
    public TicketListDiffUtils(List<Ticket> oldList, List<Ticket> newList) {

        if (oldList == null) {
            oldList = new ArrayList<>();
        }

        if (newList == null) {
            newList = new ArrayList<>();
        }

        this.oldList = new ArrayList<>(oldList);
        this.newList = new ArrayList<>(newList);
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        Ticket oldTicket = oldList.get(oldItemPosition);
        Ticket newTicket = newList.get(newItemPosition);

        // Compares unboxed ids, so every ticket needs a non-null id.
        return oldTicket.getId().intValue() == newTicket.getId().intValue();
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        Ticket oldTicket = oldList.get(oldItemPosition);
        Ticket newTicket = newList.get(newItemPosition);

        String oldTicketJson = BaseModel.getGson().toJson(oldTicket, typeToken);
        String newTicketJson = BaseModel.getGson().toJson(newTicket, typeToken);

        // Equal JSON strings count as unchanged content; any differing field makes the item
        // rebind.
        return oldTicketJson != null && oldTicketJson.equals(newTicketJson);
    }

    /**
     * Either list being empty returns at once without any request.
     */
    public static void checkRemovedTickets(final List<Ticket> adapterList, final List<Ticket> serverList) {

        if (adapterList.size() == 0 || serverList.size() == 0) {
            return;
        }

        new LvgAsyncTask<>(() -> {
            List<Integer> oldTickets = new ArrayList<>();
            // Only the first min(server, adapter) adapter tickets are checked. With 30 adapter
            // tickets and 20 from the server, only the first 20 ids are candidates.
            int minSize = Math.min(serverList.size(), adapterList.size());
            for (int i = 0; i < minSize; i++) {
                oldTickets.add(adapterList.get(i).getId());
            }
            for (Ticket newTicket : serverList) {
                // getId returns an Integer, so remove(Object) removes that id's first occurrence
                // rather than an index.
                oldTickets.remove(newTicket.getId());
            }
            for (Integer oldTicketId : oldTickets) {
                // Each remaining id is looked up on the server; success needs no action.
                RestManager.getTicket().getTicketById(oldTicketId, new Callback<Ticket>() {
                    @Override
                    public void success(Ticket ticket, Response response) {}

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        // Only a response with status 404 removes the local claim; network errors
                        // without a response, or other codes, leave it in place.
                        if (retrofitError.getResponse() != null && 404 == retrofitError.getResponse().getStatus()) {
                            Claims.deleteClaimByTicketId(oldTicketId);
                        }
                    }
                });
            }
            return null;
        }, new AsyncResultCallback<Void>() {
            @Override
            public void onResultReceived(Void aVoid) {}
        }, new AsyncExceptionHandler() {
            @Override
            public void onError(Exception e) {
                // Logs both list sizes with the stack trace.
                Log.e(TAG, "crash -> " + (serverList == null ? "serverList is null" : ("serverList.size() = " + serverList.size()))
                        + (adapterList == null ? "adapterList is null" : ("adapterList.size() = " + adapterList.size())));
                e.printStackTrace();
            }
        }).execute();
    }

}
