/*
 * Launches the native f.lux daemon as root when FluxActivity fails to reach its local socket. On
 * the IntentService worker thread, startDaemon writes the current settings to a config file, then,
 * unless the filter is disabled, opens a su shell and feeds it the path of the first libflux.so it
 * finds.
 */
package com.fentarel.flux;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class RunFluxService extends IntentService {
    SharedPreferences prefs;
    File filesDir;
    /**
     * Built during construction on the main thread, so toasts posted through it run on the main
     * looper rather than the worker thread.
     */
    Handler handler = new Handler();
    public RunFluxService() {
        super("runflux");
    }

    /**
     * Returns -1 only when disabled, before writing anything; every other path returns 0, parse
     * and write failures included, so the daemon is still started.
     */
    private int writeConfigFile() {
        Writer writer = null;
        try {
            String path = filesDir.getParent() + "/shared_prefs/f.lux.conf";
            boolean disabled = prefs.getBoolean("disable_checkbox", false);
            if (disabled) return -1;
            int nightbb = Integer.parseInt(prefs.getString("night_list",
                    "3400"));
            int daybb = Integer.parseInt(prefs.getString("day_list", "6500"));
            int latebb = Integer.parseInt(prefs.getString("late_list", "1900"));
            int wtime = Integer.parseInt(prefs.getString("wake_list", "450"));
            int driver = Integer.parseInt(prefs.getString("driver_list", "0"));
            int calib = prefs.getBoolean("calib_checkbox", false) ? 1 : 0;
            int darkroom = prefs.getBoolean("darkroom_checkbox", false) ? 1 : 0;
            int qual = prefs.getBoolean("qual_checkbox", false) ? 1 : 0;
            float lat = prefs.getFloat("lat", 0.0f);
            float lng = prefs.getFloat("lng", 0.0f);
            // Both read 0 when no fix was ever stored, since 0 is the getFloat default here;
            // longitude then becomes -1000, outside the valid range, so it cannot pass for a real
            // position.
            if (lat == 0.0f && lng == 0.0f)
                lng = -1000.0f;
            writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(path), "utf-8"));
            writer.write("lat=" + lat + "\n");
            writer.write("lng=" + lng + "\n");
            writer.write("dayCCT=" + daybb + "\n");
            writer.write("nightCCT=" + nightbb + "\n");
            writer.write("lateCCT=" + latebb + "\n");
            writer.write("wtime=" + wtime + "\n");
            writer.write("darkroom=" + darkroom + "\n");
            writer.write("driver=" + driver + "\n");
            writer.write("calib=" + calib + "\n");
            writer.write("matrix=" + qual + "\n");
        } catch (NumberFormatException exp) {
            return 0;
        } catch (IOException exp) {
            return 0;
        } finally {
            // writer is still null on the early return and when opening the file fails; catching
            // Exception keeps close from throwing out of finally.
            try {
                writer.close();
            } catch (Exception exp) {
            }
        }
        return 0;
    }
    /**
     * Returns -2 when the config step reports disabled, -1 when su cannot be executed, and 0
     * otherwise, including after an IOException while writing commands.
     */
    public int startDaemon() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        filesDir = this.getFilesDir();
        final String path = this.getPackageResourcePath();
        try {
            int rv = writeConfigFile();
            if (rv != 0) {
                Log.i("f.lux launcher", "Skipping daemon start (not enough info, or disabled)");
                return -2;
            }
            Log.i("f.lux launcher", "Starting f.lux daemon as root...");
            Process su = null;
            try {
                su = Runtime.getRuntime().exec("su");
            } catch (IOException e) {
                return -1;
            }
            DataOutputStream cmds = new DataOutputStream(su.getOutputStream());
            String cmd = "";
            File apk = new File(path);
            // Only the first existing candidate, in this order, is used; with none, the command is
            // empty and the shell is given nothing to run.
            File fluxLib = new File(filesDir.getParent() + "/lib/libflux.so");
            File fluxArm = new File(apk.getParent() + "/lib/arm/libflux.so");
            File fluxArm64 = new File(apk.getParent() + "/lib/arm64/libflux.so");
            File fluxX86 = new File(apk.getParent() + "/lib/x86/libflux.so");
            File fluxMips = new File(apk.getParent() + "/lib/mips/libflux.so");
            File fluxMips64 = new File(apk.getParent() + "/lib/mips64/libflux.so");
            if (fluxLib.exists()) {
                cmd += fluxLib + "\n";
            } else if (fluxArm.exists()) {
                cmd += fluxArm + "\n";
            } else if (fluxArm64.exists()) {
                cmd += fluxArm64 + "\n";
            } else if (fluxX86.exists()) {
                cmd += fluxX86 + "\n";
            } else if (fluxMips.exists()) {
                cmd += fluxMips + "\n";
            } else if (fluxMips64.exists()) {
                cmd += fluxMips64 + "\n";
            }
            Log.i("f.lux launcher", "Running " + cmd);
            cmds.writeBytes(cmd);
            cmds.flush();
            // Closing su's input ends the shell after its single command line; the process is not
            // waited for.
            cmds.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        handler.post(new ToastRunnable(this, "Starting f.lux"));
        int rv = startDaemon();
        // Only the su failure gets a user-facing message; -2 (disabled) stays silent apart from
        // the log.
        if (rv == -1) {
            handler.post(new ToastRunnable(this, getString(R.string.daemon_no)));
        }
    }
}
