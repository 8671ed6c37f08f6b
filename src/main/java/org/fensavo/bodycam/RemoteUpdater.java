/*
 * Downloads, checks and silently installs a newer build of this same app on one background thread,
 * keeping progress in a private preferences file so the state outlives the process being replaced
 * by the install. start applies its guards and hands the command to install. install validates the
 * metadata, streams the APK while hashing it, compares package, version and signers with the
 * installed app, then writes it into a PackageInstaller session and commits it with a result
 * broadcast. reconcile runs on construction and from isBusy and status, settling a finished or
 * stale install. close cancels the work in progress.
 */
package org.fensavo.bodycam;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class RemoteUpdater {
  private final Context context;
  /**
   * One worker thread, so install calls never overlap even if several are queued.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Claimed by start and released by fail or by install when nothing was committed; after a commit
   * it stays true until reconcile or fail clears it.
   */
  private final AtomicBoolean busy = new AtomicBoolean(false);
  /**
   * Polled between download chunks and before each install step, so close stops the work at the
   * next checkpoint.
   */
  private volatile boolean closed = false;
  /**
   * Volatile so close, on another thread, can disconnect a download blocked in a read.
   */
  private volatile HttpURLConnection connection;

  RemoteUpdater(Context context) {
    this.context = context;
    reconcile();
  }

  /**
   * Holds status, requestId, target, started, session and resume, shared by every instance and
   * every run of the process.
   */
  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("app-update", Context.MODE_PRIVATE);
  }

  boolean isBusy() {
    reconcile();
    return busy.get();
  }

  String status() {
    reconcile();
    return prefs(context).getString("status", "");
  }

  String requestId() {
    return prefs(context).getString("requestId", "");
  }

  /**
   * For example, target 8 with this build's code 8 becomes "Installed 0.4.2" and target is
   * cleared; target 9 stays pending, and an "Installing" status older than 600,000 ms is abandoned
   * and failed.
   */
  private void reconcile() {
    SharedPreferences p = prefs(context);
    int target = p.getInt("target", 0);
    // This build is version code 8, version name 0.4.2.
    if (target > 0 && 8 >= target) {
      p.edit().putString("status", "Installed 0.4.2").putInt("target", 0).apply();
      busy.set(false);
    } else if ("Installing".equals(p.getString("status", ""))) {
      // started defaults to 0, so an "Installing" status with no start time counts as timed out at
      // once.
      if (System.currentTimeMillis() - p.getLong("started", 0L) > 10 * 60_000L) {
        // The stored session may be -1; any error here is ignored so the status is still set to
        // failed.
        try { context.getPackageManager().getPackageInstaller().abandonSession(p.getInt("session", -1)); } catch (Exception ignored) {}
        fail("Installation timed out");
      } else busy.set(true);
    } else if (p.getString("status", "").startsWith("Failed:")) busy.set(false);
  }

  private void state(String text) { prefs(context).edit().putString("status", text).apply(); }
  /**
   * Also writes resume as false and frees busy so a new start can claim it.
   */
  private void fail(String reason) { prefs(context).edit().putString("status", "Failed: " + reason).putBoolean("resume", false).apply(); busy.set(false); }

  void start(String httpsOrigin, String token, JSONObject command, boolean mediaBusy) {
    // Quick exit so a running update keeps its requestId; compareAndSet below is the real claim
    // when two callers race.
    if (busy.get()) return;
    // Recorded even when the request is refused, so the status that follows belongs to this
    // command.
    prefs(context).edit().putString("requestId", command.optString("requestId", "")).putInt("session", -1).apply();
    if (mediaBusy) { state("Refused: close the live camera first"); return; }
    if (!BootReceiver.managed(context)) { state("Refused: device-owner setup required"); return; }
    if (!busy.compareAndSet(false, true)) return;
    state("Downloading");
    executor.execute(() -> install(httpsOrigin, token, command));
  }

  private void install(String origin, String token, JSONObject command) {
    File apk = new File(context.getCacheDir(), "radio-update.apk");
    int sessionId = -1;
    boolean committed = false;
    try {
      URL url = new URL(origin);
      // Debug builds may also use a plain-HTTP loopback origin.
      boolean localDebug = BuildConfig.DEBUG && "http".equals(url.getProtocol()) && "127.0.0.1".equals(url.getHost()) && url.getPort() == 8787;
      if (!"https".equals(url.getProtocol()) && !localDebug) throw new IOException("HTTPS is required");
      int versionCode = command.getInt("versionCode");
      long size = command.getLong("size");
      String checksum = command.getString("sha256");
      String variant = command.getString("variant");
      // Must be above 8, this build's own version code.
      if (versionCode <= 8) throw new IOException("Already running this version or newer");
      // Size must be 1 to 104,857,600 bytes (100 MiB), and sha256 exactly 64 lowercase hex digits.
      if (!context.getPackageName().equals(command.getString("packageName")) || size < 1 || size > 100L * 1024L * 1024L || !checksum.matches("[a-f0-9]{64}") || (!"armv7".equals(variant) && !"universal".equals(variant))) throw new IOException("Invalid update metadata");
      // Written synchronously so reconcile sees the target and start time even if the process dies
      // mid-download.
      prefs(context).edit().putInt("target", versionCode).putLong("started", System.currentTimeMillis()).commit();
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      connection = (HttpURLConnection) new URL(origin + "/api/update/apk?version=" + versionCode + "&variant=" + variant).openConnection();
      // Redirects are not followed, so a 3xx answer fails the check below like any other non-200.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(15_000);
      connection.setReadTimeout(15_000);
      connection.setRequestProperty("Authorization", "Bearer " + token);
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Server could not supply this release");
      // A five-minute limit on the whole body, beyond the 15 s limit on each read.
      long downloaded = 0, deadline = System.currentTimeMillis() + 5 * 60_000L;
      try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(apk)) {
        byte[] buffer = new byte[32768];
        int read;
        while ((read = in.read(buffer)) != -1) {
          if (closed || System.currentTimeMillis() > deadline) throw new IOException("Download interrupted or timed out");
          downloaded += read;
          // Stops once the bytes pass the declared size, so the cached file never exceeds it.
          if (downloaded > size) throw new IOException("APK size mismatch");
          digest.update(buffer, 0, read);
          out.write(buffer, 0, read);
        }
      }
      connection.disconnect(); connection = null;
      // Length and hash must both match; a short body with a matching prefix still fails here.
      if (downloaded != size || !hex(digest.digest()).equals(checksum)) throw new IOException("APK checksum mismatch");
      state("Verifying");
      verifyApk(apk, versionCode);
      if (closed) throw new IOException("Update cancelled");
      PackageInstaller installer = context.getPackageManager().getPackageInstaller();
      PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
      params.setAppPackageName(context.getPackageName());
      params.setSize(size);
      // Ask for an install without user confirmation.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
      sessionId = installer.createSession(params);
      try (PackageInstaller.Session session = installer.openSession(sessionId)) {
        try (InputStream in = new FileInputStream(apk);
             OutputStream out = session.openWrite("base.apk", 0, size)) {
          byte[] buffer = new byte[32768]; int read; while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read); session.fsync(out);
        }
        if (closed) throw new IOException("Update cancelled");
        Intent result = new Intent(context, UpdateResultReceiver.class).setAction("org.fensavo.UPDATE_RESULT").putExtra("requestId", command.optString("requestId", ""));
        int mutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        // Using sessionId as request code keeps one pending intent per session; FLAG_MUTABLE lets
        // the installer add its result extras on Android 12+.
        PendingIntent pending = PendingIntent.getBroadcast(context, sessionId, result, PendingIntent.FLAG_UPDATE_CURRENT | mutable);
        // Saved synchronously before session.commit, because the install may replace this process
        // before later lines run; a failed save aborts before committing.
        if (!prefs(context).edit().putInt("session", sessionId).putString("status", "Installing").putBoolean("resume", true).commit()) throw new IOException("Cannot save update state");
        session.commit(pending.getIntentSender());
        committed = true;
      }
    } catch (Exception error) {
      fail(error instanceof IOException ? error.getMessage() : "Android could not install the update");
    } finally {
      if (connection != null) { connection.disconnect(); connection = null; }
      apk.delete();
      // Once committed, busy stays true; the result arrives through the broadcast or through
      // reconcile after restart.
      if (!committed) {
        if (sessionId >= 0) try { context.getPackageManager().getPackageInstaller().abandonSession(sessionId); } catch (Exception ignored) {}
        busy.set(false);
      }
    }
  }

  private void verifyApk(File apk, int expectedVersion) throws Exception {
    PackageManager pm = context.getPackageManager();
    PackageInfo candidate = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
    PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
    if (candidate == null || !installed.packageName.equals(candidate.packageName) || candidate.versionCode != expectedVersion) throw new IOException("APK package/version mismatch");
    // Equal counts plus set equality below mean the candidate has exactly the installed signers:
    // installed {A} against candidate {A, B} fails here.
    if (candidate.signatures == null || installed.signatures == null || candidate.signatures.length != installed.signatures.length) throw new IOException("APK signer mismatch");
    Set<String> current = new HashSet<>(), next = new HashSet<>();
    for (Signature s : installed.signatures) current.add(s.toCharsString());
    for (Signature s : candidate.signatures) next.add(s.toCharsString());
    if (!current.equals(next) || current.isEmpty()) throw new IOException("APK signer mismatch");
  }

  private static String hex(byte[] bytes) {
    StringBuilder builder = new StringBuilder();
    // Masking with 0xff turns a byte such as -1 into 255, printed "ff" rather than a sign-extended
    // value.
    for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    return builder.toString();
  }

  /**
   * Disconnecting makes a blocked read fail at once; shutdownNow interrupts the worker and drops
   * queued installs.
   */
  void close() { closed = true; HttpURLConnection current = connection; if (current != null) current.disconnect(); executor.shutdownNow(); }
}
