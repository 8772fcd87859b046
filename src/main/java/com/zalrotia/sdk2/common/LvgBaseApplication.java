package com.zalrotia.sdk2.common;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.receivers.PhoneStateReceiver;
import com.zalrotia.sdk2.net.Net;
import com.zalrotia.sdk2.receivers.InternetConnectionReceiver;

/**
 * Application base class; getApp casts the application context, so it only works when this class
 * or a subclass is the declared application.
 */
public class LvgBaseApplication extends LvgApplication {

    static {
        // Runs once when the class loads, before any activity inflates vector drawables.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private Net net;

    public static LvgBaseApplication getApp(Context context) {
        return (LvgBaseApplication) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // On API 24 and above, connectivity broadcasts declared in the manifest are not delivered,
        // so this receiver is registered at runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            registerReceiver(new InternetConnectionReceiver(), InternetConnectionReceiver.getIntentFilter());
        }

        registerReceiver(new PhoneStateReceiver(), PhoneStateReceiver.getIntentFilter());

        // Net is created last; getNet returns null if called before onCreate finishes.
        net = Injection.injectNet(this);
    }

    public Net getNet() {
        return net;
    }

    /**
     * Returns a Typeface object from an asset.
     *
     * @param assetName the name of the asset to use
     * @return the typeface in the asset with name defined
     * by assetName parameter
     */
    @Deprecated
    public static Typeface getTypeface(Context context, String assetName) {
        return Typeface.createFromAsset(context.getAssets(), assetName);
    }
}
