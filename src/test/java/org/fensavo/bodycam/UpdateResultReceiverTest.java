/*
 * Checks under Robolectric how the saved update state in RemoteUpdater.prefs gets settled. It is
 * settled either by a broadcast to UpdateResultReceiver carrying a request id, a session id and an
 * installer status, or by a fresh RemoteUpdater reading what an earlier process left. Each test
 * writes the preferences with commit() before acting, so the values are stored before the receiver
 * or the constructor reads them.
 */
package org.fensavo.bodycam;

import static android.content.pm.PackageInstaller.SessionParams.MODE_FULL_INSTALL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The installer's result, and the saved state that a restarted process settles. */
@RunWith(RobolectricTestRunner.class)
public class UpdateResultReceiverTest {
  private final Application context = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = RemoteUpdater.prefs(context);
  private final PackageInstaller installer = context.getPackageManager().getPackageInstaller();

  /**
   * Sends the result broadcast, then idles the main looper so the receiver has run, and returns
   * the saved status, or "" if none was saved.
   */
  private String result(String requestId, int session, int status) {
    context.sendBroadcast(new Intent(context, UpdateResultReceiver.class).setAction("org.fensavo.UPDATE_RESULT").putExtra("requestId", requestId)
        .putExtra(PackageInstaller.EXTRA_SESSION_ID, session).putExtra(PackageInstaller.EXTRA_STATUS, status));
    shadowOf(Looper.getMainLooper()).idle();
    return prefs.getString("status", "");
  }

  @Test public void settlesOnlyTheSavedRequestAndSession() throws Exception {
    int session = installer.createSession(new PackageInstaller.SessionParams(MODE_FULL_INSTALL));
    prefs.edit().putString("requestId", "r1").putInt("session", session).putString("status", "Installing").commit();
    // A broadcast whose request id (r0) or session (session + 1) differs from the saved pair
    // leaves "Installing" untouched.
    assertEquals("Installing", result("r0", session, PackageInstaller.STATUS_SUCCESS));
    assertEquals("Installing", result("r1", session + 1, PackageInstaller.STATUS_SUCCESS));
    // STATUS_FAILURE is 1, so the status is reported by number, and the session is expected to
    // stay open.
    assertEquals("Failed: Android installer status 1", result("r1", session, PackageInstaller.STATUS_FAILURE));
    assertNotNull(installer.getSessionInfo(session));
    // A request for user action is expected to end as a failure, and its session to be gone
    // afterwards.
    assertEquals("Failed: Android requires installation on the radio", result("r1", session, PackageInstaller.STATUS_PENDING_USER_ACTION));
    assertNull(installer.getSessionInfo(session));
  }

  @Test public void reconcilesTheStateSavedBeforeARestart() throws Exception {
    // With no session saved, a new RemoteUpdater is expected to settle the leftover "Installing"
    // for target 8 as installed, showing a version name.
    prefs.edit().putInt("target", 8).putString("status", "Installing").commit();
    assertEquals("Installed 0.4.2", new RemoteUpdater(context).status());

    int session = installer.createSession(new PackageInstaller.SessionParams(MODE_FULL_INSTALL));
    // The start time is set 11 minutes back, past the constructor's limit, so the install counts
    // as timed out, the updater is idle and the session is abandoned.
    prefs.edit().putInt("target", 9).putInt("session", session).putString("status", "Installing")
        .putLong("started", System.currentTimeMillis() - 11 * 60_000L).commit();
    RemoteUpdater timedOut = new RemoteUpdater(context);
    assertEquals("Failed: Installation timed out", timedOut.status());
    assertFalse(timedOut.isBusy());
    assertNull(installer.getSessionInfo(session));

    // Only status and start time change, to now; target and session stay as they were, so the
    // update is within the limit and the next updater reports busy.
    prefs.edit().putString("status", "Installing").putLong("started", System.currentTimeMillis()).commit();
    assertTrue(new RemoteUpdater(context).isBusy());
  }
}
