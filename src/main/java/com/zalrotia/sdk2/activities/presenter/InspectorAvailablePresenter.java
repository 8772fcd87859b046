/*
 * Runs a countdown for an availability period that is stored as JSON on the user and reported to
 * the view callback once per second through a static Handler. The constructor restores the model
 * from that JSON. ON_CREATE and ON_START start counting, ON_START also registers for EventBus, and
 * ON_STOP cancels the ticks and unregisters. updateValue sends request 36 to set the period or 37
 * to delete it. The NetEvent reply with the same id rewrites and saves the model, then restarts
 * counting. START keeps the period, hour and minute in static fields, and the reply to request 36
 * reads them later.
 */
package com.zalrotia.sdk2.activities.presenter;

import android.location.Location;
import android.os.Handler;

import androidx.annotation.StringDef;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.reflect.TypeToken;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.managers.LvgLocationManager;
import com.zalrotia.sdk2.activities.LvgSelectClaimsActivity;
import com.zalrotia.sdk2.activities.model.InspectorAvailableModel;
import com.zalrotia.sdk2.common.LvgBaseApplication;
import com.zalrotia.sdk2.net.NetEvent;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Type;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import restmodule.models.BaseModel;
import restmodule.models.NetMetaData;

public class InspectorAvailablePresenter implements LifecycleObserver
{
	public static final String START = "start";
	public static final String STOP = "stop";
	public static final String UPDATE = "update";

	/**
	 * Static, so every presenter instance shares it; onStop drops all pending callbacks, including
	 * those posted by other instances.
	 */
	private static Handler handlerInspector = new Handler();
	private InspectorAvailableModel availableModel;
	private InspectorAvailable inspectorAvailable;
	/**
	 * Written by updateValue before request 36 is sent and read when its reply arrives, so these
	 * values outlive the presenter that set them.
	 */
	private static long saveInspectorAvailablePeriod;
	private static int hour;
	private static int minute;
	private Users user;

	public class EInspectorAvailableTimeIsZero extends Exception
	{
		EInspectorAvailableTimeIsZero(String s)
		{
			super(s);
		}
	}

	@Retention(RetentionPolicy.SOURCE)
	@StringDef({START, UPDATE, STOP})
	public @interface Action {}

	public interface InspectorAvailable
	{
		void onUpdateCounter(@Action String action, InspectorAvailableModel inspectorAvailableModel);
	}

	public InspectorAvailablePresenter(InspectorAvailable inspectorAvailable, Users user)
	{
		this.inspectorAvailable = inspectorAvailable;
		this.user = user;

		// If the JSON is absent or Gson yields null, a new model is used, so availableModel is
		// never null after construction.
		if (this.user.getInspectorAvailableJson() != null) {
			Type type = new TypeToken<InspectorAvailableModel>() {
			}.getType();
			availableModel = BaseModel.getGson().fromJson(this.user.getInspectorAvailableJson(), type);
		}

		if (availableModel == null) {
			availableModel = new InspectorAvailableModel();
		}
	}

	public LatLng getLocationAsLatLng()
	{
		Location location = getLocation();

		if(location == null) {
			return null;
		}

		return new LatLng(location.getLatitude(), location.getLongitude());
	}

