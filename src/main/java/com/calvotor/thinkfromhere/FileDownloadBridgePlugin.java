/*
 * Downloads a file over HTTPS for the web layer and checks its size and SHA-256 against values the
 * caller supplies. It then either puts the file in a cache preview folder exposed through a
 * FileProvider URI, or copies it to a document location the user picks. preview and save both go
 * through beginDownload, which validates the arguments and claims the busy flag; save first opens
 * the system create-document picker and continues in destinationSelected. download runs on the
 * single worker thread, streams into a temp file, emits progress events and releases busy in its
 * finally block, so only one transfer is pending at a time. openAttachment writes base64 data into
 * the same preview folder and launches a viewer, and open launches a viewer for an existing
 * content URI.
 */
package com.calvotor.thinkfromhere;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "FileDownloadBridge")
public class FileDownloadBridgePlugin extends Plugin {
    /**
     * Upper bound of 50 MiB (52,428,800 bytes), applied both to the declared size and to the bytes
     * actually received.
     */
    private static final long MAX_BYTES = 50L * 1024L * 1024L;
    /**
     * Set while a save dialog or transfer is pending; beginDownload claims it with compareAndSet,
     * and it is cleared by a failed dialog launch, the dialog callback's no-download branches, and
     * download's finally block.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    /**
     * A single background thread, so queued downloads and attachment writes run one after another
     * and off the main thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Downloads into a cache preview folder without asking the user for a destination.
     */
    @PluginMethod
    public void preview(PluginCall c) {
        beginDownload(c, true);
    }

    /**
     * Asks the user for a destination through the document picker before downloading.
     */
    @PluginMethod
    public void save(PluginCall c) {
        beginDownload(c, false);
    }

