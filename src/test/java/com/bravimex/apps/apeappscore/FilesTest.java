package com.bravimex.apps.apeappscore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    private static final byte[] BYTES = {1, 2, 3};

    private static String read(File f) throws Exception {
        return Files.readString(f.toPath());
    }

    private static File write(File f, String content) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Robolectric's "w" file descriptors do not truncate as a device's do: start from an empty file. */
    private static File empty(File f) throws Exception {
        return write(f, "");
    }

    private static int idOf(String call) {
        return Integer.parseInt(call.replaceAll("^[^(]*\\((\\d+).*$", "$1"));
    }

    @Test
    public void appFilesRoundTrip() throws Exception {
        AppHarness app = new AppHarness();
        app.call("saveFile", "a.txt", "hello");
        assertEquals("hello\n", app.call("openFile", "a.txt"));
        assertTrue(app.<String>call("openListing").contains("\"a.txt\""));
        app.call("deleteFile", "a.txt");
        assertNull(app.call("openFile", "a.txt"));

        app.call("saveFileBytes", "b.bin", BYTES);
        assertArrayEquals(BYTES, Files.readAllBytes(new File(app.activity.getFilesDir(), "b.bin").toPath()));
        app.call("saveFileBytesWithCallbackid", "c.bin", BYTES, 7, null);
        app.awaitCall("javascript:onSaveDone(7);");
        assertTrue(new File(app.activity.getFilesDir(), "c.bin").exists());
        app.call("saveFileBytesWithCallbackid", "", BYTES, 8, null);
        app.awaitCall("javascript:onSaveDone(8);");
    }

    @Test
    public void importReadsServesAndWritesBack() throws Exception {
        AppHarness app = new AppHarness();
        File picked = write(new File(app.activity.getExternalFilesDir(null), "in.txt"), "data");
        app.call("importFile", "*/*", false);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, app.answerPicker(Uri.fromFile(picked)).getAction());
        int id = idOf(app.awaitCall("javascript:notifyImportReady("));
        assertEquals("in.txt", app.call("getImportName", id));
        assertEquals("data\n", app.call("getImportContent", id));
        assertEquals("100,97,116,97", app.call("getImportContentBinary", id));
        app.call("setFileServerPort", NetworkTest.freePort());
        assertEquals("data", SmbTest.fetch(app.call("serveFileForImport", id), null, 200));

        empty(picked);
        app.call("saveImportFileData", "new", id);
        app.awaitCall("javascript:notifySaveImportDataDone(" + id + ", true);");
        assertEquals("new", read(picked));
        empty(picked);
        app.call("saveImportFileDataBytes", BYTES, id);
        app.awaitCall("javascript:notifySaveImportDataDone(" + id + ", true);");
        assertArrayEquals(BYTES, Files.readAllBytes(picked.toPath()));
        write(new File(app.activity.getFilesDir(), ".cache/upl.txt"), "uploaded");
        empty(picked);
        app.call("writeImportFileFromUpload", id, "upl.txt");
        app.awaitCall("javascript:notifySaveImportDataDone(" + id + ", true);");
        assertEquals("uploaded", read(picked));
        app.call("saveImportFileData", "x", 999);
        app.awaitCall("javascript:notifySaveImportDataDone(999, false);");

        app.call("pickDirectory");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, app.answerPicker(Uri.fromFile(picked.getParentFile())).getAction());
        app.awaitCall("javascript:onDirectoryOpen(");
    }

    @Test
    public void exportWritesToTheChosenDocument() throws Exception {
        AppHarness app = new AppHarness();
        File out = write(new File(app.activity.getExternalFilesDir(null), "out.txt"), "");
        app.call("exportFile", "out.txt", "text");
        Intent picker = app.answerPicker(Uri.fromFile(out));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("text/plain", picker.getType());
        assertEquals("out.txt", picker.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("text", read(out));
        app.awaitCall("javascript:notifySaveAsDone(");

        app.call("onBlobExport", "x", "data:text/plain;base64,aGk=", "text/plain");
        app.answerPicker(Uri.fromFile(empty(out)));
        assertEquals("hi", read(out));
        app.call("onTextExport", "x", "plain text", "text/plain");
        app.answerPicker(Uri.fromFile(empty(out)));
        assertEquals("plain text", read(out));
        app.call("onBlobExport", "x", "data:text/plain,hi", "text/plain");
        assertNull(shadowOf(app.activity).getNextStartedActivityForResult());

        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> chosen[0] = uris;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"text/plain"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
        app.shadow().getWebChromeClient().onShowFileChooser(app.webView, callback, params);
        app.answerPicker(Uri.fromFile(out));
        assertArrayEquals(new Uri[]{Uri.fromFile(out)}, chosen[0]);

        // the user backs out of the picker: the page's input is answered with no file
        chosen[0] = new Uri[0];
        app.shadow().getWebChromeClient().onShowFileChooser(app.webView, callback, params);
        Intent picker2 = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        shadowOf(app.activity).receiveResult(picker2, Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);
    }

    /** A request as a page's fetch sends it, with its Origin header; gives the status line. */
    private static String withOrigin(int port, String request, String origin, String body) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.getOutputStream().write((request + " HTTP/1.1\r\nHost: localhost\r\nOrigin: " + origin
                    + "\r\nContent-Type: multipart/form-data; boundary=XyZ\r\nContent-Length: " + body.length() + "\r\n\r\n" + body)
                    .getBytes(StandardCharsets.UTF_8));
            return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine().trim();
        }
    }

    @Test
    public void launchFileFromContentFileAndExtras() throws Exception {
        AppHarness probe = new AppHarness();
        File doc = write(new File(probe.activity.getFilesDir(), "doc.txt"), "content");
        Uri content = FileProvider.getUriForFile(probe.activity, "com.bravimex.apps.apeappscore.fileprovider", doc);

        Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(content, "text/plain");
        assertEquals(MainActivity.class.getName(), probe.activity.getPackageManager().resolveActivity(open, 0).activityInfo.name);
        AppHarness app = new AppHarness(new Intent(Intent.ACTION_VIEW, content));
        assertTrue(app.call("doesLaunchFileExist"));
        assertEquals("doc.txt", app.call("getLaunchFileName"));
        assertEquals("content\n", app.call("openLaunchFile"));
        assertEquals("99,111,110,116,101,110,116", app.call("openLaunchFileBinary"));
        empty(new File(app.activity.getCacheDir(), "doc.txt"));
        app.call("saveLaunchFile", "saved");
        assertEquals("saved", read(new File(app.activity.getCacheDir(), "doc.txt")));
        app.call("setFileServerPort", NetworkTest.freePort());
        assertEquals("saved", SmbTest.fetch(app.call("serveLaunchFile"), null, 200));

        AppHarness byFile = new AppHarness(new Intent(Intent.ACTION_VIEW, Uri.fromFile(doc)));
        assertEquals("doc.txt", byFile.call("getLaunchFileName"));

        Robolectric.setupContentProvider(EscapingNameProvider.class, "test.escaping");
        AppHarness escaping = new AppHarness(new Intent(Intent.ACTION_VIEW, Uri.parse("content://test.escaping/doc")));
        assertFalse(escaping.call("doesLaunchFileExist"));
        assertFalse(new File(escaping.activity.getCacheDir().getParentFile(), "escape.txt").exists());

        AppHarness plain = new AppHarness(new Intent().putExtra("launch_path", "/sdcard/x.txt"));
        assertFalse(plain.call("doesLaunchFileExist"));
        assertEquals("", plain.call("openLaunchFile"));
        assertEquals("launch_path=/sdcard/x.txt", plain.call("getLaunchParm"));
    }

    /** Another app's document whose name would leave the cache folder. */
    public static class EscapingNameProvider extends android.content.ContentProvider {
        public boolean onCreate() { return true; }
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[]{"_display_name"});
            cursor.addRow(new Object[]{"../escape.txt"});
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void localFileServerServesUploadsAndRefusesBadRequests() throws Exception {
        AppHarness app = new AppHarness();
        int port = NetworkTest.freePort();
        app.call("setFileServerPort", port);
        String endpoint = app.call("getUploadFileEndpoint");
        assertEquals("http://localhost:" + port + "/upload", endpoint);

        HttpURLConnection post = (HttpURLConnection) new URL(endpoint).openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (OutputStream o = post.getOutputStream()) {
            o.write(("--XyZ\r\nContent-Disposition: form-data; name=\"uploadedFile\"; filename=\"up.txt\"\r\n"
                    + "Content-Type: text/plain\r\n\r\nuploaded bytes\r\n--XyZ--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());
        File cache = new File(app.activity.getFilesDir(), ".cache");
        assertEquals("uploaded bytes", read(new File(cache, "up.txt")));

        String base = "http://127.0.0.1:" + port + "/getfile?fileId=";
        HttpURLConnection get = (HttpURLConnection) new URL(base + "up.txt").openConnection();
        assertEquals("text/plain", get.getContentType());
        assertEquals("uploaded bytes", SmbTest.fetch(base + "up.txt", null, 200));
        // the packaged page is a file:// page, whose requests carry the origin "null"
        assertEquals("null", get.getHeaderField("Access-Control-Allow-Origin"));
        assertEquals("HTTP/1.1 200 OK", withOrigin(port, "GET /getfile?fileId=up.txt", "null", ""));
        // another page, e.g. one in a browser on the device, may neither read nor upload
        assertEquals("HTTP/1.1 403 Forbidden", withOrigin(port, "GET /getfile?fileId=up.txt", "https://elsewhere.example", ""));
        assertEquals("HTTP/1.1 403 Forbidden", withOrigin(port, "POST /upload", "https://elsewhere.example",
                "--XyZ\r\nContent-Disposition: form-data; name=\"uploadedFile\"; filename=\"other.txt\"\r\n\r\nx\r\n--XyZ--\r\n"));
        assertFalse(new File(cache, "other.txt").exists());
        assertEquals(404, ((HttpURLConnection) new URL(base + "none.txt").openConnection()).getResponseCode());
        assertEquals(400, ((HttpURLConnection) new URL(base + "../x").openConnection()).getResponseCode());
        HttpURLConnection options = (HttpURLConnection) new URL(base).openConnection();
        options.setRequestMethod("OPTIONS");
        assertEquals(200, options.getResponseCode());
        assertEquals("GET, POST, OPTIONS", options.getHeaderField("Access-Control-Allow-Methods"));
        assertEquals(400, ((HttpURLConnection) new URL("http://127.0.0.1:" + port + "/other").openConnection()).getResponseCode());

        app.call("clearCacheStorage");
        assertEquals(0, cache.listFiles().length);
    }

    @Test
    public void deviceStorageAndZip() throws Exception {
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
        AppHarness app = new AppHarness();
        assertEquals(Environment.isExternalStorageManager(), app.call("supportsRawFilesystemAccess"));
        assertEquals(Environment.getExternalStorageDirectory().getPath(), app.call("getExternalStoragePath"));
        assertTrue(new JSONArray((String) app.call("getRootFileDirs")).getJSONObject(0).getBoolean("directory"));

        String base = new File(app.activity.getExternalFilesDir(null), "tree").getPath();
        app.call("createFolderAtPath", base + " ");
        app.call("writeStringToFile", base + "/a.txt", "abc");
        app.call("writeBase64ToFile", base + "/b.bin", "AQID");
        app.call("copyFile", base + "/a.txt", base + "/c.txt");
        app.call("createFolderAtPath", base + "/sub");
        assertEquals("YWJj", app.call("readFileFromPath", base + "/c.txt"));
        assertArrayEquals(BYTES, Files.readAllBytes(new File(base, "b.bin").toPath()));
        JSONArray listing = new JSONArray((String) app.call("getDirectoryListing", base));
        assertEquals(4, listing.length());
        JSONObject info = new JSONObject((String) app.call("getFileInfoFromPath", base));
        assertTrue(info.getBoolean("directory"));
        assertEquals(4, info.getInt("subfiles"));
        assertFalse(new JSONObject((String) app.call("getFileInfoFromPath", base + "/none")).getBoolean("exists"));
        assertTrue(app.<Long>call("getPathFreeSpace", base) > 0);

        String zip = new File(app.activity.getExternalFilesDir(null), "tree.zip").getPath();
        String out = new File(app.activity.getExternalFilesDir(null), "out").getPath();
        app.call("zipFolder", base, zip);
        app.call("unzipFile", zip, out);
        assertEquals("abc", read(new File(out, "tree/a.txt")));
        assertArrayEquals(BYTES, Files.readAllBytes(new File(out, "tree/b.bin").toPath()));
        String notZip = new File(app.activity.getExternalFilesDir(null), "tree.jar").getPath();
        new File(zip).renameTo(new File(notZip));
        app.call("unzipFile", notZip, out + "2");
        assertEquals(0, new File(out + "2").list().length);

        app.call("recursiveDelete", base);
        assertFalse(new File(base).exists());
    }
}
