/*
 * Keeps an OpenTok subscriber for each incoming stream, alongside a parallel list of
 * SubscriberData parsed from each stream's connection data as JSON. It posts EventSubscriber
 * create and delete events as entries are added and removed. Creating appends to both lists.
 * Removing finds the subscriber by stream id and the data entry by comparing toString output of
 * freshly parsed data. The methods that change the lists are synchronized on the instance;
 * isEmpty, size and the posting methods are not.
 */
package com.zalrotia.sdk.helpers.online.stream;

import android.text.TextUtils;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.activities.events.EventSubscriber;
import com.zalrotia.sdk.log.debug.DebugStream;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import javax.annotation.Nullable;

import restmodule.models.BaseModel;
import restmodule.models.opentok.SubscriberData;

public class UserSubscriberList {
    private final List<Subscriber> subscribers = new ArrayList<Subscriber>();
    private final List<SubscriberData> subscribersDataList = new ArrayList<SubscriberData>();

    public UserSubscriberList() {
    }

    /**
     * Passes true, so a create event is posted whenever the stream's data parses.
     */
    public synchronized Subscriber createSubscriberByStream(Stream stream) {
        DebugStream.toLog("createSubscriberByStream() and NOT notify");
        return createSubscriberByStream(stream, true);
    }

    public synchronized Subscriber createSubscriberByStream(Stream stream, boolean isHaveToSendBroadcastNotify) {
        DebugStream.toLog("createSubscriberByStream() and SEND BROADCAST notify if true. isHaveToSendBroadcastNotify ? "
                + isHaveToSendBroadcastNotify);
        // The subscriber is stored even when parsing the stream data fails below.
        final Subscriber subscriber = new Subscriber.Builder(LvgApplication.getContext(), stream).build();
        subscribers.add(subscriber);

        // This can be null; the null is still appended, and later loops over subscribersDataList
        // skip null entries.
        final SubscriberData subscriberData = makeSubscriberDataFromStream(stream);
        this.subscribersDataList.add(subscriberData);

        if (isHaveToSendBroadcastNotify) {
            broadcastNotifySubscriberData(subscriberData, stream);
        }
        return subscriber;
    }

    @Nullable
    public static synchronized SubscriberData makeSubscriberDataFromStream(Stream stream) {
        try {
            final String streamData = stream.getConnection().getData();
            final SubscriberData subscriberData = BaseModel.getGson().fromJson(streamData, SubscriberData.getType());
            subscriberData.setStreamId(stream.getStreamId());
            DebugStream.toLog("makeSubscriberDataFromStream() " + subscriberData.toString());
            return subscriberData;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void broadcastNotifySubscriberData(SubscriberData subscriberData, Stream stream) {
        if (subscriberData == null || stream == null) {
            return;
        }
        EventSubscriber.create(subscriberData, stream.getStreamId());
    }

    public synchronized Subscriber removeByStream(Stream stream) {
        for (Subscriber subscriber : subscribers) {
            // Subscribers are matched by stream id only.
            if (subscriber.getStream().getStreamId().equals(stream.getStreamId())) {
                EventSubscriber.delete(stream.getStreamId());
                try {
                    // Removing inside the for-each is followed at once by a return, so the
                    // iterator is never advanced after the change.
                    this.subscribers.remove(subscriber);
                    // The data entry is found by parsing the stream again, not by lookup, so it is
                    // removed only if that parse yields the same toString as the stored entry.
                    removeSubscriberDataFromList(makeSubscriberDataFromStream(stream));
                }catch (ConcurrentModificationException e){
                    e.printStackTrace();
                    DebugStream.toErrorLog("removeByStream error! " + e.getMessage());
                }
                return subscriber;
            }
        }
        return null;
    }

    private void removeSubscriberDataFromList(SubscriberData subscriberData) {
        if (subscriberData == null) {
            return;
        }

        if (subscribersDataList.isEmpty()) {
            return;
        }

        int index = -1;
        // The loop keeps the last match: with matches at 0 and 2, only index 2 is removed, one
        // entry per call.
        for (int i = 0; i < subscribersDataList.size(); i++) {
            SubscriberData currentSubscriberData = subscribersDataList.get(i);
            if (currentSubscriberData == null) {
                continue;
            }
            if (subscriberData.toString().equals(currentSubscriberData.toString())){
                index = i;
            }

        }
        if (index != -1) {
            subscribersDataList.remove(index);
            DebugStream.toErrorLog("removed position " + index + " with " + subscriberData.toString());
        }
    }

    /**
     * Clears both subscribers and subscribersDataList. The session argument is not used.
     */
    public synchronized void clear(Session session) {
        subscribers.clear();
        subscribersDataList.clear();
        EventSubscriber.delete(null);
    }

    /**
     * isEmpty and size count subscribers only; subscribersDataList may differ after a failed parse
     * or unmatched removal.
     */
    public boolean isEmpty() {
        return subscribers.isEmpty();
    }

    public void postSubscriberDataEvent(Stream stream) {
        if (stream == null) {
            return;
        }
        try {
            String streamData = stream.getConnection().getData();
            DebugStream.toLog("postSubscriberDataEvent " + streamData);
            // Unlike makeSubscriberDataFromStream, this leaves the stream id unset on the data and
            // does not store it.
            if (!TextUtils.isEmpty(streamData)) {
                final SubscriberData subscriberData = BaseModel.getGson().fromJson(streamData, SubscriberData.getType());
                EventSubscriber.create(subscriberData, stream.getStreamId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void postAllSubscribers() {
        if (subscribersDataList.isEmpty()) {
            return;
        }
        for (SubscriberData subscriberData : subscribersDataList) {
            if (subscriberData == null) {
                continue;
            }
            // Re-posts a create event for each stored entry, using the stream id set when it was
            // created.
            EventSubscriber.create(subscriberData, subscriberData.getStreamId());
        }
    }

    public int size() {
        return subscribers.size();
    }
}
