package com.zalrotia.sdk.listeners;

import com.zalrotia.sdk.enums.WorkStatus;

/**
 * Callback that receives the new WorkStatus through onChanged.
 */
public interface OnChangeWorkModeListener {
    void onChanged(WorkStatus workStatus);
}
