package com.fentarel.flux;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;

import com.fentarel.flux.stubs.ShadowLocalSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Starts the app as a phone would, with Robolectric as its host, and prints what it shows:
 * {@code mvn -B -q test -Dtest=FluxLauncher}. The default test run leaves it out. It does the
 * host's part only: the package installer's (the daemon stand-in becomes lib/libflux.so), the
 * launcher's (the activity's lifecycle) and the system's (running the service intents started).
 */
@RunWith(RobolectricTestRunner.class)
public class FluxLauncher {
    /**
     * This is the same name-to-file mapping the shadow uses, so answers() reaches the socket that
     * the app connects to.
     */
    static final Path SOCKET = ShadowLocalSocket.socketFile("f.luxserver");

    /** Installs the daemon stand-in where RunFluxService looks for it first; returns the data folder. */
    static Path install(Context context) throws IOException {
        // The data folder is the parent of the files folder.
        Path data = context.getFilesDir().getParentFile().toPath();
        Path lib = data.resolve("lib/libflux.so");
        Files.createDirectories(lib.getParent());
        Files.copy(Path.of("stubs/flux-daemon"), lib, StandardCopyOption.REPLACE_EXISTING);
        lib.toFile().setExecutable(true);
        return data;
    }

    /** The commands that the daemon stand-in has logged, oldest first. */
    static List<String> log(Path data) throws IOException {
        Path log = data.resolve("shared_prefs/f.lux.log");
        return Files.exists(log) ? Files.readAllLines(log) : List.of();
    }

    static boolean answers() {
        try (SocketChannel c = SocketChannel.open(StandardProtocolFamily.UNIX)) {
            // True only if something accepts the connection; the channel is closed at once.
            return c.connect(UnixDomainSocketAddress.of(SOCKET));
        } catch (IOException e) {
            return false;
        }
    }

    static void awaitDaemon() throws InterruptedException {
        // Waits up to 30 s (300 × 100 ms).
        for (int i = 0; i < 300 && !answers(); i++) Thread.sleep(100);
        if (!answers()) throw new IllegalStateException("the daemon stand-in does not answer");
    }

    static boolean daemonRunning() {
        // Matches any process on the host whose arguments end in /lib/libflux.so. Processes whose
        // arguments cannot be read count as not running.
        return ProcessHandle.allProcesses().anyMatch(p -> p.info().arguments()
                .map(a -> Arrays.stream(a).anyMatch(s -> s.endsWith("/lib/libflux.so"))).orElse(false));
    }

    /** Sends "exit" until no daemon stand-in runs, those that were still starting included. */
    static void stopDaemon() throws Exception {
        for (int i = 0; i < 300 && daemonRunning(); i++) {
            if (answers()) {
                try (SocketChannel c = SocketChannel.open(UnixDomainSocketAddress.of(SOCKET))) {
                    c.write(StandardCharsets.UTF_8.encode("exit\n"));
                    // Waits until the daemon replies or closes the connection, so the next check
                    // sees the effect of exit.
                    c.read(ByteBuffer.allocate(16));
                }
            }
            Thread.sleep(100);
        }
    }

    static Activity open(Context context) throws Exception {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        ServiceController<? extends Service> service = null;
        // Runs every intent that was started, but all of them go to one controller built from the
        // first intent's class.
        for (Intent started; (started = shadowOf(activity).getNextStartedService()) != null; ) {
            if (service == null)
                service = Robolectric.buildService(Class.forName(started.getComponent().getClassName())
                        .asSubclass(Service.class), started).create();
            service.withIntent(started).startCommand(0, 0);
        }
        return activity;
    }

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Path data = install(context);
        try {
            open(context);
            awaitDaemon();
            shadowOf(Looper.getMainLooper()).idle();
            // The stand-in starts more slowly than the native daemon, so the first opening's
            // commands found none; the user opens the app again once it runs.
            PreferenceScreen screen = ((FluxActivity) open(context)).getPreferenceScreen();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Screen:");
            for (int i = 0; i < screen.getPreferenceCount(); i++) {
                Preference p = screen.getPreference(i);
                Object shown = p instanceof TwoStatePreference ? (((TwoStatePreference) p).isChecked() ? "[x]" : "[ ]") : p.getSummary();
                System.out.println("  " + p.getTitle() + ": " + Objects.toString(shown, ""));
            }
            System.out.println("Daemon log:");
            log(data).forEach(l -> System.out.println("  " + l));
        } finally {
            stopDaemon();
        }
    }
}
