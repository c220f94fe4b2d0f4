/*
 * Keeps one process-wide instance of the app reachable statically and hands out one shared Volley
 * request queue, built on first use. On creation it reads the app's managed-configuration
 * restrictions to pick the server base URLs, pushes them into ServerConfig and stores them in
 * preferences. A receiver reapplies that choice whenever the restrictions change, until
 * onTerminate unregisters it. The tagged enqueue path also asks Play services to install its
 * security provider before each request is added.
 */
package com.renranor.datalock_plus;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.multidex.MultiDex;

import com.google.android.gms.security.ProviderInstaller;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.renranor.datalock_resources.ble.BleActivity;
import com.renranor.datalock_resources.endpoints.ServerConfig;
import com.renranor.datalock_resources.utils.PreferenceStore;

public class AppController extends Application {

	public static final String TAG = AppController.class.getSimpleName();
	public static String appGuid = "00000000-0000-0000-0000-000000000000";

	private RequestQueue requestQueue;

	private static AppController instance;
	BroadcastReceiver restrictionsReceiver;

	/**
	 * Returns null until onCreate has run.
	 */
	public static synchronized AppController getInstance() {
		return instance;
	}

	private void initLibraries(){
		try
		{
			ProviderInstaller.installIfNeeded(this);
		}catch(Exception e){e.getMessage();}


	}

	public <T> void addToRequestQueue(Request<T> req) {
		// A shared tag lets every request queued here be cancelled together through the queue's
		// tag-based cancel.
		req.setTag(TAG);
		getRequestQueue().add(req);
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs after super so the base context exists before secondary dex files are loaded.
		MultiDex.install(this);
	}

	public <T> void addToRequestQueueWithTag(Request<T> req, String tag) {
		// An empty or null tag falls back to TAG.
		req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
		// Runs on every call, not once. Any exception from the provider install is caught, so the
		// request is still queued.
		initLibraries();
		getRequestQueue().add(req);
	}

	// Uses the managed-configuration endpoint when one is set, otherwise the default URLs
	void applyRestrictions(Bundle restrictions)
	{
		// All three checks must pass for the remote endpoint to be used. The suffixes are appended
		// directly, so an endpoint E gives E + "UACService.svc/webHttp/v2/" and E +
		// "Account/Login", and E must end with its own separator.
		if(restrictions.containsKey("endPointURL") && restrictions.getString("endPointURL") != null && !restrictions.getString("endPointURL").equals("")) {
			PreferenceStore.putBoolean(instance, "FROM_REMOTE_CONFIG", true);
			PreferenceStore.putBoolean(instance, "FROM_CUSTOM_URL", false);
			ServerConfig.setBaseUrls(restrictions.getString("endPointURL") + "UACService.svc/webHttp/v2/", restrictions.getString("endPointURL") + "Account/Login");
			PreferenceStore.putString(instance, "BASE_DOMAIN_URL", restrictions.getString("endPointURL") + "UACService.svc/webHttp/v2/");
			PreferenceStore.putString(instance, "BASE_DOMAIN_URL_SSO", restrictions.getString("endPointURL") + "Account/Login");
		}
		else
		{
			PreferenceStore.putBoolean(instance, "FROM_REMOTE_CONFIG", false);
			ServerConfig.setBaseUrls(null, null);
			// Reads back whatever ServerConfig holds after the reset, so the stored preferences
			// match the URLs in use.
			PreferenceStore.putString(instance, "BASE_DOMAIN_URL", ServerConfig.baseDomainUrl);
			PreferenceStore.putString(instance, "BASE_DOMAIN_URL_SSO", ServerConfig.ssoLoginUrl);

		}
	}

	public RequestQueue getRequestQueue() {
		// Built lazily from the application context, so the queue is not tied to any activity; the
		// check is not synchronized.
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(getApplicationContext());
		}

		return requestQueue;
	}

	@Override
	public void onCreate(){
		super.onCreate();
		// Must be set before applyRestrictions, which passes instance to PreferenceStore as its
		// context.
		instance=this;
		BleActivity.initialize(getApplicationContext());
		final RestrictionsManager restrictionsManager =
				(RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE);

		Bundle appRestrictions = restrictionsManager.getApplicationRestrictions();
		applyRestrictions(appRestrictions);
		IntentFilter restrictionsFilter =
				new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
		restrictionsReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Asks the manager for the current bundle rather than reading the intent, so each
				// change reapplies the full configuration.
				Bundle newConfigs = restrictionsManager.getApplicationRestrictions();
				applyRestrictions(newConfigs);
			}
		};
		registerReceiver(restrictionsReceiver, restrictionsFilter);

		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

			@Override
			public void onActivityStopped(Activity activity) {

			}

			@Override
			public void onActivityStarted(Activity activity) {

			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

			}

			@Override
			public void onActivityResumed(Activity activity) {

			}

			@Override
			public void onActivityPaused(Activity activity) {

			}

			@Override
			public void onActivityDestroyed(Activity activity) {

			}

			@Override
			public void onActivityCreated(Activity activity,
										  Bundle savedInstanceState) {
			}
		});
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		unregisterReceiver(restrictionsReceiver);
	}
}
