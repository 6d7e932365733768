/*
 * Restarts BackgroundService when the keep-alive alarm fires, but only while a login token is
 * stored. On API 26+ it requests a foreground start and falls back to a plain start if that
 * throws.
 */
package com.renlania.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class KeepAliveReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String token = context.getSharedPreferences("renlania", Context.MODE_PRIVATE).getString("token", "");
        if (token == null || token.isEmpty()) return;
        Intent service = new Intent(context, BackgroundService.class);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(service);
            else context.startService(service);
        } catch (Exception ignored) {
            try { context.startService(service); } catch (Exception ignored2) { }
        }
    }
}
