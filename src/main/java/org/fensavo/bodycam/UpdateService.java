package org.fensavo.bodycam;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

/** Android starts this with the extras "origin", "token" and "command" (JSON) to run an update. */
public class UpdateService extends Service {
  private RemoteUpdater updater;

  @Override public void onCreate() { updater = new RemoteUpdater(this); }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    try {
      // This build holds no camera, so the live camera is never busy.
      updater.start(intent.getStringExtra("origin"), intent.getStringExtra("token"), new JSONObject(intent.getStringExtra("command")), false);
    } catch (JSONException ignored) {}
    return START_NOT_STICKY;
  }

  @Override public void onDestroy() { updater.close(); }

  @Override public IBinder onBind(Intent intent) { return null; }
}
