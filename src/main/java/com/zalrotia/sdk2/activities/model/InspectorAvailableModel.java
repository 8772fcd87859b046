package com.zalrotia.sdk2.activities.model;

import android.location.Location;

/**
 * An inspector's availability period, stored as JSON on the user: when it ends, the period chosen,
 * where it was set, and the countdown last worked out from the end time.
 */
public class InspectorAvailableModel
{
	/**
	 * The end time that the countdown fields are worked out from.
	 */
	private long endPeriod;
	private String period;
	private boolean showMessage;
	/**
	 * hour, minute and second hold the last countdown result. Nothing here keeps them in step with
	 * endPeriod.
	 */
	private int hour;
	private int minute;
	private int second;

	/**
	 * The position is kept as plain coordinates so that the model stays plain JSON.
	 */
	private Double latitude;
	private Double longitude;

	public long getEndPeriod()
	{
		return endPeriod;
	}

	public void setEndPeriod(long endPeriod)
	{
		this.endPeriod = endPeriod;
	}

	public String getPeriod()
	{
		return period;
	}

	public void setPeriod(String period)
	{
		this.period = period;
	}

	public boolean isShowMessage()
	{
		return showMessage;
	}

	public void setShowMessage(boolean showMessage)
	{
		this.showMessage = showMessage;
	}

	public int getHour()
	{
		return hour;
	}

	public void setHour(int hour)
	{
		this.hour = hour;
	}

	public int getMinute()
	{
		return minute;
	}

	public void setMinute(int minute)
	{
		this.minute = minute;
	}

	public int getSecond()
	{
		return second;
	}

	public void setSecond(int second)
	{
		this.second = second;
	}

	/**
	 * Null when no position was saved.
	 */
	public Location getLocation()
	{
		// A position counts only when both coordinates are set.
		if (latitude == null || longitude == null)
		{
			return null;
		}
		// "saved" is only the provider label of the rebuilt Location.
		Location location = new Location("saved");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	public void setLocation(Location location)
	{
		// Null clears both coordinates, and getLocation then returns null.
		this.latitude = location == null ? null : location.getLatitude();
		this.longitude = location == null ? null : location.getLongitude();
	}
}
