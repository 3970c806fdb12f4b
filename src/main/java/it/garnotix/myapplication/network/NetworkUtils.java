/*
 * Collects device connectivity helpers. A network callback reports whether the active network
 * claims internet capability, and status queries for mobile data and wifi return the int codes
 * defined below. The file also has a wifi state receiver with its intent filter, an observer of
 * the mobile data setting, and builders for common HTTP header maps. The receiver and the observer
 * are abstract: subclasses supply the reaction to wifi or mobile data being turned off, and
 * callers register them.
 */
package it.garnotix.myapplication.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;

/**
 * Fornisce metodi di utilità per tutto ciò che riguarda la connettività di rete e le impostazioni di
 * rete del device.
 */
public class NetworkUtils {
	private static final String LOG_TAG = "NetworkUtils";

	/**
	 * Mobile data codes run from 1 to 4 and wifi codes from 11 to 13, so the two groups never
	 * overlap.
	 */
	public static final int MOBILE_DATA_SWITCHED_ON = 1;
	public static final int MOBILE_DATA_SWITCHED_OFF = 2;
	public static final int SIM_NOT_READY = 3;
	public static final int DEVICE_HAS_NO_TELEPHONY_SERVICE = 4;

	public static final int WIFI_SWITCHED_ON = 11;
	public static final int WIFI_SWITCHED_OFF = 12;
	public static final int DEVICE_HAS_NO_WIFI = 13;

	/**
	 * Monitora la connettività Internet del device (rete cellulare e wifi).
	 */
	public static class InternetConnectivityMonitor extends ConnectivityManager.NetworkCallback {
		private final ConnectivityManager connectivityManager;
		/**
		 * Matches networks with cellular or wifi transport, so a registered callback hears about
		 * either kind.
		 */
		private final NetworkRequest networkRequest = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();

		public InternetConnectivityMonitor(Context context) {
			connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		}


		/**
		 * Returns false when the connectivity service is missing. From API 23 it checks the active
		 * network's capabilities, and before that it uses the deprecated NetworkInfo.
		 */
		public boolean phoneIsConnectedToInternet() throws SecurityException {
			if (connectivityManager == null) return false;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				return isConnectedToInternetMarshmallow();
			} else {
				return isConnectedToInternetPreMarshmallow();
			}
		}

		private boolean isConnectedToInternetMarshmallow() throws SecurityException {
			final NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
			// Missing capabilities count as not connected. NET_CAPABILITY_INTERNET means the
			// network claims internet access, which is not the same as a validated connection.
			if (capabilities != null) return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
			return false;
		}

		@Deprecated
		private boolean isConnectedToInternetPreMarshmallow() throws SecurityException {
			@SuppressWarnings("deprecation")
			NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
			return activeNetwork != null && activeNetwork.isConnected();
		}

		/**
		 * Registers this same instance, so keep the reference and pass it to disableCallback
		 * later.
		 */
		public void enableCallback() {
			if (connectivityManager != null) connectivityManager.registerNetworkCallback(networkRequest, this);
		}

		public void disableCallback() {
			if (connectivityManager != null) connectivityManager.unregisterNetworkCallback(this);
		}

