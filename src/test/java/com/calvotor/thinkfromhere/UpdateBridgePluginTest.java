package com.calvotor.thinkfromhere;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class UpdateBridgePluginTest extends BridgeTestCase {
    private static final String PLUGIN = "UpdateBridge";
    private static final String ASSET = "ThinkFromHere-1.2.0-android.apk";
    private static final String URL = "https://github.com/ExampleOwner/ThinkFromHere-Releases/releases/download/v1.2.0/" + ASSET;
    private static final byte[] APK = "PK release 1.2.0".getBytes(StandardCharsets.UTF_8);
    private static final Signature SIGNER = new Signature("30820122300d06092a");

    /** The installed app: version code 1, signed by SIGNER. */
    @Before
    public void signInstalledApp() throws Exception {
        PackageInfo installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                PackageManager.GET_ACTIVITIES | PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
        installed.signingInfo = release(installed.packageName, installed.versionName, 1, SIGNER).signingInfo;
        shadowOf(activity.getPackageManager()).installPackage(installed);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    private static PackageInfo release(String packageName, String version, long versionCode, Signature signer) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        info.setLongVersionCode(versionCode);
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[] { signer });
        return info;
    }

    private long downloadApk(String sha256) throws Exception {
        JSONObject answer = call(PLUGIN, "downloadApk", new JSONObject().put("url", URL).put("expectedSha256", sha256));
        return Long.parseLong(answer.getJSONObject("data").getString("downloadId"));
    }

    /** The system finishes the download with APK, whose archive reads as the given package. */
    private void complete(long id, PackageInfo archive) {
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(new File(activity.getFilesDir(), "updates/" + ASSET).getPath(), archive);
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(activity.getContentResolver()).registerInputStream(downloads.getUriForDownloadedFile(id), new ByteArrayInputStream(APK));
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    private JSONObject awaitPhase(String phase) throws Exception {
        return eventually("progress never reached " + phase, () -> {
            JSONObject progress = call(PLUGIN, "getProgress", new JSONObject()).getJSONObject("data").optJSONObject("progress");
            return progress != null && phase.equals(progress.getString("phase")) ? progress : null;
        });
    }

    @Test
    public void downloadApkQueuesTheReleaseAndReportsProgress() throws Exception {
        long id = downloadApk(sha256(APK));
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        assertEquals(ASSET, shadowOf(request).getTitle());
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        shadowOf(request).setBytesSoFar(4096);
        shadowOf(request).setTotalSize(10240);
        JSONObject progress = awaitPhase("downloading");
        assertEquals(4096, progress.getLong("downloadedBytes"));
        assertEquals(10240, progress.getLong("totalBytes"));
    }

    @Test
    public void verifiedDownloadOpensTheInstaller() throws Exception {
        complete(downloadApk(sha256(APK)), release(activity.getPackageName(), "1.2.0", 2, SIGNER));
        awaitPhase("installer-opened");
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.calvotor.thinkfromhere.update-files", install.getData().getAuthority());
        try (InputStream staged = activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(APK, staged.readAllBytes());
        }
    }

    @Test
    public void withoutInstallPermissionTheSettingsScreenOpens() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        complete(downloadApk(sha256(APK)), release(activity.getPackageName(), "1.2.0", 2, SIGNER));
        awaitPhase("waiting-permission");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.calvotor.thinkfromhere", settings.getDataString());
    }

    @Test
    public void checksumMismatchReportsAnErrorAndClearsTheUpdate() throws Exception {
        complete(downloadApk(sha256("another build".getBytes(StandardCharsets.UTF_8))), release(activity.getPackageName(), "1.2.0", 2, SIGNER));
        assertEquals("APK 的 SHA-256 校验失败，已取消安装", awaitPhase("error").getString("error"));
        assertTrue(activity.getSharedPreferences("thinkfromhere_update", Context.MODE_PRIVATE).getAll().isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void foreignOrOlderPackagesNeverReachTheInstaller() throws Exception {
        PackageInfo[] rejected = {
            release("com.example.other", "1.2.0", 2, SIGNER),
            release(activity.getPackageName(), "1.2.1", 2, SIGNER),
            release(activity.getPackageName(), "1.2.0", 2, new Signature("30820122300d0609ff")),
            release(activity.getPackageName(), "1.2.0", 1, SIGNER),
        };
        for (PackageInfo archive : rejected) {
            complete(downloadApk(sha256(APK)), archive);
            awaitPhase("error");
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void untrustedUrlsAndMalformedDigestsAreRejected() throws Exception {
        String[] urls = {
            URL.replace("github.com", "github.example"),
            URL + "?mirror=1",
            URL.replace("github.com", "github.com:8443"),
            URL.replace("/v1.2.0/", "/v1.2.1/"),
            "https://www.release-host.example/ExampleOwner/ThinkFromHere-Releases/releases/download/v1.2.0/" + ASSET,
        };
        for (String url : urls) {
            assertFalse(url, call(PLUGIN, "downloadApk", new JSONObject().put("url", url).put("expectedSha256", sha256(APK))).getBoolean("success"));
        }
        assertFalse(call(PLUGIN, "downloadApk", new JSONObject().put("url", URL).put("expectedSha256", "abc123")).getBoolean("success"));
        assertTrue(call(PLUGIN, "downloadApk", new JSONObject().put("url", URL).put("expectedSha256", sha256(APK).toUpperCase())).getBoolean("success"));
    }
}
