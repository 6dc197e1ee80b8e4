/*
 * Checks updater inputs before an APK download. It accepts an APK URL only on an allowed host,
 * path shape and version pattern, accepts only a 64-digit hex SHA-256 value, and builds a
 * per-download file name. requireTrustedApk returns a TrustedApk whose asset name can be passed to
 * uniqueDownloadName. Each of the three checks rejects bad input by throwing
 * IllegalArgumentException.
 */
package com.calvotor.thinkfromhere;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure policy checks for the Android updater.
 */
final class UpdateDownloadPolicy {
    /**
     * The optional owner/repository prefix lets one pattern fit both hosts' paths; group 1
     * captures the tag version and group 2 the file-name version.
     */
    private static final Pattern TRUSTED_APK_PATH = Pattern.compile(
            "^/(?:ExampleOwner/ThinkFromHere-Releases/)?"
                    + "releases/download/v(\\d+\\.\\d+\\.\\d+)/"
                    + "ThinkFromHere-(\\d+\\.\\d+\\.\\d+)-android\\.apk$");
    private static final Pattern SHA256 = Pattern.compile("^[a-fA-F0-9]{64}$");

    private UpdateDownloadPolicy() { }

    static TrustedApk requireTrustedApk(String url) {
        if (url == null || url.trim().isEmpty()) {
            throw new IllegalArgumentException("Android 更新缺少 APK 下载地址");
        }
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException error) {
            throw new IllegalArgumentException("Android 更新的 APK 地址无效", error);
        }
        boolean trustedLocation = "https".equals(uri.getScheme()) && (
                "github.com".equals(uri.getHost()) && uri.getRawPath().startsWith(
                        "/ExampleOwner/ThinkFromHere-Releases/")
                        || "www.release-host.example".equals(uri.getHost())
                        && uri.getRawPath().startsWith("/releases/download/"));
        // An explicit port, user info, query or fragment rejects the URL even on an allowed host.
        if (!trustedLocation || uri.getPort() != -1
                || uri.getUserInfo() != null|| uri.getRawQuery() != null
                || uri.getRawFragment() != null) {
            throw new IllegalArgumentException("Android 更新的 APK 地址不受信任");
        }
        String path = uri.getRawPath();
        if (path == null) {
            throw new IllegalArgumentException("Android 更新的 APK 文件名无效");
        }
        Matcher match = TRUSTED_APK_PATH.matcher(path);
        // The release tag version must equal the version in the file name.
        if (!match.matches() || !match.group(1).equals(match.group(2))) {
            throw new IllegalArgumentException("Android 更新的 APK 文件名无效");
        }
        // The asset name is rebuilt from the matched version instead of being cut from the URL.
        return new TrustedApk(
                url,
                "ThinkFromHere-" + match.group(1) + "-android.apk",
                match.group(1));
    }

    static String requireSha256(String sha256) {
        if (sha256 == null || !SHA256.matcher(sha256).matches()) {
            throw new IllegalArgumentException("Android 更新的 SHA-256 校验值无效");
        }
        // Mixed-case input is accepted, but the returned digest is always lowercase.
        return sha256.toLowerCase(Locale.ROOT);
    }

    /**
     * Example: "ThinkFromHere-1.2.3-android.apk" with id 7 gives
     * "ThinkFromHere-1.2.3-android-7.download"; a negative id is rejected.
     */
    static String uniqueDownloadName(String assetName, long downloadId) {
        if (assetName == null || !assetName.startsWith("ThinkFromHere-")
                || !assetName.endsWith("-android.apk") || downloadId < 0) {
            throw new IllegalArgumentException("Android 更新的目标文件名无效");
        }
        // Drop the ".apk" extension and append the id and a ".download" suffix.
        return assetName.substring(0, assetName.length() - 4)
                + "-" + downloadId + ".download";
    }

    /**
     * Holds the original URL, the rebuilt asset name and the version, all final.
     */
    static final class TrustedApk {
        final String url;
        final String assetName;
        final String version;

        TrustedApk(String url, String assetName, String version) {
            this.url = url;
            this.assetName = assetName;
            this.version = version;
        }
    }
}
