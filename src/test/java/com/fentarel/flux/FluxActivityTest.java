/*
 * Drives the settings activity under Robolectric as a user would, on a phone-sized screen and on
 * an xlarge one, and checks summaries, dialogs and the preference strings stored. open runs the
 * activity's lifecycle and drains the main looper. click taps a preference's list row and returns
 * the dialog it opens. find searches a view tree, which lets snackbar tell whether a message is on
 * screen. The location tests set the permission answer and the rationale flag through
 * Robolectric's shadows, then read the outcome from snackbars, the last permission request and the
 * "f.lux settings" log tag.
 */
package com.fentarel.flux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FluxActivityTest {
    /**
     * The permission that every location test asks for, grants or denies.
     */
    static final String LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;

    static FluxActivity open() {
        FluxActivity activity = Robolectric.buildActivity(FluxActivity.class).setup().get();
        // Work that the activity posted to the main thread while starting runs before the test
        // looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Clicks the preference's row in the activity's list, as a finger would, and returns its dialog. */
    static AlertDialog click(FluxActivity activity, String key) {
        // Rows come from the activity's own list adapter, so a key is found only when its
        // preference is shown there, as on a phone screen.
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Preference p = (Preference) list.getAdapter().getItem(i);
            if (key.equals(p.getKey())) {
                // The click goes by position alone; no row view is passed.
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                // The latest dialog is taken as the one this click opened and is cast to
                // AlertDialog, so a preference opening another kind of dialog fails with
                // ClassCastException.
                return (AlertDialog) ShadowDialog.getLatestDialog();
            }
        }
        throw new AssertionError("no row for " + key);
    }

    /**
     * Depth-first search that returns the first match in child order, or null. When text is given,
     * the match is cast to TextView, so type must then be TextView or a subclass.
     */
    static <T extends View> T find(View root, Class<T> type, CharSequence text) {
        if (type.isInstance(root) && (text == null || text.toString().equals(((TextView) root).getText().toString())))
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        return null;
    }

    static TextView snackbar(FluxActivity activity, int text) {
        // Looks for the message text anywhere under the decor view; null means the snackbar is not
        // showing.
        return find(activity.getWindow().getDecorView(), TextView.class, activity.getString(text));
    }

    @Test
    public void phoneScreenShowsEachSettingWithItsValue() {
        FluxActivity activity = open();
        // Not multi-pane, so the preferences are found directly on the activity.
        assertFalse(activity.onIsMultiPane());
        for (String key : new String[] {"disable_checkbox", "darkroom_checkbox", "calib_checkbox", "qual_checkbox", "location_text"})
            assertNotNull(key, activity.findPreference(key));
        // Each summary shows the entry for the default value, the same defaults DaemonTest finds
        // written to f.lux.conf: 6500, 3400, 1900 and driver 0 as "Automatic".
        assertEquals("Daylight (6500K)", activity.findPreference("day_list").getSummary());
        assertEquals("Halogen (3400K)", activity.findPreference("night_list").getSummary());
        assertEquals("Candle (1900K)", activity.findPreference("late_list").getSummary());
        assertEquals("Automatic", activity.findPreference("driver_list").getSummary());
        assertTrue(activity.findPreference("wake_list").getSummary().toString().startsWith("7:30"));
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void tabletShowsHeaderAndGeneralFragment() {
        FluxActivity activity = open();
        assertTrue(activity.onIsMultiPane());
        List<PreferenceActivity.Header> headers = new ArrayList<>();
        activity.onBuildHeaders(headers);
        assertEquals(1, headers.size());
        assertEquals(FluxActivity.GeneralPreferenceFragment.class.getName(), headers.get(0).fragment);
        // The activity's own screen holds no settings here; they live in the header's fragment.
        assertNull(activity.findPreference("day_list"));

        FluxActivity.GeneralPreferenceFragment fragment = null;
        // The fragment is picked by type among those attached; if several matched, the last would
        // win.
        for (Fragment f : activity.getFragmentManager().getFragments())
            if (f instanceof FluxActivity.GeneralPreferenceFragment) fragment = (FluxActivity.GeneralPreferenceFragment) f;
        assertNotNull(fragment);
        assertEquals("Daylight (6500K)", fragment.findPreference("day_list").getSummary());
        assertEquals("Automatic", fragment.findPreference("driver_list").getSummary());
        assertTrue(fragment.findPreference("wake_list").getSummary().toString().startsWith("7:30"));

        assertTrue(activity.isValidFragment(FluxActivity.GeneralPreferenceFragment.class.getName()));
        // A class name other than the general fragment is refused.
        assertFalse(activity.isValidFragment("com.example.EvilFragment"));
    }

    @Test
    public void wakeTimeIsPickedInTwentyFourHours() {
        FluxActivity activity = open();
        AlertDialog dialog = click(activity, "wake_list");
        TimePicker picker = find(dialog.getWindow().getDecorView(), TimePicker.class, null);
        assertTrue(picker.is24HourView());
        // Hour 7 comes from the default wake time of 7:30.
        assertEquals(7, picker.getHour());
        picker.setHour(22);
        picker.setMinute(15);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The wake time is stored as minutes since midnight in a string: 22×60+15 = 1335. The
        // summary shows 10:15, the 12-hour form of 22:15.
        assertEquals("1335", PreferenceManager.getDefaultSharedPreferences(activity).getString("wake_list", null));
        assertTrue(activity.findPreference("wake_list").getSummary().toString().startsWith("10:15"));
    }

    @Test
    public void choosingAnotherEntryShowsItAsSummary() {
        FluxActivity activity = open();
        AlertDialog dialog = click(activity, "night_list");
        // Position 3 of the night list is "Tungsten (2700K)", so both the summary and the stored
        // string change to it.
        dialog.getListView().performItemClick(null, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Tungsten (2700K)", activity.findPreference("night_list").getSummary());
        assertEquals("2700", PreferenceManager.getDefaultSharedPreferences(activity).getString("night_list", null));
    }

    @Test
    public void locationPermissionGrantedBuildsAndConnectsTheClient() {
        FluxActivity activity = open();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request uses code 0, the code passed back to onRequestPermissionsResult below.
        assertEquals(0, request.requestCode);
        assertEquals(LOCATION, request.requestedPermissions[0]);

        // Granting in the shadow first means that checks made after the result see the permission
        // as held.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        activity.onRequestPermissionsResult(0, new String[] {LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(snackbar(activity, R.string.permission_location_available));
        // Play services is not on this host, so the client's connect ends in onConnectionFailed.
        assertTrue(ShadowLog.getLogsForTag("f.lux settings").stream()
                .anyMatch(l -> l.msg.equals("Connection failed: ConnectionResult.getErrorCode() = 9")));
    }

    @Test
    public void locationPermissionDeniedSaysUnavailable() {
        FluxActivity activity = open();
        // Nothing is granted in the shadow here, so only the denied answer is seen.
        activity.onRequestPermissionsResult(0, new String[] {LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(snackbar(activity, R.string.permission_location_unavailable));
        assertNull(snackbar(activity, R.string.permission_location_available));
        // No connection attempt is logged, so the location client is only built and connected on a
        // grant.
        assertFalse(ShadowLog.getLogsForTag("f.lux settings").stream().anyMatch(l -> l.msg.startsWith("Connection failed")));
    }

    @Test
    public void locationRationaleOkAsksAgain() {
        // The rationale flag is set before opening, so the activity shows its explanation snackbar
        // instead of asking at once.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, true);
        FluxActivity activity = open();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNotNull(snackbar(activity, R.string.permission_location_rationale));

        // The OK button is found by its text and clicked, which issues the request with the same
        // code 0.
        find(activity.getWindow().getDecorView(), TextView.class, activity.getString(R.string.ok)).performClick();
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void locationFixIsShownAndStored() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        FluxActivity activity = open();
        // The permission was granted before opening, so no request is made.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        Location fix = new Location("fused");
        fix.setLatitude(51.5072);
        fix.setLongitude(-0.1276);

        // Play services is not on this host, so the client never connects, and the last call of the
        // fix, removeLocationUpdates, refuses a client that is not connected.
        assertThrows(IllegalStateException.class, () -> activity.onLocationChanged(fix));

        // The summary is rounded to one decimal (51.5072 to 51.5, -0.1276 to -0.1). It and the
        // stored values are in place even though the call threw, so they are set before the call
        // that throws.
        assertEquals("51.5, -0.1", activity.findPreference("location_text").getSummary());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The values are stored as floats; a delta of 0 demands exact equality with the float form
        // of each double.
        assertEquals(51.5072f, prefs.getFloat("lat", 0), 0);
        assertEquals(-0.1276f, prefs.getFloat("lng", 0), 0);
    }
}