	public Location getNotEmptyLocation()
	{
		Location location = getLocation();

		// An exact 0,0 position counts as no location, just like a null one.
		if(location == null)
		{
			return null;
		}else if((location.getLatitude() == 0) && (location.getLongitude() == 0))
		{
			return null;
		}
		return location;
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
	private void onCreate()
	{
		startInspectorAvailabilityCount();
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_START)
	private void onStart()
	{
		startInspectorAvailabilityCount();

		// Guarded because ON_START can repeat, and registering the same subscriber twice makes
		// EventBus throw.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
	private void onStop()
	{
		// Stops the one-second loop while stopped; ON_START posts it again.
		handlerInspector.removeCallbacksAndMessages(null);

		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}



	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onNewStickyNetEvent(NetEvent event)
	{
		NetMetaData metaData = event.getMetaData();
		Type type = new TypeToken<InspectorAvailableModel>() {}.getType();

		switch (metaData.getRequestId())
		{
			case 36: // set inspector available
				// For example, START with 1 h 30 m stores 5,400,000 ms, so the end is now plus
				// 5,400,000 and the period reads "01:30".
				long endPeriod = System.currentTimeMillis() + saveInspectorAvailablePeriod;
				availableModel = new InspectorAvailableModel();
				availableModel.setEndPeriod(endPeriod);
				availableModel.setPeriod(String.format(Locale.US, "%02d:%02d", hour, minute));
				availableModel.setShowMessage(true);
				availableModel.setLocation(LvgLocationManager.getCurrentLocation());

				String json = BaseModel.getGson().toJson(availableModel, type);
				user.setInspectorAvailableJson(json);
				user.save();

				startInspectorAvailabilityCount();
				inspectorAvailable.onUpdateCounter(START, getInspectorAvailabilityCount());
				break;
			case 37: // delete inspector available
				// clear values
				availableModel.setEndPeriod(0);
				String json2 = BaseModel.getGson().toJson(availableModel, type);
				user.setInspectorAvailableJson(json2);
				user.save();

				startInspectorAvailabilityCount();
				break;
		}
	}

	/**
	 * Three paths. Time is up and showMessage is set: clear the flag, save it and report STOP, so
	 * STOP fires once per period. Time is up and the flag is clear: report UPDATE with null, which
	 * shows the button. Time remains: post a runnable that reports UPDATE every 1000 ms and, once
	 * the count reaches null, calls back into this method.
	 */
	private void startInspectorAvailabilityCount()
	{
		InspectorAvailableModel inspectorAvailableModel = getInspectorAvailabilityCount();
		if (inspectorAvailableModel == null)
		{
			if(availableModel.isShowMessage())
			{
				//Stop inspector view, but not show message
				availableModel.setShowMessage(false);
				Type type = new TypeToken<InspectorAvailableModel>() {}.getType();
				String json = BaseModel.getGson().toJson(availableModel, type);
				user.setInspectorAvailableJson(json);
				user.save();

				inspectorAvailable.onUpdateCounter(STOP, null);
			}else {
				//Empty view, show button
				inspectorAvailable.onUpdateCounter(UPDATE, null);
			}
		}else {
			handlerInspector.post(new Runnable()
			{
				public void run()
				{
					InspectorAvailableModel count = getInspectorAvailabilityCount();
					inspectorAvailable.onUpdateCounter(UPDATE, count);
					if (count != null)
					{
						handlerInspector.postDelayed(this, 1000);
					} else
					{
						startInspectorAvailabilityCount();
					}
				}
			});
		}
	}

	public InspectorAvailableModel getInspectorAvailabilityCount()
	{
		// Example: 3,725,400 ms left gives 3725 s, so second 5, 62 minutes, hour 1, minute 2. The
		// fields are written into the shared model and that same instance is returned.
		long mills = availableModel.getEndPeriod() - System.currentTimeMillis();
		if (mills <= 0)
		{
			return null;
		}
		int total_seconds = (int) (mills / 1000);
		int second = total_seconds % 60;
		int minutes = total_seconds / 60;
		int hour = minutes / 60;
		minutes = minutes - hour * 60;
		availableModel.setHour(hour);
		availableModel.setMinute(minutes);
		availableModel.setSecond(second);

		return availableModel;
	}

	public void updateValue(LvgSelectClaimsActivity activity, @Action String action, int updateHour, int updateMinute) throws InspectorAvailablePresenter.EInspectorAvailableTimeIsZero
	{
		// STOP passes with any time; other actions need a nonzero hour or minute or they throw. An
		// UPDATE with time passes the check, but the switch ignores it.
		if(STOP.equals(action) || (updateHour != 0 || updateMinute != 0)) { //Actions: STOP and START
			// Holds total minutes, so 1 h 30 m gives 90 and then 5,400,000 ms.
			int timeout_seconds = ((updateHour * 60) + updateMinute);
			int timeout_milli_sec = (timeout_seconds * 60 * 1000);

			LvgBaseApplication app = (LvgBaseApplication) activity.getApplicationContext();
			switch (action)
			{
				case STOP:
					app.getNet().deleteInspectorAvailable(new NetMetaData(37, activity.getHashCode()));
					break;
				case START:
					Location location = LvgLocationManager.getCurrentLocation();
					// With no current location, START returns quietly: no request is sent and
					// nothing is thrown.
					if(location == null) {
						return;
					}

					saveInspectorAvailablePeriod = timeout_milli_sec;
					hour = updateHour;
					minute = updateMinute;
					availableModel.setLocation(location);
					// The server gets the period in seconds, so 5,400,000 ms becomes 5400.
					app.getNet().setInspectorAvailable(new NetMetaData(36, activity.getHashCode()), location, timeout_milli_sec / 1000);

					break;
			}
		}else {
			throw new InspectorAvailablePresenter.EInspectorAvailableTimeIsZero("Can't set zero time period");
		}
	}

	public Location getLocation()
	{
		// May be null until a location is restored from JSON or set by START or by the reply.
		return availableModel.getLocation();
	}
}
