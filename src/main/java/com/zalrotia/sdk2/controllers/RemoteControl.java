/*
 * Lets controllers registered at run time receive an activity's lifecycle events, numbered special
 * actions and RecyclerView holder callbacks without the activity knowing about them. A lazily
 * created single instance keeps the controllers in a list, and each static method walks that list
 * and forwards the call to every controller in registration order.
 */
package com.zalrotia.sdk2.controllers;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RemoteControl {

    public static final String NET_EVENT = "net_event";
    public static final int BASE_CLAIM_DETAILS_ACTION = 1;
    public static final int NEW_CLAIM_ACTION = 2;

    /**
     * Created on first use by getInstance and kept for the life of the process; nothing here
     * removes it or its controllers.
     */
    private static RemoteControl instance = null;
    private final ArrayList<IRemoteControl> controlArrayList = new ArrayList<>();

    private RemoteControl() {
    }

    private static RemoteControl getInstance() {
        if (instance == null) {
            instance = new RemoteControl();
        }
        return instance;
    }

    /**
     * There is no duplicate check and no way to unregister, so registering the same controller
     * twice delivers every event to it twice.
     */
    public static void registerController(IRemoteControl remoteControl) {
        getInstance().controlArrayList.add(remoteControl);
    }

    public static void onCreate(AppCompatActivity activity) {
        // A controller must not register another controller from inside a callback, since adding
        // to the list during this for-each loop throws ConcurrentModificationException.
        for (IRemoteControl remoteControl : getInstance().controlArrayList) {
            remoteControl.onCreate(activity);
        }
    }

    public static void onStart(AppCompatActivity activity) {
        for (IRemoteControl remoteControl : getInstance().controlArrayList) {
            remoteControl.onStart(activity);
        }
    }

    public static void onResume(AppCompatActivity activity) {
        for (IRemoteControl remoteControl : getInstance().controlArrayList) {
            remoteControl.onResume(activity);
        }
    }

    public static void onPause(AppCompatActivity activity) {
        for (IRemoteControl remoteControl : getInstance().controlArrayList) {
            remoteControl.onPause(activity);
        }
    }

    public static void onStop(AppCompatActivity activity) {
        for (IRemoteControl remoteControl : getInstance().controlArrayList) {
            remoteControl.onStop(activity);
        }
    }

    public static void onDestroy(AppCompatActivity activity) {
        for (IRemoteControl remoteControl : getInstance().controlArrayList) {
            remoteControl.onDestroy(activity);
        }
    }

    /**
     * The same map instance goes to every controller, so changes one controller makes to it are
     * seen by those called after it.
     */
    public static void onSpecialAction(int code, AppCompatActivity activity, HashMap<String, Object> dataMap) {
        for (IRemoteControl remoteControl : getInstance().controlArrayList) {
            remoteControl.onSpecialAction(code, activity, dataMap);
        }
    }

    /**
     * Each controller receives the same holder and argument map, letting several controllers act
     * on one list row.
     */
    public static void onRemoteAdapterControl(RecyclerView.ViewHolder currentViewHolder, Map<String, Object> argsMap) {
        for (IRemoteControl remoteControl : getInstance().controlArrayList) {
            remoteControl.onRemoteAdapterControl(currentViewHolder, argsMap);
        }
    }

    /**
     * Implementations must provide all eight methods, as none has a default body.
     */
    public interface IRemoteControl {
        void onCreate(AppCompatActivity activity);

        void onStart(AppCompatActivity activity);

        void onResume(AppCompatActivity activity);

        void onPause(AppCompatActivity activity);

        void onStop(AppCompatActivity activity);

        void onDestroy(AppCompatActivity activity);

        void onSpecialAction(int code, AppCompatActivity activity, Map<String, Object> dataMap);

        void onRemoteAdapterControl(RecyclerView.ViewHolder currentViewHolder, Map<String, Object> argsMap);
    }
}
