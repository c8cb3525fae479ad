/*
 * Handles a tap on the rationale Snackbar's action by asking again for coarse location with
 * request code 0, which FluxActivity.onRequestPermissionsResult checks before rebuilding its
 * location client.
 */
package com.fentarel.flux;

import android.Manifest;
import android.support.v4.app.ActivityCompat;
import android.view.View;

class PermissionClickListener implements View.OnClickListener {

    final FluxActivity activity;

    PermissionClickListener(FluxActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Request the permission again
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                0);
    }
}
