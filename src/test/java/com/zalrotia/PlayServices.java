package com.zalrotia;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.List;
import java.util.UUID;

/**
 * The host's part of a phone with Google Play services: they are there, and FCM gives the app its
 * token as it does on a first start: FirebaseInstanceId.getToken() is null at first, then the
 * token is handed to the app's messaging service (onNewToken) and kept. There is no Firebase
 * server here. Apply with {@code @Config(shadows = {PlayServices.Availability.class,
 * PlayServices.InstanceId.class})}.
 */
public final class PlayServices {
    private PlayServices() {
    }

    @Implements(GoogleApiAvailability.class)
    public static class Availability {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
            // Always available, whatever minimum version is asked for.
            return ConnectionResult.SUCCESS;
        }
    }

    @Implements(FirebaseInstanceId.class)
    public static class InstanceId {
        /**
         * Static, so every FirebaseInstanceId instance shares one token until reset clears it
         * between tests.
         */
        private static String token;
        private static boolean issuing;

        /** The device's token once FCM has issued it; the first call has it issued. */
        @Implementation
        protected String getToken() {
            // The flag makes sure only one issue is posted. The token stays null until the main
            // looper runs that post.
            if (token == null && !issuing) {
                issuing = true;
                new Handler(Looper.getMainLooper()).post(InstanceId::issue);
            }
            return token;
        }

        /** As FCM does: keeps the new token and hands it to the app's messaging service, off the main thread. */
        private static void issue() {
            Context app = RuntimeEnvironment.getApplication();
            // Finds the app's own service for the messaging event. If none is declared, get(0)
            // throws IndexOutOfBoundsException.
            List<ResolveInfo> services = app.getPackageManager().queryIntentServices(
                    new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
            // The token is kept before onNewToken runs, so getToken called from inside onNewToken
            // already returns it.
            token = "fcm-" + UUID.randomUUID();
            try {
                ServiceController<? extends FirebaseMessagingService> service = Robolectric.buildService(
                        Class.forName(services.get(0).serviceInfo.name).asSubclass(FirebaseMessagingService.class)).create();
                // onNewToken runs off the main thread. The join makes the service be destroyed
                // only after it returns.
                Thread worker = new Thread(() -> service.get().onNewToken(token));
                worker.start();
                worker.join();
                service.destroy();
            } catch (ClassNotFoundException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }

        @Resetter
        public static void reset() {
            token = null;
            issuing = false;
        }
    }
}
