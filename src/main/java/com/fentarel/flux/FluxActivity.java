package com.fentarel.flux;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Settings screen for the f.lux daemon. Each setting change is sent to the daemon as a text
 * command over a local socket, and the location found through Google Play services is stored in
 * shared preferences for the daemon's config file.
 */
public class FluxActivity extends PreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener,
        ActivityCompat.OnRequestPermissionsResultCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
	/**
	 * Preference change listener that automatically updates the preference's
	 * summary to reflect its new value.
	 */
	private static Preference.OnPreferenceChangeListener summaryChangeListener = new PreferenceSummaryListener();
	/**
	 * Never assigned in this class, so finalize() destroys it only when it is set.
	 */
	private Process daemon;
	/**
	 * A new socket is created on every connect attempt and closed after each command, so this
	 * field only holds the most recent one.
	 */
	LocalSocket socket;
	static final float[] dimMatrix = {
		0.0f,-0.5f,-0.5f,0.0f,
		-0.5f,0.0f,-0.5f,0.0f,
		-0.5f,-0.5f,0.0f,0.0f,
		1.0f,1.0f,1.0f,1.0f
	};
	static final float[] identityMatrix = {
		1.0f,0.0f,0.0f,0.0f,
		0.0f,1.0f,0.0f,0.0f,
		0.0f,0.0f,1.0f,0.0f,
		0.0f,0.0f,0.0f,0.0f
	};

	// Does nothing; the matrix is not applied anywhere.
	static void applyMatrix(float[] v) {
	}

	private GoogleApiClient apiClient;
	private LocationRequest locationRequest;
	private Location location;
	private View listView;
	private void showLocationText(String text) {
		saveLocationText(text);
	}

	/**
	 * Helper method to determine if the device has an extra-large screen. For
	 * example, 10" tablets are extra-large.
	 */
	private static boolean isXLargeScreen(Context context) {
		// Masks out the size bits of screenLayout before comparing, so other layout flags such as
		// long or RTL do not change the result.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}
	/**
	 * Shows the position rounded to one decimal place, for example 51.5, -0.1, and stores the full
	 * values as floats under "lat" and "lng". Those keys are what the service writes to the daemon
	 * config.
	 */
	private void handleLocation(Location location) {
		this.location = location;
		saveLocationText(String.format("%.1f", this.location.getLatitude()) + ", " + String.format("%.1f", this.location.getLongitude()));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor e = prefs.edit();
		e.putFloat("lat", (float)this.location.getLatitude());
		e.putFloat("lng", (float)this.location.getLongitude());
		e.commit();
		Log.i("f.lux settings", "Have location\n" + location);
		// Pings the daemon so it picks up the new position, then stops updates because a single
		// fix is all that is needed.
		sendCommand("ping");
		LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
	}

	/**
	 * Binds a preference's summary to its value. More specifically, when the
	 * preference's value is changed, its summary (line of text below the
	 * preference title) is updated to reflect the value. The summary is also
	 * immediately updated upon calling this method. The exact display format is
	 * dependent on the type of preference.
	 * 
	 * @see #summaryChangeListener
	 */
	private static void bindPreferenceSummary(Preference preference) {
		// Set the listener to watch for value changes.
		preference.setOnPreferenceChangeListener(summaryChangeListener);

		// Trigger the listener immediately with the preference's
		// current value.
		summaryChangeListener.onPreferenceChange(preference,
				PreferenceManager.getDefaultSharedPreferences(
						preference.getContext()).getString(preference.getKey(),
						""));
	}
	/**
	 * Updates the visible summary if the preference is on screen, and always persists the text so
	 * it survives a layout where the preference is absent.
	 */
	private void saveLocationText(String text) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Preference pref = this.findPreference("location_text");
		if (pref != null) pref.setSummary(text);
		SharedPreferences.Editor e = prefs.edit();
		e.putString("location_text", text);
		e.commit();
	}
	/**
	 * {@inheritDoc}
	 * On Honeycomb and higher devices, we override this to show a settings
	 * headers, but the headers are only loaded when we're not in simplified
	 * mode.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onBuildHeaders(List<Header> target) {
		if (!usesSinglePane(this)) {
			loadHeadersFromResource(R.xml.pref_headers, target);
		}
	}

	/**
	 * This method stops fragment injection in malicious applications. Make sure
	 * to deny any unknown fragments here.
	 */
	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Only these fragment class names may be injected through the intent extras. Any other
		// name is refused.
		return PreferenceFragment.class.getName().equals(fragmentName)
				|| GeneralPreferenceFragment.class.getName().equals(fragmentName);
	}

	/**
	 * Determines whether the simplified settings UI should be shown. This is
	 * true if the device doesn't have newer APIs like {@link PreferenceFragment},
	 * or the device doesn't have an extra-large screen. In these cases, a single-pane
	 * "simplified" settings UI should be shown.
	 */
	private static boolean usesSinglePane(Context context) {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
				|| !isXLargeScreen(context);
	}

	/**
	 * Sends one newline-terminated command and returns at most one read of up to 2048 bytes.
	 * Returns an empty string if the socket cannot connect, if nothing is read, or on an I/O
	 * error.
	 */
	private String sendCommand(String command) {
		connectSocket();
		if (!socket.isConnected()) {
			// Try starting the daemon then connecting the socket again
			try {
				// A failed connect has just asked the service to launch the daemon, so this waits
				// briefly before the single retry.
				Thread.sleep(200);
			} catch (InterruptedException exp) {
			}
			connectSocket();
		}
		if (!socket.isConnected()) {
			return new String();
		}
		try {
			InputStream istream = socket.getInputStream();
			OutputStream ostream = socket.getOutputStream();

			command += "\n";
			ostream.write(command.getBytes());
			byte[] bytes = new byte[2048];
			int n = istream.read(bytes);
			if (n <= 0)
				return new String();
			return new String(bytes, 0, n);
		} catch (IOException e) {
			Log.i("f.lux settings", e.toString());
		} finally {
			try {
				// The daemon gets one command per connection, so the socket is always closed,
				// whatever the outcome.
				socket.close();
			} catch (Exception x) {
			}
		}
		return new String();
	}
	private void sendVersion() {
		sendCommand(String.format("v=%d", this.getVersionCode()));
	}
	/**
	 * Returns -1 if the package's own info cannot be found.
	 */
	private int getVersionCode() {
		int v = -1;
		try {
			PackageInfo pinfo = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
			v = pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(this.getClass().getSimpleName(), "Name not found", e);
		}
		return v;
	}
	/**
	 * Any connect failure starts the service that launches the daemon. The caller checks
	 * isConnected() to detect the failure.
	 */
	private void connectSocket() {
		try {
			socket = new LocalSocket();
			socket.connect(new LocalSocketAddress("f.luxserver"));
		} catch (IOException e) {
			try {
				socket.close();
			} catch (IOException x) {
			}
			startFluxService();
			Log.i("f.lux settings", e.toString());
		}
	}

	private void startFluxService() {
        startService(new Intent(this, RunFluxService.class));
	}

	@Override
	protected void finalize() {
		if (daemon != null)
			daemon.destroy();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The version and ping commands are sent only when a list view exists. Snackbars later
		// need this view as their anchor.
		listView = getListView();
		if (listView == null) {
			Log.i("f.lux settings", "Could not initialize");
		} else {
			sendVersion();
			sendCommand("ping");

			Log.i("f.lux settings", "Building location client\n");
            buildApiClient();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onIsMultiPane() {
		return isXLargeScreen(this) && !usesSinglePane(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		loadPreferences();
	}
	private void loadPreferences() {
		if (usesSinglePane(this)) {
			// In the simplified UI, fragments are not used at all and we
			// instead
			// use the older PreferenceActivity APIs.

			// Add 'general' preferences.
			addPreferencesFromResource(R.xml.pref_general);

			// Bind the summaries of EditText/List/Dialog/Ringtone preferences
			// to their values. When their values change, their summaries are
			// updated to reflect the new value, per the Android Design
			// guidelines.
			bindPreferenceSummary(findPreference("late_list"));
			bindPreferenceSummary(findPreference("night_list"));
			bindPreferenceSummary(findPreference("day_list"));
			bindPreferenceSummary(findPreference("wake_list"));
			bindPreferenceSummary(findPreference("driver_list"));
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Registered in onResume and removed in onPause, so setting changes reach the daemon only
		// while the screen is in the foreground.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Several keys can share one callback, and each matching branch sends its own command.
		// List values are parsed as integers, so a non-numeric stored value throws
		// NumberFormatException.
		if (key.equals("disable_checkbox")) {
			if (prefs.getBoolean(key, false)) {
				sendCommand("exit");
			} else {
				sendCommand("ping");
			}
		}

		if (key.equals("darkroom_checkbox")) {
			if (prefs.getBoolean(key, false)) {
				sendCommand("darkroom=1");
			} else {
				sendCommand("darkroom=0");
			}
		}
		if (key.equals("calib_checkbox")) {
			if (prefs.getBoolean(key, false)) {
				sendCommand("calib=1");
			} else {
				sendCommand("calib=0");
			}
		}

		if (key.equals("qual_checkbox")) {
			if (prefs.getBoolean(key, false)) {
				sendCommand("matrix=1");
			} else {
				sendCommand("matrix=0");
			}
		}

		if (key.equals("day_list")) {
			// The fallback values here match the ones the service writes into the config file.
			int daybb = Integer.parseInt(prefs.getString(key, "6500"));
			sendCommand(String.format("dayCCT=%d", daybb));
		}
		if (key.equals("night_list")) {
			int nightbb = Integer.parseInt(prefs.getString(key, "3400"));
			sendCommand(String.format("nightCCT=%d", nightbb));
		}
		if (key.equals("late_list")) {
			int latebb = Integer.parseInt(prefs.getString(key, "1900"));
			sendCommand(String.format("lateCCT=%d", latebb));
		}

		if (key.equals("driver_list")) {
			int driver = Integer.parseInt(prefs.getString(key, "0"));
			sendCommand(String.format("driver=%d", driver));
		}
	}

	/**
	 * This fragment shows general preferences only. It is used when the
	 * activity is showing a two-pane settings UI.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class GeneralPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_general);

			// Bind the summaries of EditText/List/Dialog/Ringtone preferences
			// to their values. When their values change, their summaries are
			// updated to reflect the new value, per the Android Design
			// guidelines.
			bindPreferenceSummary(findPreference("late_list"));
			bindPreferenceSummary(findPreference("night_list"));
			bindPreferenceSummary(findPreference("day_list"));
			bindPreferenceSummary(findPreference("driver_list"));
		}
	}
	@Override
	public void onConnected(Bundle connectionHint) {
		// A cached fix is used straight away. Otherwise updates are requested, and handleLocation
		// removes them after the first fix arrives.
		location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
		if (location == null) {
			showLocationText("Trying to find location...");
			LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
		} else {
			handleLocation(location);
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	    // Refer to the javadoc for ConnectionResult to see what error codes might
		// be returned in onConnectionFailed.
		Log.i("f.lux settings", "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
		if (result.hasResolution()) {

			try {
				// Start an Activity that tries to resolve the error
				result.startResolutionForResult(this, 9000);

			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}

		} else {
			Log.i("f.lux settings",
					"Location services connection failed with code " + result.getErrorCode());
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onLocationChanged(Location location) {
		handleLocation(location);
	}

	@SuppressWarnings("AccessStaticViaInstance")
	protected synchronized void buildApiClient() {
        Log.i("f.lux settings", "build API client");

        // Before API 23, location permission is granted at install time. Otherwise the client is
        // built only once permission is held, so apiClient stays null until the permission result
        // arrives.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        		|| (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
				== PackageManager.PERMISSION_GRANTED)){
			apiClient = new GoogleApiClient.Builder(this)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addApi(LocationServices.API)
					.build();

			// A coarse, low-power request is enough, because only the location to one decimal
			// place is shown.
			locationRequest = LocationRequest.create()
					.setPriority(LocationRequest.PRIORITY_LOW_POWER)
					.setInterval(10000)
					.setFastestInterval(1000);
		} else {
        	requestLocationPermission();
		}
    }

	protected synchronized void requestLocationPermission() {
		Log.i("f.lux settings", "Requesting permission.");

		// Permission has not been granted and must be requested.
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
			// Provide an additional rationale to the user if the permission was not granted
			// and the user would benefit from additional context for the use of the permission.
			// For example if the user has previously denied the permission.

			// Display a SnackBar with a button to request the missing permission.
			Snackbar.make(listView, R.string.permission_location_rationale,
					Snackbar.LENGTH_INDEFINITE)
					.setAction(R.string.ok, new PermissionClickListener(this))
					.show();

		} else {
			// Location permission has not been granted yet. Request it directly.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
					0);
		}
	}

	@Override
	public synchronized void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// Request code 0 matches the code used in requestLocationPermission and
		// PermissionClickListener.
		if (requestCode == 0) {
			Log.i("f.lux settings", "Response for location.");

			// Received permission result for location permission.
			// Check if the only required permission has been granted
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Location permission has been granted, the API client can be built
				Snackbar.make(listView, R.string.permission_location_available,
						Snackbar.LENGTH_SHORT).show();

				buildApiClient();
				// The client is connected here because onStart has already run while apiClient was
				// still null.
				if (apiClient != null)
					apiClient.connect();
			} else {
				Snackbar.make(listView, R.string.permission_location_unavailable,
						Snackbar.LENGTH_SHORT).show();
			}

		}

	}


	@Override
	public void onStart() {
		super.onStart();
		// Null while location permission is still pending.
		if (apiClient != null) {
			Log.i("f.lux settings", "Start\n");
			apiClient.connect();
		}
	}

	@Override
	public void onStop() {
		// Location updates are asked for again in onConnected when onStart connects once more.
		if (apiClient != null) {
			if (apiClient.isConnected())
				LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
			apiClient.disconnect();
		}
		super.onStop();
	}

}
