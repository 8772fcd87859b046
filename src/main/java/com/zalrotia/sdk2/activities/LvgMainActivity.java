/*
 * Main activity built on the claim selection screen. Its intent helpers clear everything above an
 * existing instance, and starter also opens it in a new task. On creation it registers the
 * messaging token on a background task. It then makes sure the logged-in user's profile is
 * available, preloading its images when the profile is stored or requesting it over the network
 * when only a saved session exists.
 */
package com.zalrotia.sdk2.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.FCM;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.async.LvgAsyncTask;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.utils.ImageUtils;

import restmodule.models.NetMetaData;
import restmodule.models.Session;
import restmodule.models.profile.UserProfile;

public class LvgMainActivity extends LvgSelectClaimsActivity {

	public static Intent getIntent( Context context ) {
		// A null context falls back to the application-wide context from LvgApplication.
		if( null == context ) {
			context = resolveContext();
		}
		Intent intent = new Intent( context, LvgMainActivity.class );
		intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		return intent;
	}

	public static Intent getIntentNewTask(Context context ) {
		if( null == context ) {
			context = resolveContext();
		}
		Intent intent = new Intent( context, LvgMainActivity.class );
		// NEW_TASK lets the intent be started from a context outside an activity, and CLEAR_TOP
		// removes the activities above an existing instance.
		intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
		return intent;
	}

	public static void starter( AppCompatActivity context ) {
		Intent starter = getIntentNewTask( context );
		context.startActivity( starter );
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		Context context;
		if( null == getApplicationContext() ) {
			context = resolveContext();
		} else {
			context = getApplicationContext();
		}

		// Token registration runs off the main thread, and its result is discarded.
		new LvgAsyncTask<>( () -> {
			FCM.registerFirebaseDatabaseByToken( context, null );
			return null;
		} ).execute();

		Users currentUser = Users.getCurrentUserLogin();
		if( null != currentUser ) {
			UserProfile userProfile = currentUser.getUserProfile();
			// With no user logged in, or with neither a stored profile nor a saved session,
			// nothing is loaded.
			if( null != userProfile ) {
				ImageUtils.preload( userProfile );
			} else {
				Session session = SessionPrefs.getSession();
				if( null != session ) {
					getNet().getUserProfile( context, new NetMetaData( 1, hashCode ), session );
				}
			}
		}
	}

	private static Context resolveContext() {
		return LvgApplication.getContext();
	}
}
