/*
 * Application subclass that keeps a static reference to itself, so other SDK code can reach the
 * application context, resources and system services without passing a Context. It also schedules
 * the upload job on start. Static helpers reset shared state in CommonSingleton.
 */
package com.zalrotia.sdk;

import android.app.Application;
import android.content.Context;

import androidx.core.content.ContextCompat;

import com.zalrotia.sdk.services.LvgUploadJobService;
import com.zalrotia.sdk.singletons.CommonSingleton;

import javax.annotation.Nullable;

public class LvgApplication extends Application {

    private static LvgApplication lvgApplication;

    public LvgApplication() {
        // Set in the constructor, before onCreate, so getContext works as soon as the application
        // object exists; calling getContext earlier throws NullPointerException.
        lvgApplication = this;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    public static Context getContext() {
        return lvgApplication.getApplicationContext();
    }


    @Override
    public void onCreate() {
        super.onCreate();
        LvgUploadJobService.planeJob();
    }

    public static String toString(int resId) {
        return getContext().getString(resId);
    }

    public static void clearAwsSettings() {
        CommonSingleton.getInstance().setAwsAuditClient(null);
        CommonSingleton.getInstance().setAwsUploadClient(null);
    }

    public static void clearCameraSettings() {
        CommonSingleton.getInstance().clearOfflineDemonstration();
        CommonSingleton.getInstance().setDemonstration(null);
        CommonSingleton.getInstance().setStreaming(false);
        CommonSingleton.getInstance().setRecording(false);
    }

    public static int toColor(int resId) {
        return ContextCompat.getColor(getContext(), resId);
    }

    @Nullable
    public static <Service> Service getService(Class<Service> serviceTypeClass, String serviceName) {
        final Service service = (Service) getContext()
                .getSystemService(serviceName);

        // isInstance is false for null, so a missing service and a service of another type both
        // give null rather than a ClassCastException.
        if (serviceTypeClass.isInstance(service))
            return serviceTypeClass.cast(service);

        return null;
    }
}
