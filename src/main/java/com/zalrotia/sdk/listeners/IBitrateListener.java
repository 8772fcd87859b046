package com.zalrotia.sdk.listeners;

/**
 * Callback that receives a changed bitrate value through onChanged.
 */
public interface IBitrateListener {
    void onChanged(long kbps);
}