		@Override
		public void onAvailable(Network network) {
			// Internet connected
		}
	}



	/**
	 * Checks in order: a missing telephony service gives 4 and a SIM not in READY state gives 3.
	 * From API 26 isDataEnabled then decides, while earlier versions read the global "mobile_data"
	 * setting, where 0 or a missing value means off.
	 */
	public static int getMobileDataStatus(Context context) throws SecurityException {
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) return DEVICE_HAS_NO_TELEPHONY_SERVICE;
		boolean simCardReady = telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
		if (!simCardReady) return SIM_NOT_READY;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return telephonyManager.isDataEnabled() ? MOBILE_DATA_SWITCHED_ON : MOBILE_DATA_SWITCHED_OFF;
		return Settings.Global.getInt(context.getContentResolver(), "mobile_data", 0) == 0 ? MOBILE_DATA_SWITCHED_OFF : MOBILE_DATA_SWITCHED_ON;
	}



	/**
	 * Returns 13 when no wifi service is found, otherwise 11 or 12 depending on isWifiEnabled. The
	 * service lookup goes through the application context.
	 */
	public static int getWifiStatus(Context context) throws SecurityException {
		WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) return DEVICE_HAS_NO_WIFI;
		return wifiManager.isWifiEnabled() ? WIFI_SWITCHED_ON : WIFI_SWITCHED_OFF;
	}

	/**
	 * Fornisce l'abstract class WifiBroadcastReceiver per l'ascolto di variazioni dello status del wifi.
	 */
	public static abstract class WifiBroadcastReceiver extends BroadcastReceiver {
		private boolean firstTimeBroadcastReceived = true;
		@Override
		public void onReceive(Context context, Intent intent) {
			if (firstTimeBroadcastReceived) {
				firstTimeBroadcastReceived = false;
			}
			// Broadcasts with no action are ignored, and only WIFI_STATE_CHANGED_ACTION is
			// handled.
			if (intent.getAction() == null) return;
			if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				// A missing extra yields -1, which matches no case. Only DISABLED and DISABLING
				// reach wifiSwitchedOff, so the callback can run twice if both states are
				// broadcast. Enabling states are ignored.
				final int wifiStatus = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
				switch (wifiStatus) {
					case WifiManager.WIFI_STATE_DISABLED:
					case WifiManager.WIFI_STATE_DISABLING:
						Log.d(LOG_TAG, "Wifi state changed: " + wifiStatus);
						wifiSwitchedOff();
				}
			}
		}

		public abstract void wifiSwitchedOff();
	}


	/**
	 * Matches the one action that WifiBroadcastReceiver handles. Register the receiver with this
	 * filter.
	 */
	public static IntentFilter getWifiIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		return intentFilter;
	}


	public abstract static class MobileDataSettingsObserver extends ContentObserver {
		/**
		 * Held weakly so the observer does not keep the context alive. onChange does nothing once
		 * the context is gone.
		 */
		WeakReference<Context> contextWeakReference;

		public MobileDataSettingsObserver(Handler handler, Context context) {
			super(handler);
			contextWeakReference = new WeakReference<>(context);
		}

		/**
		 * Returning true asks for changes caused by this observer's own code to be delivered to
		 * onChange as well.
		 */
		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			Log.d(LOG_TAG, "MyContentObserver.onChange(" + selfChange + ")");
			super.onChange(selfChange);
			Context context = contextWeakReference.get();
			if (context == null) return;
			// Reads the same global "mobile_data" setting that getMobileDataStatus uses on older
			// APIs. A value of 0 or a missing value counts as off, and turning data on triggers
			// nothing.
			boolean mobileDataSwitchedOff = Settings.Global.getInt(context.getContentResolver(), "mobile_data", 0) == 0;
			if (mobileDataSwitchedOff) mobileDataSwitchedOff();
		}

		public abstract void mobileDataSwitchedOff();
	}




	/* creazione headers */

	private static HashMap<String, String> createBaseHeaders() {
		// Each call builds a fresh map with a JSON content type and a close-connection header. The
		// public variants add entries to it, so callers may change the returned map.
		final HashMap<String, String> headers = new HashMap<>();
		headers.put("Content-Type", "application/json");
		headers.put("Connection", "close");
		return headers;
	}

	public static HashMap<String, String> createBaseHeadersWithLocale() {
		final HashMap<String, String> headers = createBaseHeaders();
		// Only the language code of the default locale is sent, for example "it" rather than
		// "it-IT".
		headers.put("Accept-Language", Locale.getDefault().getLanguage());
		return headers;
	}

	public static HashMap<String, String> createDefaultHeaders(String accessToken) {
		final HashMap<String, String> headers = createBaseHeaders();
		// The token is appended after "Bearer " as given, with no check.
		headers.put("Authorization", "Bearer " + accessToken);
		return headers;
	}

	public static HashMap<String, String> createDefaultHeadersWithLocale(String accessToken) {
		// Builds on createDefaultHeaders, so the map holds both Authorization and Accept-Language.
		final HashMap<String, String> headers = createDefaultHeaders(accessToken);
		headers.put("Accept-Language", Locale.getDefault().getLanguage());
		return headers;
	}

	public static HashMap<String, String> createXauthHeaders(String accessToken) {
		final HashMap<String, String> headers = createBaseHeaders();
		// Uses the same bearer format as createDefaultHeaders, but under an XAuth header instead
		// of Authorization.
		headers.put("XAuth", "Bearer " + accessToken);
		return headers;
	}
}
