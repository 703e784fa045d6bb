/*
 * Runs when screen projection ends outside this service. It releases the helper's virtual display
 * and image reader, clears the projection, stops the service so its overlays are removed, and
 * shows a toast.
 */
package com.brarorio.nortemex.floatview;

import android.content.Intent;
import android.media.projection.MediaProjection;
import android.util.Log;
import android.widget.Toast;

import com.brarorio.nortemex.R;

public final class ProjectionStopCallback extends MediaProjection.Callback {
    public final ScreenCaptureHelper holder;

    public ProjectionStopCallback(ScreenCaptureHelper mScreenCaptureHelper) {
        holder = mScreenCaptureHelper;
    }

    @Override
    public final void onStop() {
        Log.d("ScreenCaptureHelper", "MediaProjection stopped from onStop callback to set mediaProjection = null");

        if (holder.virtualDisplay != null) {
            holder.virtualDisplay.release();
            holder.virtualDisplay = null;
        }
        if (holder.imageReader != null) {
            holder.imageReader.close();
            holder.imageReader = null;
        }
        // Cleared before stopService so the service's onDestroy finds no projection to unregister
        // or stop again.
        holder.mediaProjection = null;

        FloatingWindowService service = holder.service;
        // Stopping the service runs its onDestroy, which removes the floating button and any
        // result overlay.
        service.stopService(new Intent(service, FloatingWindowService.class));

        Toast.makeText(service, R.string.floating_service_had_stopped, Toast.LENGTH_SHORT).show();
    }
}
