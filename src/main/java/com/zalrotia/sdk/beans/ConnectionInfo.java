/*
 * Serializable, mutable record of one network connection: its speed, units, connection type,
 * network name, provider, telephony type and chosen stream quality. It is filled through its
 * constructors and setters.
 */
package com.zalrotia.sdk.beans;

import com.zalrotia.sdk.enums.ConnectionInfoEnum;

import java.io.Serializable;

/**
 * Store connection information in this bean.
 * 
 */

public class ConnectionInfo implements Serializable {

	/**
	 * Stream quality choices; SD is the default for new instances.
	 */
	public enum QualityConnectionStreamType {
		HD, SD, ONLY_SNAPSHOTS
	}

	/**
	 * Fixed so that serialized instances stay readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = -8328381082305815404L;
	private int mSpeedConnection;
	private String mSpeedUnitsConnection;
	private ConnectionInfoEnum mTypeConnection;
	private String mTypeNetwork;
	private String mCellularProvider;
	/**
	 * Plain int stored unchecked; it stays 0 when never set.
	 */
	private int mTelephonyTypeNetwork;
	private QualityConnectionStreamType mQualityType = QualityConnectionStreamType.SD;

	public int getmTelephonyTypeNetwork() {
		return mTelephonyTypeNetwork;
	}

	public void setmTelephonyTypeNetwork(int mTelephonyTypeNetwork) {
		this.mTelephonyTypeNetwork = mTelephonyTypeNetwork;
	}

	public ConnectionInfo() {
		super();
	}

	/**
	 * Sets only speed, units and connection type. Network name and provider stay null, telephony
	 * type stays 0 and quality stays SD.
	 */
	public ConnectionInfo(int speed, String speedUnits,
			ConnectionInfoEnum typeConnection) {
		this();
		this.mSpeedConnection = speed;
		this.mSpeedUnitsConnection = speedUnits;
		this.mTypeConnection = typeConnection;
	}

	public int getmSpeedConnection() {
		return mSpeedConnection;
	}

	public void setmSpeedConnection(int mSpeedConnection) {
		this.mSpeedConnection = mSpeedConnection;
	}

	public String getmSpeedUnitsConnection() {
		return mSpeedUnitsConnection;
	}

	public void setmSpeedUnitsConnection(String mSpeedUnitsConnection) {
		this.mSpeedUnitsConnection = mSpeedUnitsConnection;
	}

	public ConnectionInfoEnum getmTypeConnection() {
		return mTypeConnection;
	}

	public void setmTypeConnection(ConnectionInfoEnum mTypeConnection) {
		this.mTypeConnection = mTypeConnection;
	}

	public String getmTypeNetwork() {
		return mTypeNetwork;
	}

	public void setmTypeNetwork(String mTypeNetwork) {
		this.mTypeNetwork = mTypeNetwork;
	}

	public String getmCellularProvider() {
		return mCellularProvider;
	}

	public void setmCellularProvider(String mCellularProvider) {
		this.mCellularProvider = mCellularProvider;
	}

	public QualityConnectionStreamType getmQualityType() {
		return mQualityType;
	}

	/**
	 * Accepts null; nothing restores the SD default afterwards.
	 */
	public void setmQualityType(QualityConnectionStreamType mQualityType) {
		this.mQualityType = mQualityType;
	}
}
