package com.zalrotia.sdk.listeners;

/**
 * Callback with three hooks: splash initialisation, its completion, and showing the agreement
 * dialog.
 */
public interface ISplashActivityListener {
    void onInit();

    void onCompleteInit();

    void onShowAgreeDialog();
}
