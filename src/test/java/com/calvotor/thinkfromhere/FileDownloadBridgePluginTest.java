package com.calvotor.thinkfromhere;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class FileDownloadBridgePluginTest extends BridgeTestCase {
    private static final byte[] FILE = "%PDF-1.4 quarterly report".getBytes(StandardCharsets.UTF_8);
    private static final String PLUGIN = "FileDownloadBridge";
    private HttpsServer server;

    /** Serves FILE over HTTPS on this machine, with a certificate the JVM is set to trust. */
    @Before
    public void serveFile() throws Exception {
        File store = new File("target/localhost.p12");
        char[] password = "changeit".toCharArray();
        if (!store.exists()) {
            assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "localhost",
                    "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "san=dns:localhost", "-validity", "3650",
                    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit").inheritIO().start().waitFor());
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) { keys.load(in, password); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, FILE.length);
            exchange.getResponseBody().write(FILE);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private JSONObject download(String sha256) throws Exception {
        return new JSONObject().put("url", "https://localhost:" + server.getAddress().getPort() + "/files/7")
                .put("name", "Q3/report\u0001.pdf").put("size", FILE.length).put("sha256", sha256).put("requestId", "r1");
    }

    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) { return in.readAllBytes(); }
    }

    private ShadowActivity.IntentForResult awaitPicker() throws Exception {
        return eventually("no picker started", () -> shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void previewDownloadsVerifiesAndServesTheFile() throws Exception {
        String listener = send(PLUGIN, "addListener", new JSONObject().put("eventName", "progress"));
        JSONObject answer = call(PLUGIN, "preview", download(sha256(FILE)));
        Uri uri = Uri.parse(answer.getJSONObject("data").getString("uri"));
        assertTrue(answer.getJSONObject("data").getBoolean("saved"));
        assertEquals("com.calvotor.thinkfromhere.update-files", uri.getAuthority());
        assertArrayEquals(FILE, read(uri));
        List<JSONObject> progress = answers(listener);
        JSONObject last = progress.get(progress.size() - 1).getJSONObject("data");
        assertEquals("r1", last.getString("requestId"));
        assertEquals(100, last.getInt("percent"));
    }

    @Test
    public void wrongChecksumRejectsAndLeavesTheBridgeFree() throws Exception {
        assertFalse(call(PLUGIN, "preview", download(sha256(new byte[] { 1 }))).getBoolean("success"));
        assertTrue(call(PLUGIN, "preview", download(sha256(FILE))).getBoolean("success"));
    }

    @Test
    public void saveWritesToThePickedDestination() throws Exception {
        String save = send(PLUGIN, "save", download(sha256(FILE)));
        ShadowActivity.IntentForResult picker = awaitPicker();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("Q3_report_.pdf", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri destination = Uri.parse("content://com.example.documents/document/9");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(destination, saved);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(destination));
        JSONObject result = await(save).getJSONObject("data");
        assertTrue(result.getBoolean("saved"));
        assertEquals(destination.toString(), result.getString("uri"));
        assertArrayEquals(FILE, saved.toByteArray());
    }

    @Test
    public void cancelledPickerSavesNothing() throws Exception {
        String save = send(PLUGIN, "save", download(sha256(FILE)));
        shadowOf(activity).receiveResult(awaitPicker().intent, Activity.RESULT_CANCELED, null);
        assertFalse(await(save).getJSONObject("data").getBoolean("saved"));
    }

    @Test
    public void openAttachmentOffersAViewerForTheWrittenFile() throws Exception {
        String data = Base64.encodeToString(FILE, Base64.DEFAULT);
        Uri uri = Uri.parse(call(PLUGIN, "openAttachment", new JSONObject().put("data", data).put("name", "report.pdf"))
                .getJSONObject("data").getString("uri"));
        assertEquals("com.calvotor.thinkfromhere.update-files", uri.getAuthority());
        assertArrayEquals(FILE, read(uri));
        Intent view = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri, view.getData());
    }

    @Test
    public void openShowsContentUrisOnly() throws Exception {
        Uri saved = Uri.parse("content://com.example.documents/document/9");
        assertTrue(call(PLUGIN, "open", new JSONObject().put("uri", saved.toString())).getBoolean("success"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(saved, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
        assertFalse(call(PLUGIN, "open", new JSONObject().put("uri", "file:///sdcard/report.pdf")).getBoolean("success"));
    }

    @Test
    public void invalidDownloadsAreRejected() throws Exception {
        JSONObject http = download(sha256(FILE)).put("url", "http://localhost/files/7");
        JSONObject upperCase = download(sha256(FILE).toUpperCase());
        JSONObject negative = download(sha256(FILE)).put("size", -1);
        for (JSONObject options : new JSONObject[] { http, upperCase, negative }) {
            assertFalse(call(PLUGIN, "preview", options).getBoolean("success"));
        }
    }
}
