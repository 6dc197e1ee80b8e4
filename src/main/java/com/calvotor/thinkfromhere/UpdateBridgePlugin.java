/*
 * Capacitor plugin that carries a single app update through a state machine kept in
 * SharedPreferences. downloadApk validates the request, queues the file with DownloadManager and
 * commits the download id, URL, expected digest and phase under stateLock before resolving to
 * JavaScript. Completion broadcasts, plugin load, activity resume and downloadApk all schedule
 * reconciliation on one worker thread. Reconciliation copies the finished file into private
 * storage, hashes it, checks its package identity, signers and version, then marks it verified.
 * maybeOpenInstaller then runs on the UI thread while the activity is resumed, guarded by durable
 * and in-memory install flags, and getProgress reports a phase derived from the same persisted
 * state.
 */
package com.calvotor.thinkfromhere;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Downloads a release APK through the system DownloadManager.
 * Download identity is persisted synchronously before the JavaScript bridge
 * receives control; the SHA-256 digest is then verified before a FileProvider
 * URI is handed to Android's package installer.
 */
@CapacitorPlugin(name = "UpdateBridge")
public class UpdateBridgePlugin extends Plugin {
  private static final String TAG = "UpdateBridge";
  private static final String PREFERENCES = "thinkfromhere_update";
  /**
   * Preference keys for one pending update; loadPendingLocked treats the record as absent only
   * when URL, digest, phase and id are all missing.
   */
  private static final String KEY_DOWNLOAD_ID = "download_id";
  private static final String KEY_URL = "url";
  private static final String KEY_SHA256 = "sha256";
  private static final String KEY_PHASE = "phase";
  private static final String KEY_INSTALL_ATTEMPTED = "install_attempted";
  private static final String KEY_AWAITING_PERMISSION = "awaiting_permission";
  private static final String PHASE_DOWNLOADING = "downloading";
  private static final String PHASE_VERIFIED = "verified";
  /**
   * Default for a missing stored id; loadPendingLocked rejects any negative id, so a half-written
   * record is discarded.
   */
  private static final long NO_DOWNLOAD = -1L;
  private static final String APK_MIME = "application/vnd.android.package-archive";
  /**
   * The download request and its Accept header use this generic type; only the installer intent
   * uses APK_MIME.
   */
  private static final String DOWNLOAD_MIME = "application/octet-stream";

  /**
   * Guards every read-modify-write of the preferences, so downloadApk, getProgress, reconciliation
   * and clearing never interleave partial updates.
   */
  private final Object stateLock = new Object();
  /**
   * One thread, so reconcilePending never runs concurrently with itself.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Coalescing pair: queued means a worker task exists, and requested means another pass is wanted
   * after the current one.
   */
  private final AtomicBoolean reconciliationQueued = new AtomicBoolean(false);
  private final AtomicBoolean reconciliationRequested = new AtomicBoolean(false);
  /**
   * Set by a user-driven download request and consumed once by maybeOpenInstaller, letting that
   * request reopen the installer even after an earlier attempt.
   */
  private final AtomicBoolean forceInstall = new AtomicBoolean(false);
  /**
   * Mirrors the durable install-attempted flag within this process; it stays closed when a
   * preference write fails, so a failed save cannot lead to repeated installer prompts.
   */
  private final AtomicBoolean installGateInMemory = new AtomicBoolean(false);
  /**
   * Toggled by resume and pause; the installer and toasts are shown only while this is true.
   */
  private volatile boolean activityResumed;
  private volatile boolean receiverRegistered;
  /**
   * Last failure message; getProgress reports it in preference to the stored state until the next
   * downloadApk clears it.
   */
  private volatile String progressError;

