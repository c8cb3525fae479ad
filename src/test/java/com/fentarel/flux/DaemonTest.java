package com.fentarel.flux;

import static com.fentarel.flux.FluxLauncher.answers;
import static com.fentarel.flux.FluxLauncher.awaitDaemon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DaemonTest {
    Context context;
    /**
     * The app's data folder returned by install; the log and the f.lux.conf paths are resolved
     * against it.
     */
    Path data;

    @Before
    public void installDaemon() throws IOException {
        context = RuntimeEnvironment.getApplication();
        data = FluxLauncher.install(context);
    }

    @After
    public void stopDaemon() throws Exception {
        FluxLauncher.stopDaemon();
    }

    List<String> log() throws IOException {
        return FluxLauncher.log(data);
    }

    String lastCommand() throws IOException {
        List<String> log = log();
        // On an empty log the index is -1 and get throws IndexOutOfBoundsException, so a change
        // that sent no command fails here rather than at the comparison.
        return log.get(log.size() - 1);
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Test
    public void openingTheActivitySendsVersionAndPing() throws Exception {
        RunFluxService service = Robolectric.buildService(RunFluxService.class).create().get();
        assertEquals(0, service.startDaemon());
        awaitDaemon();

        Robolectric.buildActivity(FluxActivity.class).setup();
        // The version code is read from the package manager, so the expected "v=" line follows
        // whatever build is installed.
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        assertEquals(List.of("v=" + versionCode, "ping"), log());
    }

    @Test
    public void withNoDaemonTheServiceWritesConfigAndLaunchesIt() throws Exception {
        FluxActivity activity = Robolectric.buildActivity(FluxActivity.class).setup().get();
        // With no daemon answering, opening the activity only queues a start of RunFluxService,
        // and the test plays the system's part by running that intent itself.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(RunFluxService.class.getName(), started.getComponent().getClassName());

        Robolectric.buildService(RunFluxService.class, started).create().startCommand(0, 1);
        awaitDaemon();
        // Drains the main looper so the toast posted by the service is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Starting f.lux", ShadowToast.getTextOfLatestToast());
        // wtime=450 is 7:30 counted in minutes (7×60+30), the same time the wake summary shows in
        // FluxActivityTest.
        assertEquals(List.of("lat=0.0", "lng=-1000.0", "dayCCT=6500", "nightCCT=3400", "lateCCT=1900", "wtime=450",
                "darkroom=0", "driver=0", "calib=0", "matrix=0"),
                Files.readAllLines(data.resolve("shared_prefs/f.lux.conf")));

        prefs().edit().putString("day_list", "4200").commit();
        assertEquals(List.of("dayCCT=4200"), log());
    }

    @Test
    public void eachSettingChangeSendsItsCommand() throws Exception {
        assertEquals(0, Robolectric.buildService(RunFluxService.class).create().get().startDaemon());
        awaitDaemon();
        // Only the last logged line is compared below, so whatever opening the activity sends here
        // does not affect the checks.
        prefs().edit().putBoolean("disable_checkbox", true).commit();
        Robolectric.buildActivity(FluxActivity.class).setup();

        String[][] changes = {
            {"darkroom_checkbox", "true", "darkroom=1"}, {"darkroom_checkbox", "false", "darkroom=0"},
            {"calib_checkbox", "true", "calib=1"}, {"calib_checkbox", "false", "calib=0"},
            {"qual_checkbox", "true", "matrix=1"}, {"qual_checkbox", "false", "matrix=0"},
            {"day_list", "2700", "dayCCT=2700"}, {"night_list", "1900", "nightCCT=1900"},
            {"late_list", "3400", "lateCCT=3400"}, {"driver_list", "2", "driver=2"},
            {"disable_checkbox", "false", "ping"}, {"disable_checkbox", "true", "exit"},
        };
        for (String[] change : changes) {
            if (change[0].endsWith("_checkbox"))
                prefs().edit().putBoolean(change[0], Boolean.parseBoolean(change[1])).commit();
            else
                prefs().edit().putString(change[0], change[1]).commit();
            // The failure message names the change as key=value, so a failing row can be told
            // apart.
            assertEquals(change[0] + "=" + change[1], change[2], lastCommand());
        }
        for (int i = 0; i < 100 && FluxLauncher.daemonRunning(); i++) Thread.sleep(100);
        assertFalse("the daemon ended on exit", FluxLauncher.daemonRunning());
    }

    @Test
    public void whileDisabledTheDaemonIsNotStarted() {
        prefs().edit().putBoolean("disable_checkbox", true).commit();
        RunFluxService service = Robolectric.buildService(RunFluxService.class).create().get();
        // -2 is what startDaemon returns while disabled; no config file is written and nothing
        // answers on the socket.
        assertEquals(-2, service.startDaemon());
        assertFalse(Files.exists(data.resolve("shared_prefs/f.lux.conf")));
        assertFalse(answers());
    }
}
