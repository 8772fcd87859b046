/*
 * Lazily created singleton that holds the debug settings for simulated network errors and the
 * heartbeat. On its first call, getInstance reads the debug flag, the error name and the frequency
 * from the app setting. It writes them back through the setters, so this object and the app
 * setting stay in step. isThrowError counts calls and returns true once every errorFrequency
 * calls, which lets callers inject the chosen NetworkError at regular intervals.
 */
package com.zalrotia.sdk.log.debug;

import com.zalrotia.sdk.singletons.CommonSingleton;

import java.util.ArrayList;
import java.util.List;

import restmodule.net.RestManager;

public class Debug {

    private static Debug sDebug;
    /**
     * Also the first and lowest entry of frequencyValues.
     */
    public static final int DEFAULT_ERROR_FREQUENCY = 7;

    private NetworkError error;
    private boolean isEnabledHeartbeatNetworkError = false;
    private int errorCounter = 0;
    private int errorFrequency = DEFAULT_ERROR_FREQUENCY;
    private final List<Integer> frequencyValues = new ArrayList<>();
    private boolean isHeartbeatEnable = true;

    private Debug() {
        fillFrequencyValues();
    }

    public static Debug getInstance() {
        if (sDebug == null) {
            sDebug = new Debug();
            sDebug.setIsDebuggable(CommonSingleton.getInstance().getAppSetting().isDebug());
            if (CommonSingleton.getInstance().getAppSetting().getDebugNetworkError() != null) {
                // NetworkError.valueOf throws IllegalArgumentException when the stored name
                // matches no constant.
                sDebug.setError(NetworkError.valueOf(CommonSingleton.getInstance().getAppSetting().getDebugNetworkError()));
                sDebug.setErrorFrequency(CommonSingleton.getInstance().getAppSetting().getDebugNetworkErrorFrequency());
                // A stored frequency of 0 is treated as unset and replaced by 7.
                if (sDebug.getErrorFrequency()==0){
                    sDebug.setErrorFrequency(DEFAULT_ERROR_FREQUENCY);
                }
            } else {
                // With no stored error, the defaults are BAD_REQUEST and the first frequency
                // value, 7, and the setters save both into the app setting.
                sDebug.setError(NetworkError.BAD_REQUEST);
                sDebug.setErrorFrequency(sDebug.getFrequencyValues().get(0));
            }
        }
        return sDebug;
    }

    /**
     * Example with frequency 7: calls 1 to 6 return false, the 7th returns true and resets the
     * counter, and the 14th returns true again. With a frequency of 1 or less, every call returns
     * true.
     */
    public boolean isThrowError() {
        boolean isError = ++errorCounter >= errorFrequency;
        if (isError) {
            errorCounter = 0;
        }
        return isError;
    }

    public NetworkError getError() {
        return error;
    }

    /**
     * The value is also saved to the app setting, and getInstance reads it from there.
     */
    public void setErrorFrequency(int errorFrequency) {
        this.errorFrequency = errorFrequency;
        CommonSingleton.getInstance().getAppSetting().setDebugNetworkErrorFrequency(errorFrequency);
    }

    public int getErrorFrequency() {
        return errorFrequency;
    }

    public void setError(NetworkError error) {
        this.error = error;
        // Stores the enum name, not the label, because getInstance turns it back into a constant
        // with valueOf.
        CommonSingleton.getInstance().getAppSetting().setDebugNetworkError(error.name());
    }

    /**
     * Read fresh from CommonSingleton on every call, and always false in production whatever the
     * setting holds.
     */
    public boolean isDebuggable() {
        return !CommonSingleton.getInstance().isProduction() && CommonSingleton.getInstance().getAppSetting().isDebug();
    }

    /**
     * Passes the flag to RestManager and to the app setting. isDebuggable reads it back from the
     * setting, not from a field.
     */
    public void setIsDebuggable(boolean isDebuggable) {
        RestManager.setDebug(isDebuggable);
        CommonSingleton.getInstance().getAppSetting().setDebug(isDebuggable);
    }

    /**
     * Requires both the debuggable check and the local flag.
     */
    public boolean isEnabledHeartbeatNetworkError() {
        return isDebuggable() && isEnabledHeartbeatNetworkError;
    }

    /**
     * Fills in the nine values 7 through 15 inclusive.
     */
    private void fillFrequencyValues() {
        for (int i = DEFAULT_ERROR_FREQUENCY; i <= 15; i++) {
            frequencyValues.add(i);
        }
    }

    public List<Integer> getFrequencyValues() {
        return frequencyValues;
    }

    public boolean isHeartbeatEnable() {
        return isHeartbeatEnable;
    }

    public void setHeartbeatEnable(boolean heartbeatEnable) {
        isHeartbeatEnable = heartbeatEnable;
    }
}
