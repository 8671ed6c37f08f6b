/*
 * Takes the installer's result broadcast for the session RemoteUpdater committed and writes the
 * final status into the shared preferences, ignoring results whose requestId or session id differ
 * from those saved.
 */
package org.fensavo.bodycam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;

public class UpdateResultReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    if (!"org.fensavo.UPDATE_RESULT".equals(intent.getAction())) return;
    SharedPreferences prefs = RemoteUpdater.prefs(context);
    // Only accept results for the request and session the updater saved.
    if (!prefs.getString("requestId", "").equals(intent.getStringExtra("requestId"))) return;

    int session = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
    // A default of -2 ensures a missing saved session never matches, and negative ids are refused.
    if (session < 0 || session != prefs.getInt("session", -2)) return;
    // A missing status counts as a failure.
    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
    if (status == PackageInstaller.STATUS_SUCCESS) prefs.edit().putString("status", "Installed").apply();
    else {
      // Pending user action means the silent install was not allowed, so the session is dropped
      // instead of prompting.
      if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
        try { context.getPackageManager().getPackageInstaller().abandonSession(session); } catch (Exception ignored) {}
      }
      // Clearing resume matches what the updater's own failure path does.
      prefs.edit()
          .putString("status", status == PackageInstaller.STATUS_PENDING_USER_ACTION
              ? "Failed: Android requires installation on the radio"
              : "Failed: Android installer status " + status)
          .putBoolean("resume", false).apply();
    }
  }
}
