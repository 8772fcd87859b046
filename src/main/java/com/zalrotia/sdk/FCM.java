/*
 * Hands out the device's Firebase messaging token through a lazily created singleton that
 * subscribes itself to the default EventBus. requestFirebaseToken checks Play services and
 * connectivity, then either answers at once if a token exists or parks the listener.
 * tokenRefreshEvent later posts the new token, and eventTokenRefreshed passes it to the parked
 * listener once. unregister detaches the singleton, so the next getInstance builds and registers a
 * fresh one.
 */
package com.zalrotia.sdk;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.zalrotia.sdk.managers.LvgFirebaseDatabaseManager;
import com.zalrotia.sdk.utils.CommonUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FCM {

    private volatile static FCM instance = null;

    /**
     * Holds at most one waiting listener. A second request made before a token arrives replaces
     * the first, and the first is then never called.
     */
    private FirebaseTokenListener firebaseTokenListener;

    public static synchronized FCM getInstance() {
        if (instance == null) {
            instance = new FCM();
            // Registration happens only when the instance is created, so the EventBus subscription
            // lasts as long as this instance is the stored singleton.
            EventBus.getDefault().register(instance);
        }
        return instance;
    }

    /**
     * Reaches eventTokenRefreshed only while an FCM instance is registered; a post made before
     * getInstance, or after unregister, reaches no FCM listener.
     */
    public static void tokenRefreshEvent(String refreshedToken) {
        EventBus.getDefault().post(new FirebaseTokenRefreshedEvent(refreshedToken));
    }

    private FCM() {
    }

    public static void unregister() {
        if (instance != null) {
            EventBus.getDefault().unregister(instance);
        }
        instance = null;
    }

    public static boolean isPlayServicesAvailable() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        // Needs the LvgApplication instance to exist, because getContext reads its static
        // reference.
        Context context = LvgApplication.getContext();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        return result == ConnectionResult.SUCCESS;
    }

    public void requestFirebaseToken(FirebaseTokenListener firebaseTokenListener) {
        if (!isPlayServicesAvailable()) {
            firebaseTokenListener.onError(new GCMNotRegistry());
            return;
        }
        if (!CommonUtils.isHasInternetConnection()) {
            firebaseTokenListener.onError(new FCMNoInternetException());
            return;
        }
        // A null token means Firebase has not produced one yet, so the listener waits for the
        // refresh event instead of failing.
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null) {
            firebaseTokenListener.onSuccess(token);
        } else {
            this.firebaseTokenListener = firebaseTokenListener;
        }
    }

    public String getToken() {
        return FirebaseInstanceId.getInstance().getToken();
    }

    public static String getTokenIfExist() {
        return FirebaseInstanceId.getInstance().getToken();
    }

    public static void registerFirebaseDatabaseByToken(Context context, String token) {
        // With no token given, registration waits until requestFirebaseToken succeeds. Its error
        // callback does nothing, so missing Play services or no connection simply skips
        // registration.
        if (token == null) {
            getInstance().requestFirebaseToken(new FirebaseTokenListener() {
                @Override
                public void onSuccess(String token) {
                    LvgFirebaseDatabaseManager.registerWorkInDatabase(token);
                }

                @Override
                public void onError(Throwable throwable) {
                }
            });
        } else {
            LvgFirebaseDatabaseManager.registerWorkInDatabase(token);
        }
    }

    /**
     * Runs on the main thread. Clearing the field after the call makes each parked listener fire
     * only once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventTokenRefreshed(FirebaseTokenRefreshedEvent firebaseTokenRefreshedEvent) {
        if (firebaseTokenListener != null) {
            firebaseTokenListener.onSuccess(firebaseTokenRefreshedEvent.getRefreshedToken());
            firebaseTokenListener = null;
        }
    }

    public static class FirebaseTokenRefreshedEvent {
        private final String refreshedToken;

        FirebaseTokenRefreshedEvent(String refreshedToken) {
            this.refreshedToken = refreshedToken;
        }

        public String getRefreshedToken() {
            return refreshedToken;
        }
    }

    public static class GCMNotRegistry extends Exception {
        public GCMNotRegistry() {
            super("Can't registry app on GCM service");
        }
    }

    public static class FCMNoInternetException extends Exception {
        public FCMNoInternetException() {
            super("No Internet connection");
        }
    }

    public interface FirebaseTokenListener {
        void onSuccess(String token);

        void onError(Throwable throwable);
    }
}
