/*
 * Drives RemoteUpdater end to end against a local HttpServer, both through UpdateService's start
 * intent and by direct calls. The server serves a fake APK only for version 9, variant universal
 * and the token "secret". setUp makes the app the device owner and gives the installed package and
 * the archive registered for the download path the same signature. command() builds a valid
 * request whose size and SHA-256 match the served bytes. Each test then alters one field, the
 * signature or the version to steer the update into one outcome. Results arrive later, so tests
 * poll with await().
 */
package org.fensavo.bodycam;

import static android.content.pm.PackageInstaller.EXTRA_SESSION_ID;
import static android.content.pm.PackageInstaller.EXTRA_STATUS;
import static android.content.pm.PackageInstaller.STATUS_SUCCESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The update job from UpdateService's start, against an update server on 127.0.0.1:8787. */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
  /**
   * The plain-HTTP origin this debug build accepts. The same host on port 8080 fails with "HTTPS
   * is required".
   */
  private static final String ORIGIN = "http://127.0.0.1:8787";
  private final Application context = RuntimeEnvironment.getApplication();
  private final byte[] apk = "bytes of build 9".getBytes();
  /**
   * The archive info is registered for this path, so parsing the download yields it whatever bytes
   * were written.
   */
  private final File download = new File(context.getCacheDir(), "radio-update.apk");
  private final PackageInfo archive = new PackageInfo();
  /**
   * Volatile because the server's handler thread reads it while the test thread sets it.
   */
  private volatile boolean endless;
  private HttpServer server;

  @Before public void setUp() throws Exception {
    // The device: this app owns it, and the installed and downloaded builds carry the same signer.
    shadowOf(context.getSystemService(DevicePolicyManager.class)).setDeviceOwner(new ComponentName(context, UpdateService.class));
    shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures = new Signature[] {new Signature("0a0b")};
    archive.packageName = context.getPackageName();
    archive.versionCode = 9;
    archive.signatures = new Signature[] {new Signature("0a0b")};
    shadowOf(context.getPackageManager()).setPackageArchiveInfo(download.getAbsolutePath(), archive);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8787), 0);
    server.createContext("/api/update/apk", exchange -> {
      // Any other query or token gets a 404 with no body.
      if (!"version=9&variant=universal".equals(exchange.getRequestURI().getQuery())
          || !"Bearer secret".equals(exchange.getRequestHeaders().getFirst("Authorization"))) exchange.sendResponseHeaders(404, -1);
      else if (!endless) {
        exchange.sendResponseHeaders(200, apk.length);
        exchange.getResponseBody().write(apk);
      } else {
        // A byte at a time until the client hangs up.
        exchange.sendResponseHeaders(200, 0);
        // The loop ends when a write throws after the client disconnects.
        try { while (true) { exchange.getResponseBody().write(1); exchange.getResponseBody().flush(); Thread.sleep(20); } } catch (InterruptedException ignored) {}
      }
      exchange.close();
    });
    server.start();
  }

  @After public void tearDown() { server.stop(0); }

  private JSONObject command(int versionCode, String sha256) throws Exception {
    return new JSONObject().put("requestId", "r1").put("versionCode", versionCode).put("size", apk.length)
        .put("sha256", sha256).put("variant", "universal").put("packageName", context.getPackageName());
  }

  /**
   * Lowercase hex SHA-256 of exactly the served bytes, so this command passes the digest check.
   */
  private JSONObject command() throws Exception { return command(9, HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk))); }

  private ServiceController<UpdateService> startService(JSONObject command) {
    Intent intent = new Intent().putExtra("origin", ORIGIN).putExtra("token", "secret").putExtra("command", command.toString());
    // Calls onStartCommand with flags 0 and start id 1.
    return Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1);
  }

  /**
   * Polls every 20 ms for up to 500 tries, about 10 seconds, then asserts, so a condition that
   * never holds fails the test instead of hanging.
   */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(20);
    assertTrue(condition.getAsBoolean());
  }

  /**
   * Runs a start with the camera not live and waits until the updater is no longer busy, so the
   * status returned is the final one.
   */
  private String update(String origin, String token, JSONObject command) throws Exception {
    RemoteUpdater updater = new RemoteUpdater(context);
    updater.start(origin, token, command, false);
    await(() -> !updater.isBusy());
    return updater.status();
  }

  @Test public void installsTheCommandedBuild() throws Exception {
    ServiceController<UpdateService> service = startService(command());
    // A second updater reads the same saved state, so it sees the progress of the one the service
    // started.
    RemoteUpdater updater = new RemoteUpdater(context);
    await(() -> "Installing".equals(updater.status()) && !download.exists());
    // The installer fills its result into the PendingIntent that the session was committed with.
    int session = RemoteUpdater.prefs(context).getInt("session", -1);
    Intent result = new Intent(context, UpdateResultReceiver.class).setAction("org.fensavo.UPDATE_RESULT");
    // FLAG_NO_CREATE only finds the PendingIntent the updater registered, with the session id as
    // request code. FLAG_MUTABLE lets send() fill in the session and status extras.
    PendingIntent.getBroadcast(context, session, result, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE)
        .send(context, 0, new Intent().putExtra(EXTRA_SESSION_ID, session).putExtra(EXTRA_STATUS, STATUS_SUCCESS));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Installed", updater.status());
    service.destroy();
  }

  @Test public void refusesWhileTheCameraIsLiveOrWithoutDeviceOwner() throws Exception {
    RemoteUpdater updater = new RemoteUpdater(context);
    // Passing true means the camera is live. The refusal is set at once, so the status is read
    // without waiting.
    updater.start(ORIGIN, "secret", command(), true);
    assertEquals("Refused: close the live camera first", updater.status());
    shadowOf(context.getSystemService(DevicePolicyManager.class)).setDeviceOwner(null);
    updater.start(ORIGIN, "secret", command(), false);
    assertEquals("Refused: device-owner setup required", updater.status());
  }

  @Test public void failsAnUpdateThatDoesNotCheckOut() throws Exception {
    assertEquals("Failed: HTTPS is required", update("http://127.0.0.1:8080", "secret", command()));
    assertEquals("Failed: Already running this version or newer", update(ORIGIN, "secret", command().put("versionCode", 8)));
    assertEquals("Failed: Invalid update metadata", update(ORIGIN, "secret", command().put("packageName", "org.other")));
    // A wrong token makes the server answer 404, the same as for an unknown release.
    assertEquals("Failed: Server could not supply this release", update(ORIGIN, "wrong", command()));
    // One byte short of what the server sends.
    assertEquals("Failed: APK size mismatch", update(ORIGIN, "secret", command().put("size", apk.length - 1)));
    assertEquals("Failed: APK checksum mismatch", update(ORIGIN, "secret", command(9, "0".repeat(64))));
    // Only the signer now differs from the installed package.
    archive.signatures = new Signature[] {new Signature("0c0d")};
    assertEquals("Failed: APK signer mismatch", update(ORIGIN, "secret", command()));
    // The signature still differs here, so expecting the package/version message means that check
    // comes before the signer check.
    archive.versionCode = 10;
    assertEquals("Failed: APK package/version mismatch", update(ORIGIN, "secret", command()));
  }

  @Test public void destroyingTheServiceStopsADownload() throws Exception {
    endless = true;
    // A size of 1,000,000 is never reached while the server trickles bytes, so the download is
    // still running when the service is destroyed.
    ServiceController<UpdateService> service = startService(command().put("size", 1_000_000));
    await(() -> download.length() > 0);
    // onDestroy closes the updater, after which the saved status is expected to turn into a
    // failure.
    service.destroy();
    await(() -> new RemoteUpdater(context).status().startsWith("Failed:"));
  }
}