  private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The receiver is exported and may receive any completion broadcast, so it acts only when
      // the id matches the persisted download.
      if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
        return;
      }
      long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, NO_DOWNLOAD);
      PendingUpdate pending = loadPending();
      if (pending != null && pending.downloadId == completedId) {
        scheduleReconciliation(false);
      }
    }
  };

  @Override
  public void load() {
    IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
    ContextCompat.registerReceiver(getContext(), downloadReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
    receiverRegistered = true;
    // Picks up a download that finished, or a verified APK that is waiting, while the process was
    // not running.
    scheduleReconciliation(false);
  }

  @PluginMethod
  public void downloadApk(PluginCall call) {
    UpdateDownloadPolicy.TrustedApk apk;
    String expectedSha;
    try {
      // Both inputs go through UpdateDownloadPolicy before any state is touched; either failure
      // rejects the call and leaves the stored update unchanged.
      apk = UpdateDownloadPolicy.requireTrustedApk(call.getString("url"));
      expectedSha = UpdateDownloadPolicy.requireSha256(call.getString("expectedSha256"));
    } catch (Exception error) {
      call.reject(message(error, "Android 更新参数无效"), error);
      return;
    }

    long requestId;
    try {
      synchronized (stateLock) {
        progressError = null;
        PendingUpdate pending = loadPendingLocked();
        // For the same URL and digest, the existing work is reused if the download has not failed
        // or paused, or if the verified staged file still exists. Otherwise it is cancelled and
        // queued again; a different URL or digest always replaces the old record.
        if (pending != null && pending.apk.url.equals(apk.url) && pending.expectedSha256.equals(expectedSha)) {
          boolean reusable;
          if (PHASE_DOWNLOADING.equals(pending.phase)) {
            DownloadState state = query(downloadManager(), pending.downloadId);
            reusable = state.found
                && state.status != DownloadManager.STATUS_FAILED
                && state.status != DownloadManager.STATUS_PAUSED;
            if (!reusable) cancelAndClearLocked(pending);
          } else {
            reusable = stagedApk(pending.apk.assetName).isFile();
            if (!reusable) cancelAndClearLocked(pending);
          }
          if (reusable) {
            // Asking again for an already verified update resets both install flags, so the
            // installer can be offered once more.
            if (PHASE_VERIFIED.equals(pending.phase)) setInstallStateLocked(false, false);
            requestId = pending.downloadId;
          } else {
            requestId = enqueue(apk);
            // Saved after enqueue; if the commit fails, saveDownloadingLocked removes the new
            // download and the call is rejected.
            saveDownloadingLocked(requestId, apk.url, expectedSha);
          }
        } else {
          if (pending != null) cancelAndClearLocked(pending);
          requestId = enqueue(apk);
          saveDownloadingLocked(requestId, apk.url, expectedSha);
        }
      }
    } catch (Exception error) {
      call.reject(message(error, "无法启动 Android 更新下载"), error);
      return;
    }

    forceInstall.set(true);
    scheduleReconciliation(true);
    JSObject result = new JSObject();
    // A string keeps the full 64-bit id, which a JavaScript number could round above 2^53.
    result.put("downloadId", Long.toString(requestId));
    call.resolve(result);
  }

  @PluginMethod
  public void getProgress(PluginCall call) {
    try {
      JSObject response = new JSObject();
      JSObject progress = null;
      synchronized (stateLock) {
        PendingUpdate pending = loadPendingLocked();
        // A recorded failure outranks the stored state, because clearing after a failure already
        // removed that state.
        if (progressError != null) {
          progress = new JSObject();
          progress.put("phase", "error");
          progress.put("error", progressError);
        } else if (pending != null) {
          progress = new JSObject();
          if (PHASE_VERIFIED.equals(pending.phase)) {
            // Verified phases come from the flags: awaiting permission gives waiting-permission,
            // otherwise an attempted install gives installer-opened, and anything else gives
            // opening-installer.
            progress.put(
                "phase",
                pending.awaitingPermission
                    ? "waiting-permission"
                    : pending.installAttempted ? "installer-opened" : "opening-installer");
          } else {
            DownloadState state = query(downloadManager(), pending.downloadId);
            if (!state.found || state.status == DownloadManager.STATUS_FAILED) {
              progress.put("phase", "error");
              progress.put(
                  "error",
                  !state.found
                      ? "Android 更新下载记录已失效，请重试"
                      : "Android 系统下载失败（代码 " + state.reason + "），请重试");
            } else {
              String phase;
              // Maps the system status to a phase. For example, SUCCESSFUL maps to verifying,
              // because the worker has not yet saved the verified phase.
              if (state.status == DownloadManager.STATUS_RUNNING) {
                phase = "downloading";
              } else if (state.status == DownloadManager.STATUS_PENDING) {
                phase = "downloading";
              } else if (state.status == DownloadManager.STATUS_PAUSED) {
                phase = "download-paused";
              } else if (state.status == DownloadManager.STATUS_SUCCESSFUL) {
                phase = "verifying";
              } else {
                phase = "downloading";
              }
              progress.put("phase", phase);
              // Clamped at zero, and the total is sent only when it is positive, since the system
              // reports an unknown size as a non-positive value.
              progress.put("downloadedBytes", Math.max(0L, state.downloadedBytes));
              if (state.totalBytes > 0L) progress.put("totalBytes", state.totalBytes);
            }
          }
        }
      }
      // JSON null means that no update is pending and no error is recorded.
      response.put("progress", progress == null ? JSONObject.NULL : progress);
      call.resolve(response);
    } catch (Exception error) {
      call.reject(message(error, "无法读取 Android 更新进度"), error);
    }
  }

  private long enqueue(UpdateDownloadPolicy.TrustedApk apk) {
    // The timestamped name under the app's external downloads directory keeps repeated downloads
    // from colliding; the file is copied into internal storage before use.
    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apk.url))
        .setTitle(apk.assetName)
        .setDescription("正在下载 ThinkFromHere 更新")
        .setMimeType(DOWNLOAD_MIME)
        .setAllowedOverMetered(true)
        .setAllowedOverRoaming(true)
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
        .setDestinationInExternalFilesDir(
            getContext(),
            Environment.DIRECTORY_DOWNLOADS,
            UpdateDownloadPolicy.uniqueDownloadName(apk.assetName, System.currentTimeMillis()));
    request.addRequestHeader("Accept", DOWNLOAD_MIME);
    return downloadManager().enqueue(request);
  }

  private DownloadManager downloadManager() {
    // Fails loudly rather than returning null, so callers inside try blocks reject or clear.
    DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
    if (manager == null) throw new IllegalStateException("安卓下载服务不可用");
    return manager;
  }

  /**
   * Every caller sets the request flag, but only the caller that wins the compare-and-set submits
   * a task. That task loops while new requests arrive. The finally block rechecks the flag after
   * releasing the queued flag, which catches a request that landed after the loop's last check but
   * before the release and would otherwise be lost.
   */
  private void scheduleReconciliation(boolean allowInstaller) {
    if (allowInstaller) forceInstall.set(true);
    reconciliationRequested.set(true);
    if (!reconciliationQueued.compareAndSet(false, true)) return;
    worker.execute(() -> {
      try {
        do {
          reconciliationRequested.set(false);
          reconcilePending();
        } while (reconciliationRequested.get());
      } finally {
        reconciliationQueued.set(false);
        if (reconciliationRequested.get()) scheduleReconciliation(false);
      }
    });
  }

  /** Moves the persisted update forward: verifies a finished download, then offers the installer. */
  private void reconcilePending() {
    PendingUpdate pending = loadPending();
    if (pending == null) return;
    if (PHASE_VERIFIED.equals(pending.phase)) {
      // Release the system download row; the staged copy stays in place.
      downloadManager().remove(pending.downloadId);
      File staged = stagedApk(pending.apk.assetName);
      try {
        // Re-checked on each pass. Once the update is installed, its version code no longer
        // exceeds the running app's, so verification fails and the record is cleared here.
        verifyPackage(staged, pending.apk.version, true);
      } catch (Exception error) {
        clearPending(pending, true);
        Log.i(TAG, "Discarded a stale or invalid staged update", error);
        return;
      }
      maybeOpenInstaller();
      return;
    }

    DownloadState state = query(downloadManager(), pending.downloadId);
    // A vanished or failed download clears the record and shows a failure; pending, running and
    // paused downloads wait for the next broadcast or resume.
    if (!state.found) {
      clearPending(pending, true);
      showFailure("Android 更新下载记录已失效，请重试");
      return;
    }
    if (state.status == DownloadManager.STATUS_FAILED) {
      clearPending(pending, true);
      showFailure("Android 系统下载失败（代码 " + state.reason + "），请重试");
      return;
    }
    if (state.status != DownloadManager.STATUS_SUCCESSFUL) return;

    try {
      Uri downloadUri = downloadManager().getUriForDownloadedFile(pending.downloadId);
      if (downloadUri == null) throw new IllegalStateException("安卓下载服务未返回更新文件");
      // Runs outside stateLock because copying and hashing can be slow; the record is checked
      // again below before it is marked verified.
      File staged = stageAndVerify(downloadUri, pending);
      synchronized (stateLock) {
        PendingUpdate current = loadPendingLocked();
        // A concurrent downloadApk may have replaced the record while this copy ran, so the copy
        // is discarded rather than marked verified.
        if (current == null || current.downloadId != pending.downloadId) {
          staged.delete();
          return;
        }
        saveVerifiedLocked();
      }
      // Removed only after the verified phase is committed, so a crash before this point still
      // leaves the download to retry from.
      downloadManager().remove(pending.downloadId);
      maybeOpenInstaller();
    } catch (Exception error) {
      // Clearing matches on the download id, so a failure here cannot wipe a newer update queued
      // in the meantime.
      clearPending(pending, true);
      showFailure(message(error, "Android 更新校验失败，请重试"));
      Log.e(TAG, "Unable to verify the Android update", error);
    }
  }

  private DownloadState query(DownloadManager manager, long downloadId) {
    try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId))) {
      // A null or empty cursor means the system no longer has the row, which callers treat as a
      // lost download.
      if (cursor == null || !cursor.moveToFirst()) return DownloadState.missing();
      int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
      int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
      long downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
      long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
      return new DownloadState(true, status, reason, downloaded, total);
    }
  }

  private File stageAndVerify(Uri sourceUri, PendingUpdate pending) throws Exception {
    File directory = updatesDirectory();
    File temporary = new File(directory, pending.apk.assetName + ".part");
    File staged = stagedApk(pending.apk.assetName);
    deleteIfPresent(temporary);
    deleteIfPresent(staged);

    // The digest is computed over the same bytes written to the .part file, so what is checked is
    // exactly what gets staged.
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream source = getContext().getContentResolver().openInputStream(sourceUri);
         FileOutputStream target = new FileOutputStream(temporary)) {
      if (source == null) throw new IllegalStateException("无法读取已下载的 APK");
      byte[] buffer = new byte[64 * 1024];
      int read;
      while ((read = source.read(buffer)) != -1) {
        digest.update(buffer, 0, read);
        target.write(buffer, 0, read);
      }
      // Flushes to disk before the rename, so the staged name never points at data that has not
      // been written.
      target.getFD().sync();
    } catch (Exception error) {
      temporary.delete();
      throw error;
    }

    String actualSha = hexadecimal(digest.digest());
    // Compared by exact string equality with lowercase hex; the staged name only ever receives a
    // file whose digest matched.
    if (!pending.expectedSha256.equals(actualSha)) {
      temporary.delete();
      throw new SecurityException("APK 的 SHA-256 校验失败，已取消安装");
    }
    if (!temporary.renameTo(staged)) {
      temporary.delete();
      throw new IllegalStateException("无法暂存已验证的 APK");
    }
    try {
      verifyPackage(staged, pending.apk.version, true);
      // Read-only is best effort; failing to set it only logs.
      if (!staged.setReadOnly()) Log.w(TAG, "Could not make staged APK read-only");
    } catch (Exception error) {
      staged.delete();
      throw error;
    }
    return staged;
  }

  /**
   * Rejects the file unless its package name matches this app, its version name equals the
   * expected version, its signer digests equal the installed app's, and, when required, its
   * version code is strictly higher.
   */
  private void verifyPackage(File apk, String version, boolean requireNewer) throws Exception {
    if (!apk.isFile()) throw new IllegalStateException("找不到已验证的 APK");
    PackageManager manager = getContext().getPackageManager();
    // API 28 and later read signing certificates; older versions read the legacy signatures field,
    // and signerDigests branches the same way.
    int inspectFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? PackageManager.GET_SIGNING_CERTIFICATES
        : PackageManager.GET_SIGNATURES;
    PackageInfo candidate = manager.getPackageArchiveInfo(apk.getAbsolutePath(), inspectFlags);
    PackageInfo installed = manager.getPackageInfo(getContext().getPackageName(), inspectFlags);
    if (candidate == null || !getContext().getPackageName().equals(candidate.packageName)) {
      throw new SecurityException("APK 的应用标识不匹配，已取消安装");
    }
    if (!version.equals(candidate.versionName)) {
      throw new SecurityException("APK 的版本与发布文件名不匹配，已取消安装");
    }
    // Set equality, so an APK with an extra or a missing signer is rejected as well as one with
    // different signers.
    if (!signerDigests(candidate).equals(signerDigests(installed))) {
      throw new SecurityException("APK 的签名与当前应用不匹配，已取消安装");
    }
    if (requireNewer && versionCode(candidate) <= versionCode(installed)) {
      throw new IllegalStateException("APK 版本不高于当前应用");
    }
  }

  private static Set<String> signerDigests(PackageInfo packageInfo) throws Exception {
    Signature[] signatures;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      if (packageInfo.signingInfo == null) throw new SecurityException("APK 缺少签名信息");
      signatures = packageInfo.signingInfo.getApkContentsSigners();
    } else {
      signatures = packageInfo.signatures;
    }
    if (signatures == null || signatures.length == 0) throw new SecurityException("APK 缺少签名信息");
    Set<String> digests = new HashSet<>();
    // One digest object serves all signers, because digest(byte[]) resets it after each call.
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    for (Signature signature : signatures) {
      digests.add(hexadecimal(digest.digest(signature.toByteArray())));
    }
    return digests;
  }

  private static long versionCode(PackageInfo packageInfo) {
    // API 28 and later include the major part of the 64-bit version code; older versions read the
    // int field.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
  }

  private void maybeOpenInstaller() {
    // Checked before posting and again on the UI thread, since a pause can happen in between.
    if (!activityResumed) return;
    getActivity().runOnUiThread(() -> {
      if (!activityResumed) return;
      PendingUpdate pending = loadPending();
      if (pending == null || !PHASE_VERIFIED.equals(pending.phase)) return;

      // Consumed even when nothing opens, so one user request forces at most one installer launch.
      boolean forcedByUser = forceInstall.getAndSet(false);
      boolean canInstall = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
          || getContext().getPackageManager().canRequestPackageInstalls();
      // Coming back from settings with permission now granted allows exactly one install, even
      // though the install-attempted flag is set.
      boolean permissionReturnNeedsBoundedInstall = pending.awaitingPermission && canInstall;
      // For example, after one launch with installAttempted true, a plain resume returns here,
      // while a new downloadApk call sets forceInstall and passes.
      if ((pending.installAttempted || installGateInMemory.get())
          && !forcedByUser
          && !permissionReturnNeedsBoundedInstall) {
        return;
      }

      File staged = stagedApk(pending.apk.assetName);
      try {
        verifyPackage(staged, pending.apk.version, true);
        if (!canInstall) {
          // Persist permission-pending first. If Android kills the app while
          // the user is in settings, onResume may safely open one installer.
          setInstallState(true, true);
          Intent permission = new Intent(
              Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
              Uri.parse("package:" + getContext().getPackageName()));
          getActivity().startActivity(permission);
          return;
        }

        // The attempt is persisted before launch, so a crash after the installer opens cannot open
        // it again on restart.
        setInstallState(true, false);
        launchInstaller(staged);
      } catch (InstallStatePersistenceException error) {
        showFailure(error.getMessage());
        Log.e(TAG, "Unable to persist the Android install guard", error);
      } catch (Exception error) {
        // Other failures, such as verification or a missing installer, reopen the gate so a later
        // resume or request can retry.
        resetInstallStateAfterLaunchFailure();
        showFailure(message(error, "无法打开 Android 安装界面"));
        Log.e(TAG, "Unable to open the Android package installer", error);
      }
    });
  }

  private void launchInstaller(File staged) {
    // The authority is the package name plus a fixed suffix and must match the FileProvider
    // declared for the app, or this throws.
    Uri contentUri = FileProvider.getUriForFile(
        getContext(),
        getContext().getPackageName() + ".update-files",
        staged);
    Intent install = new Intent(Intent.ACTION_VIEW)
        .setDataAndType(contentUri, APK_MIME)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // ClipData carries the read grant alongside the data URI for the installer activity.
    install.setClipData(ClipData.newRawUri("Verified APK", contentUri));
    try {
      getActivity().startActivity(install);
    } catch (ActivityNotFoundException error) {
      throw new IllegalStateException("系统中没有可用的 APK 安装器", error);
    }
  }

  private File updatesDirectory() {
    // Private internal storage holds the verified APK; only the FileProvider URI exposes it.
    File directory = new File(getContext().getFilesDir(), "updates");
    if (!directory.isDirectory() && !directory.mkdirs()) {
      throw new IllegalStateException("无法创建 Android 更新暂存目录");
    }
    return directory;
  }

  private File stagedApk(String assetName) {
    return new File(updatesDirectory(), assetName);
  }

  private SharedPreferences preferences() {
    return getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }

  private PendingUpdate loadPending() {
    synchronized (stateLock) {
      return loadPendingLocked();
    }
  }

  private PendingUpdate loadPendingLocked() {
    SharedPreferences preferences = preferences();
    String url = preferences.getString(KEY_URL, null);
    String sha256 = preferences.getString(KEY_SHA256, null);
    String phase = preferences.getString(KEY_PHASE, null);
    long downloadId = preferences.getLong(KEY_DOWNLOAD_ID, NO_DOWNLOAD);
    boolean installAttempted = preferences.getBoolean(KEY_INSTALL_ATTEMPTED, false);
    boolean awaitingPermission = preferences.getBoolean(KEY_AWAITING_PERMISSION, false);
    // No update stored, as opposed to a partial record, which is treated as invalid below.
    if (url == null && sha256 == null && phase == null && downloadId == NO_DOWNLOAD) return null;
    try {
      // Invalid combinations include a negative id, an unknown phase, awaiting permission without
      // an attempt, and any install flag during download. For example, phase downloading with
      // installAttempted true is discarded.
      if (downloadId < 0
          || (!PHASE_DOWNLOADING.equals(phase) && !PHASE_VERIFIED.equals(phase))
          || (awaitingPermission && !installAttempted)
          || (PHASE_DOWNLOADING.equals(phase) && (installAttempted || awaitingPermission))) {
        throw new IllegalArgumentException("Android 更新状态无效");
      }
      return new PendingUpdate(
          downloadId,
          UpdateDownloadPolicy.requireTrustedApk(url),
          UpdateDownloadPolicy.requireSha256(sha256),
          phase,
          installAttempted,
          awaitingPermission);
    } catch (Exception error) {
      // The gate reopens only if the wipe actually committed; otherwise it keeps its current
      // value.
      if (preferences.edit().clear().commit()) installGateInMemory.set(false);
      Log.w(TAG, "Discarded invalid persisted update state", error);
      return null;
    }
  }

  private void saveDownloadingLocked(long downloadId, String url, String sha256) {
    // commit() so the queued download is recorded before this returns.
    if (!preferences().edit()
        .clear()
        .putLong(KEY_DOWNLOAD_ID, downloadId)
        .putString(KEY_URL, url)
        .putString(KEY_SHA256, sha256)
        .putString(KEY_PHASE, PHASE_DOWNLOADING)
        .putBoolean(KEY_INSTALL_ATTEMPTED, false)
        .putBoolean(KEY_AWAITING_PERMISSION, false)
        .commit()) {
      // Removing the just-queued download leaves no untracked system download behind.
      downloadManager().remove(downloadId);
      throw new IllegalStateException("无法保存 Android 更新下载状态");
    }
    installGateInMemory.set(false);
  }

  private void saveVerifiedLocked() {
    // Keeps the id, URL and digest and changes only the phase and flags, resetting the flags for a
    // fresh install round.
    if (!preferences().edit()
        .putString(KEY_PHASE, PHASE_VERIFIED)
        .putBoolean(KEY_INSTALL_ATTEMPTED, false)
        .putBoolean(KEY_AWAITING_PERMISSION, false)
        .commit()) {
      throw new IllegalStateException("无法保存 Android 更新校验状态");
    }
    installGateInMemory.set(false);
  }

  private void setInstallState(boolean installAttempted, boolean awaitingPermission) {
    synchronized (stateLock) {
      setInstallStateLocked(installAttempted, awaitingPermission);
    }
  }

  /** The caller launches the installer only after this durable write returns. */
  private void setInstallStateLocked(boolean installAttempted, boolean awaitingPermission) {
    // Close the in-memory gate before the durable write.
    if (installAttempted) installGateInMemory.set(true);
    if (!preferences().edit()
        .putBoolean(KEY_INSTALL_ATTEMPTED, installAttempted)
        .putBoolean(KEY_AWAITING_PERMISSION, awaitingPermission)
        .commit()) {
      // Closes the gate even when clearing flags, so a failed save never allows another launch in
      // this process.
      installGateInMemory.set(true);
      throw new InstallStatePersistenceException(
          "无法保存安装状态；为避免重复弹窗，本次更新已暂停");
    }
    // On success, the in-memory gate matches the durable flag exactly.
    installGateInMemory.set(installAttempted);
  }

  private void resetInstallStateAfterLaunchFailure() {
    try {
      setInstallState(false, false);
    } catch (InstallStatePersistenceException ignored) {
      // Preserve the stricter guard already installed in memory.
    }
  }

  private void cancelAndClearLocked(PendingUpdate pending) {
    // Unlike clearPending, this throws when the commit fails, so downloadApk rejects instead of
    // queuing over stale state.
    downloadManager().remove(pending.downloadId);
    deleteStagedFiles(pending.apk.assetName);
    if (preferences().edit().clear().commit()) {
      installGateInMemory.set(false);
    } else {
      throw new IllegalStateException("无法清理旧的 Android 更新状态");
    }
  }

  private void clearPending(PendingUpdate expected, boolean removeDownload) {
    synchronized (stateLock) {
      PendingUpdate current = loadPendingLocked();
      if (current == null || current.downloadId != expected.downloadId) return;
      // The download row is removed only when asked; the id check keeps a newer record intact.
      if (removeDownload) downloadManager().remove(current.downloadId);
      deleteStagedFiles(current.apk.assetName);
      if (preferences().edit().clear().commit()) installGateInMemory.set(false);
    }
  }

  private void deleteStagedFiles(String assetName) {
    deleteIfPresent(new File(updatesDirectory(), assetName + ".part"));
    deleteIfPresent(new File(updatesDirectory(), assetName));
  }

  private static void deleteIfPresent(File file) {
    // Throws when deletion fails, which makes staging and cancelling fail instead of keeping an
    // old file.
    if (file.exists() && !file.delete()) {
      throw new IllegalStateException("无法清理旧的 Android 更新文件");
    }
  }

  private void showFailure(String message) {
    // Recorded even while paused, so getProgress can still report it; the toast needs a resumed
    // activity.
    progressError = message;
    if (!activityResumed) return;
    Activity activity = getActivity();
    activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_LONG).show());
  }

  private static String hexadecimal(byte[] bytes) {
    StringBuilder value = new StringBuilder(bytes.length * 2);
    // Two lowercase hex digits per byte, so a SHA-256 result yields 64 characters.
    for (byte item : bytes) value.append(String.format("%02x", item & 0xff));
    return value.toString();
  }

  private static String message(Exception error, String fallback) {
    String value = error.getMessage();
    // Messages that are null or only whitespace fall back to the caller's default text.
    return value == null || value.trim().isEmpty() ? fallback : value;
  }

  @Override
  protected void handleOnResume() {
    activityResumed = true;
    // Resuming reruns reconciliation, which is how a return from the permission settings reaches
    // maybeOpenInstaller.
    scheduleReconciliation(false);
  }

  @Override
  protected void handleOnPause() {
    activityResumed = false;
  }

  @Override
  protected void handleOnDestroy() {
    activityResumed = false;
    if (receiverRegistered) {
      try {
        getContext().unregisterReceiver(downloadReceiver);
      } catch (IllegalArgumentException ignored) {
        // The receiver is already unregistered.
      }
      receiverRegistered = false;
    }
    // shutdownNow stops future reconciliations; the worker cannot be reused after this.
    worker.shutdownNow();
    super.handleOnDestroy();
  }

  /**
   * Immutable snapshot of one stored record, built only by loadPendingLocked after validation.
   */
  private static final class PendingUpdate {
    final long downloadId;
    final UpdateDownloadPolicy.TrustedApk apk;
    final String expectedSha256;
    final String phase;
    final boolean installAttempted;
    final boolean awaitingPermission;

    PendingUpdate(
        long downloadId,
        UpdateDownloadPolicy.TrustedApk apk,
        String expectedSha256,
        String phase,
        boolean installAttempted,
        boolean awaitingPermission) {
      this.downloadId = downloadId;
      this.apk = apk;
      this.expectedSha256 = expectedSha256;
      this.phase = phase;
      this.installAttempted = installAttempted;
      this.awaitingPermission = awaitingPermission;
    }
  }

  /**
   * A distinct type lets maybeOpenInstaller tell a failed save apart from a failed launch and skip
   * resetting the flags.
   */
  private static final class InstallStatePersistenceException extends IllegalStateException {
    InstallStatePersistenceException(String message) {
      super(message);
    }
  }

  /**
   * One DownloadManager row, or the missing marker when the row is gone.
   */
  private static final class DownloadState {
    final boolean found;
    final int status;
    final int reason;
    final long downloadedBytes;
    final long totalBytes;

    DownloadState(
        boolean found,
        int status,
        int reason,
        long downloadedBytes,
        long totalBytes) {
      this.found = found;
      this.status = status;
      this.reason = reason;
      this.downloadedBytes = downloadedBytes;
      this.totalBytes = totalBytes;
    }

    static DownloadState missing() {
      // A total of -1 keeps getProgress from reporting a size for a missing row.
      return new DownloadState(false, 0, 0, 0L, -1L);
    }
  }
}
