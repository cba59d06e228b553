/*
 * Reopens MainActivity after the device boots or this package is replaced, ignoring every other
 * broadcast.
 */
package com.renbedor.hub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RelaunchReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                && !Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            return;
        }
        Intent start = new Intent(context, MainActivity.class);
        // NEW_TASK is needed when starting from a receiver context, and CLEAR_TOP with SINGLE_TOP
        // brings back an existing MainActivity instead of stacking another.
        start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A failed start is only logged, so the receiver always returns normally.
        try { context.startActivity(start); }
        catch (Exception e) { Log.w("HubUpdate", "No se pudo relanzar HUB", e); }
    }
}