    /**
     * Rejects unless url is https with a host and no user info, size is between 0 and MAX_BYTES,
     * and sha256 is exactly 64 lowercase hex characters; for example, an uppercase hash or a size
     * of 60,000,000 is refused before anything starts.
     */
    private void beginDownload(PluginCall c, boolean preview) {
        String url = c.getString("url", "");
        String name = c.getString("name", "attachment");
        Integer size = c.getInt("size");
        String sha256 = c.getString("sha256", "");
        Uri uri = Uri.parse(url);
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null || size == null || size < 0 || size > MAX_BYTES || !sha256.matches("[a-f0-9]{64}")) {
            c.reject("Invalid file download");
            return;
        }
        // A second call while a transfer is pending is rejected rather than queued.
        if (!busy.compareAndSet(false, true)) {
            c.reject("请先完成当前保存 / Finish the current save first");
            return;
        }
        if (preview) {
            download(c, null);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mime(name));
        // The suggested title is the name with backslashes, slashes and control characters
        // replaced by underscores, and the MIME type above comes from its extension.
        intent.putExtra(Intent.EXTRA_TITLE, name.replaceAll("[\\\\/\\x00-\\x1f]", "_"));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            // The picker's result arrives in destinationSelected, which starts the download with
            // the chosen URI.
            startActivityForResult(c, intent, "destinationSelected");
        } catch (Exception error) {
            busy.set(false);
            c.reject("无法打开保存窗口 / Could not open the save dialog");
        }
    }

    @ActivityCallback
    private void destinationSelected(PluginCall c, ActivityResult result) {
        // With no call to answer, only the busy flag is released.
        if (c == null) { busy.set(false); return; }
        Uri uri = result.getData() == null ? null : result.getData().getData();
        // Cancelling, or returning no URI, resolves with saved false instead of rejecting.
        if (result.getResultCode() == Activity.RESULT_OK && uri != null) download(c, uri);
        else { busy.set(false); c.resolve(new JSObject().put("saved", false)); }
    }

    /**
     * A null destination selects the preview path; otherwise the verified bytes are copied to the
     * picked document. The call's url, size, sha256 and name are read again here, so this relies
     * on beginDownload having validated them.
     */
    private void download(PluginCall c, Uri destination) {
        worker.execute(() -> {
        File temp = null;
        HttpURLConnection connection = null;
        try {
            temp = File.createTempFile("agent-download-", ".tmp", getContext().getCacheDir());
            connection = (HttpURLConnection) new URL(c.getString("url")).openConnection();
            // Redirects are not followed, so any non-200 response, including a 3xx, fails the
            // transfer.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("File download failed");
            long expected = c.getInt("size", -1);
            long reported = connection.getContentLengthLong();
            // A reported length, when known (non-negative), must equal the declared size; -1 means
            // unknown, and the byte count is then checked only after reading.
            if (reported > MAX_BYTES || (reported >= 0 && reported != expected)) throw new IOException("File size mismatch");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            long total = 0;
            int lastProgress = -1;
            transferProgress(c, "downloading", 0);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    total += read;
                    // Stops as soon as the stream passes the declared size, so a longer body is
                    // never fully written.
                    if (total > expected || total > MAX_BYTES) throw new IOException("File exceeds transfer limit");
                    digest.update(buffer, 0, read);
                    out.write(buffer, 0, read);
                    // The percentage is truncated, e.g. 32,768 of 65,536 bytes gives 50; an event
                    // is sent only when that integer changes, and a zero size reports 100 to avoid
                    // dividing by zero.
                    int progress = expected == 0 ? 100 : (int) (total * 100L / expected);
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        transferProgress(c, "downloading", progress);
                    }
                }
            }
            StringBuilder hash = new StringBuilder();
            // Produces lowercase hex so it can be compared directly with the lowercase hash
            // beginDownload requires.
            for (byte b : digest.digest()) hash.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            // A short body is caught here, since the loop only guards against too many bytes.
            if (total != expected || !hash.toString().equals(c.getString("sha256"))) throw new IOException("File checksum mismatch");
            transferProgress(c, "saving", 100);
            if (destination == null) {
                // Only the last path component of name is kept, then separators and control
                // characters are replaced.
                String filename = new File(c.getString("name", "attachment")).getName().replaceAll("[\\\\/\\x00-\\x1f]", "_");
                if (filename.isEmpty() || filename.equals(".") || filename.equals("..")) throw new IOException("Invalid filename");
                File previewRoot = new File(getContext().getCacheDir(), "attachment-previews");
                // A random subfolder per preview lets the file keep its own name without clashing
                // with earlier previews.
                File previewDir = new File(previewRoot, UUID.randomUUID().toString());
                if (!previewDir.mkdirs()) throw new IOException("Cannot create preview directory");
                File preview = new File(previewDir, filename);
                if (!temp.renameTo(preview)) throw new IOException("Cannot save preview");
                // Cleared after the rename so the finally block does not delete the preview.
                temp = null;
                // getUriForFile needs a FileProvider registered under the package name plus
                // .update-files.
                Uri previewUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".update-files", preview);
                c.resolve(new JSObject().put("saved", true).put("uri", previewUri.toString()));
            } else {
                // Mode wt truncates any existing content at the destination before the temp file
                // is copied into it.
                try (InputStream in = new FileInputStream(temp); OutputStream out = getContext().getContentResolver().openOutputStream(destination, "wt")) {
                    if (out == null) throw new IOException("Could not save file");
                    int read;
                    while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                }
                try {
                    // Persisting read access is attempted, and a SecurityException is ignored
                    // because the file has already been written.
                    getContext().getContentResolver().takePersistableUriPermission(destination, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (SecurityException ignored) {}
                c.resolve(new JSObject().put("saved", true).put("uri", destination.toString()));
            }
        } catch (Exception error) {
            // Any failure, including a size or checksum mismatch, produces the same generic
            // rejection.
            c.reject("文件保存失败，请重试 / Could not save file; please retry");
        } finally {
            if (connection != null) connection.disconnect();
            // Removes the temp file unless it was moved into the preview folder.
            if (temp != null) temp.delete();
            // Released on success and failure alike, allowing the next download.
            busy.set(false);
        }
        });
    }

    /**
     * Writes base64 data to a new preview folder and opens a chooser for it. The encoded text is
     * capped at 90 MiB and the decoded bytes at 64 MiB; base64 grows by 4/3, so 64 MiB decodes
     * from about 85 MiB of text.
     */
    @PluginMethod
    public void openAttachment(PluginCall c) {
        String encoded = c.getString("data", "");
        String filename = new File(c.getString("name", "attachment")).getName().replaceAll("[\\\\/\\x00-\\x1f]", "_");
        if (encoded.length() > 90 * 1024 * 1024 || filename.isEmpty() || filename.equals(".") || filename.equals("..")) { c.reject("Invalid attachment"); return; }
        worker.execute(() -> {
            try {
                byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
                if (bytes.length > 64 * 1024 * 1024) throw new IOException("Attachment too large");
                File root = new File(getContext().getCacheDir(), "attachment-previews");
                if (!root.exists() && !root.mkdirs()) throw new IOException("Cannot create preview directory");
                File[] old = root.listFiles();
                // Before writing, preview folders last modified more than 24 hours ago are removed
                // with their direct children, including folders that download created.
                if (old != null) for (File item : old) {
                    if (item.lastModified() < System.currentTimeMillis() - 24L * 60L * 60L * 1000L) {
                        File[] children = item.listFiles();
                        if (children != null) for (File child : children) child.delete();
                        item.delete();
                    }
                }
                File dir = new File(root, UUID.randomUUID().toString());
                // mkdir is enough here because root was ensured above.
                if (!dir.mkdir()) throw new IOException("Cannot create preview directory");
                File file = new File(dir, filename);
                try (OutputStream out = new FileOutputStream(file)) { out.write(bytes); }
                Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".update-files", file);
                Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime(filename));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The chooser is started on the UI thread; the call resolves with the file URI
                // once it launches, or rejects if launching throws.
                getActivity().runOnUiThread(() -> {
                    try {
                        getActivity().startActivity(Intent.createChooser(intent, null));
                        c.resolve(new JSObject().put("uri", uri.toString()));
                    } catch (Exception error) {
                        c.reject("No application can open this attachment");
                    }
                });
            } catch (Exception error) {
                c.reject("Could not open attachment");
            }
        });
    }

    /**
     * Only content URIs, like those returned by save or preview, are opened; the type comes from
     * the resolver, with application/octet-stream as the fallback.
     */
    @PluginMethod
    public void open(PluginCall c) {
        Uri uri = Uri.parse(c.getString("uri", ""));
        if (!"content".equals(uri.getScheme())) { c.reject("Invalid saved file"); return; }
        try {
            String type = getContext().getContentResolver().getType(uri);
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type == null ? "application/octet-stream" : type);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getActivity().startActivity(Intent.createChooser(intent, null));
            c.resolve();
        } catch (Exception error) {
            c.reject("无法打开文件，请到文件管理器查看 / Open the saved file from your file manager");
        }
    }

    /**
     * Tags each progress event with the caller's requestId (empty if absent) so the web side can
     * match events to its request.
     */
    private void transferProgress(PluginCall c, String phase, int percent) {
        notifyListeners("progress", new JSObject().put("requestId", c.getString("requestId", "")).put("phase", phase).put("percent", percent));
    }

    /**
     * Maps the lowercased text after the last dot to a MIME type, e.g. report.PDF gives
     * application/pdf; no dot or an unknown extension gives application/octet-stream.
     */
    private static String mime(String name) {
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        return type == null ? "application/octet-stream" : type;
    }

    @Override
    protected void handleOnDestroy() {
        // Stops the worker from accepting new tasks; tasks already queued still run.
        worker.shutdown();
        super.handleOnDestroy();
    }
}
