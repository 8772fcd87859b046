/*
 * Plain mutable holder for network details: connection type as text and as a number, Wi-Fi names
 * and a signal difference value, cellular type and provider, bandwidth and MAC address. There is
 * no logic beyond getters and setters, apart from the defaults some getters give for unset values.
 */
package com.zalrotia.sdk.singletons;

public class NetworkInfo {

    private String mCurrentNetworkType;
    private String mWiFiSSIDName;
    /**
     * -1 is the starting value for both this and the signal difference until a setter runs.
     */
    private int mNetworkType = -1;
    private int mDifferenceValueWiFiSignal = -1;
    private String mCellularType;
    private String mCellularProvider;
    private int mAvailableBandwidth;
    private String mMacAddress;
    private String mWiFiSSID;

    /**
     * Stores "Unknown" the first time it finds no value, so later calls return that same string
     * until a setter replaces it.
     */
    public String getCurrentNetworkType() {
        if (mCurrentNetworkType == null) {
            mCurrentNetworkType = "Unknown";
        }

        return mCurrentNetworkType;
    }

    public int getNetworkType() {
        return mNetworkType;
    }

    public void setNetworkType(int type) {
        mNetworkType = type;
    }

    public void setCurrentNetworkType(String networkType) {
        mCurrentNetworkType = networkType;
    }

    public String getWiFiSSIDName() {
        return mWiFiSSIDName;
    }

    public void setWiFiSSIDName(String name) {
        mWiFiSSIDName = name;
    }

    public int getDifferenceValueWiFiSignal() {
        return mDifferenceValueWiFiSignal;
    }

    public void setDifferenceValueWiFiSignal(final int differenceValueWiFiSignal) {
        mDifferenceValueWiFiSignal = differenceValueWiFiSignal;
    }

    /**
     * Gives an empty string for an unset value without storing it, so the field itself stays null.
     * The provider getter works the same way.
     */
    public String getCellularType() {
        if (mCellularType == null) {
            return "";
        }
        return mCellularType;
    }

    public void setCellularType(String cellularType) {
        mCellularType = cellularType;
    }

    public String getCellularProvider() {
        if (mCellularProvider == null)
            return "";
        return mCellularProvider;
    }

    public void setCellularProvider(String cellularProvider) {
        mCellularProvider = cellularProvider;
    }

    public int getAvailableBandwidth() {
        return mAvailableBandwidth;
    }

    public void setAvailableBandwidth(int availableBandwidth) {
        mAvailableBandwidth = availableBandwidth;
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    public void setMacAddress(String macAddress) {
        mMacAddress = macAddress;
    }

    public String getWiFiSSID() {
        return mWiFiSSID;
    }

    public void setWiFiSSID(String wiFISSID) {
        mWiFiSSID = wiFISSID;
    }
}
