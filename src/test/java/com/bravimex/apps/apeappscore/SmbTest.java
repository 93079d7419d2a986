/*
 * Runs the app's SMB bridge methods under Robolectric against a live Samba server whose share is
 * the local folder target/smb/share, so each test writes its fixtures straight into that folder
 * and checks results there. A test connects with createSMBOperation and smbAuthenticate, then
 * passes the returned operation id to the other bridge calls. Asynchronous answers arrive as
 * javascript: calls the app loads into the page, and the test pulls keys, ids and URLs out of
 * their arguments. WorkManager runs synchronously, so uploads and downloads have finished when
 * app.call returns. StreamService is built and driven by hand from the intents the app starts.
 */
package com.bravimex.apps.apeappscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;


import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Against the Samba share that run-tests.sh serves on 127.0.0.1:445 from target/smb/share. */
@RunWith(RobolectricTestRunner.class)
public class SmbTest {
    static final String SHARE = "smb://127.0.0.1/share/";
    /**
     * Relative to the working directory; a file written here is what the server offers at the
     * matching path under SHARE.
     */
    static final File SHARE_DIR = new File("target/smb/share");

    private AppHarness app;

    /**
     * WorkManager gets a SynchronousExecutor, so queued work runs on the calling thread and tests
     * can assert on files and notifications straight after app.call. The notification permission
     * is granted so that posting notifications is allowed.
     */
    @Before
    public void start() {
        Application context = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        app = new AppHarness();
    }

    /**
     * Creates a fixture under SHARE_DIR: a UTF-8 file when content is given, a folder when content
     * is null. Each parent between the fixture and SHARE_DIR is made, then opened for writing by
     * all users so the server can write into it. The loop stops on reaching SHARE_DIR, so path
     * must be relative and lie below it. The File is returned so a test can change its permissions
     * afterwards, as the locked and unreadable cases do.
     */
    static File shareFile(String path, String content) throws Exception {
        File f = new File(SHARE_DIR, path);
        for (File d = f.getParentFile(); !d.equals(SHARE_DIR); d = d.getParentFile()) {
            d.mkdirs();
            d.setWritable(true, false);
        }
        if (content != null) {
            Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
            f.setWritable(true, false);
        } else {
            f.mkdirs();
            f.setWritable(true, false);
        }
        return f;
    }

    /**
     * Returns the operation id as a string. mode goes to createSMBOperation unchanged, and the
     * account is always apeuser. A wrong password does not throw here; the later listing simply
     * comes back empty.
     */
    private String connect(int mode, String password) {
        String op = app.call("createSMBOperation", mode, SHARE.replace("share/", ""));
        app.call("smbAuthenticate", op, "apeuser", password, "");
        return op;
    }

    /**
     * getSMBListing answers later with javascript:smbListingResult('returnId', 'path', 'key').
     * Splitting on the quote-comma-quote separator leaves the key as the third part with the
     * closing "');" still attached. For example, a call ending in , 'K'); gives parts[2] K'); and
     * so the key K, which getSMBResult exchanges for the JSON listing text.
     */
    private String listing(String op, String returnId, String path) {
        app.call("getSMBListing", op, returnId, path);
        String call = app.awaitCall("javascript:smbListingResult('" + returnId + "', '" + path + "', '");
        String key = call.split("', '")[2].replace("');", "");
        return app.call("getSMBResult", key);
    }

    /**
     * Collects the name of each entry in array order; folder names carry a trailing slash, as sub/
     * shows below.
     */
    private static List<String> names(String json) throws Exception {
        JSONArray a = new JSONArray(json);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            names.add(a.getJSONObject(i).getString("name"));
        }
        return names;
    }

    /**
     * Asserts the HTTP status, using the URL as the failure message, and returns the body as
     * UTF-8. With a Range header the result is the Content-Range header, a space, then the body,
     * so bytes=2-5 on a ten-byte file gives "bytes 2-5/10 2345". getInputStream throws for error
     * statuses, so only success codes can be expected here.
     */
    static String fetch(String url, String range, int expectCode) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) {
            c.setRequestProperty("Range", range);
        }
        assertEquals(url, expectCode, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return range == null ? body : c.getHeaderField("Content-Range") + " " + body;
        }
    }

    @Test
    public void listsAFolderInEveryMode() throws Exception {
        shareFile("list/a.txt", "aaa");
        shareFile("list/sub", null);
        // Modes 3 down to 1 each get a fresh operation and their own return id. Each must list the
        // same two entries: the file first with its length of 3 bytes, then the folder.
        for (int mode = 3; mode >= 1; mode--) {
            JSONArray list = new JSONArray(listing(connect(mode, "apepass"), "r" + mode, SHARE + "list/"));
            assertEquals("mode " + mode, List.of("a.txt", "sub/"), names(list.toString()));
            assertEquals(3, list.getJSONObject(0).getLong("len"));
            assertFalse(list.getJSONObject(0).getBoolean("dir"));
            assertTrue(list.getJSONObject(1).getBoolean("dir"));
        }
        // A bad password and an operation id that was never created both give an empty array
        // rather than an error.
        assertEquals("[]", listing(connect(3, "wrong"), "bad", SHARE + "list/"));
        assertEquals("[]", listing("999", "none", SHARE + "list/"));
    }

    @Test
    public void opensAFileThroughTheLocalFileServer() throws Exception {
        shareFile("open/note.txt", "from the nas");
        // The app's local file server listens on a port that NetworkTest.freePort reports as free;
        // openSMBFile answers with a localhost URL on it as the third argument.
        app.call("setFileServerPort", NetworkTest.freePort());
        String op = connect(3, "apepass");
        app.call("openSMBFile", op, SHARE + "open/note.txt", "o1");
        String done = app.awaitCall("javascript:smbOpenFileDone('o1', '" + SHARE + "open/note.txt', 'http://localhost:");
        String url = done.split("', '")[2].replace("');", "");
        assertEquals("from the nas\n", fetch(url, null, 200) + "\n");

        // A missing file is reported by the same callback with null in place of the URL.
        app.call("openSMBFile", op, SHARE + "open/missing.txt", "o2");
        app.awaitCall("javascript:smbOpenFileDone('o2', '" + SHARE + "open/missing.txt', null);");
    }

    @Test
    public void viewsAFileInAnotherApp() throws Exception {
        shareFile("view/pic.txt", "view me");
        // The file is copied into the .cache folder under the app's files directory and offered to
        // another app through the FileProvider URI. Reading it back through the content resolver
        // proves the copy holds the share's bytes.
        app.call("viewSMBFile", connect(3, "apepass"), SHARE + "view/pic.txt", "v1");
        app.awaitCall("javascript:smbViewFileDone('v1');");
        Intent view = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.bravimex.apps.apeappscore.fileprovider/files/.cache/pic.txt", view.getDataString());
        try (InputStream in = app.activity.getContentResolver().openInputStream(view.getData())) {
            assertEquals("view me", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void streamsFilesWithRangesAndAnHtmlFolder() throws Exception {
        shareFile("media/clip.mp4", "0123456789");
        shareFile("site/index.html", "<p>page</p>");
        shareFile("site/style.css", "p{}");
        String op = connect(3, "apepass");

        // For a single file the ready URL is port 7871 plus the file's path on the share. The app
        // then starts StreamService, whose start intent runStartedService consumes.
        app.call("streamSMBFile", op, SHARE + "media/clip.mp4", "st1");
        assertEquals("javascript:smbStreamFileReady('st1', 'http://127.0.0.1:7871/share/media/clip.mp4');",
                app.awaitCall("javascript:smbStreamFileReady('st1'"));
        ServiceController<StreamService> service = runStartedService();
        String url = "http://127.0.0.1:7871/share/media/clip.mp4";
        // The server may not accept connections yet when the service starts, so any failure counts
        // as not ready and the fetch is retried until await gives up.
        AppHarness.await(() -> {
            try {
                return fetch(url, null, 200).equals("0123456789");
            } catch (Throwable notYet) {
                return false;
            }
        }, "the stream");
        // 2-5 of the ten bytes gives 2345 with status 206, and the open range from 7 runs to the
        // last byte, 9.
        assertEquals("bytes 2-5/10 2345", fetch(url, "bytes=2-5", 206));
        assertEquals("bytes 7-9/10 789", fetch(url, "bytes=7-", 206));

        // endSMBStream sends the stop intent, which has to reach the same service instance for
        // isStoppedBySelf to be checked on it.
        app.call("endSMBStream");
        runStartedService(service);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // For an HTML file the ready URL is its folder, so the page's sibling files such as
        // style.css are served too.
        app.call("streamSMBFile", op, SHARE + "site/index.html", "st2");
        assertEquals("javascript:smbStreamFileReady('st2', 'http://127.0.0.1:7871/share/site');",
                app.awaitCall("javascript:smbStreamFileReady('st2'"));
        runStartedService();
        AppHarness.await(() -> {
            try {
                return fetch("http://127.0.0.1:7871/share/site/index.html", null, 200).equals("<p>page</p>");
            } catch (Throwable notYet) {
                return false;
            }
        }, "the html folder stream");
        assertEquals("p{}", fetch("http://127.0.0.1:7871/share/site/style.css", null, 200));

        // an external player on the stream: coming back to the app ends the stream
        app.call("launchFileExternal", "http://127.0.0.1:7871/share/site/index.html");
        // Pausing and resuming the activity is the trip out to the player and back; the app then
        // sends the stop action 5002 again.
        app.controller.pause().resume();
        assertEquals("5002", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    }

    /**
     * Robolectric only records the services the app starts. The test therefore builds
     * StreamService from the recorded intent, which must carry the start action 5001, and runs
     * onCreate and one start command with start id 1. The controller is returned so later intents
     * reach the same instance.
     */
    private ServiceController<StreamService> runStartedService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("5001", intent.getAction());
        return Robolectric.buildService(StreamService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Delivers the next recorded intent, which must be the stop action 5002, to the running
     * instance as start id 2.
     */
    private void runStartedService(ServiceController<StreamService> service) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("5002", intent.getAction());
        service.withIntent(intent).startCommand(0, 2);
    }

    @Test
    public void uploadsCacheAndImportedFilesThroughTheWorker() throws Exception {
        shareFile("up", null);
        String op = connect(3, "apepass");
        File cache = new File(app.activity.getFilesDir(), ".cache");
        cache.mkdirs();
        Files.write(new File(cache, "c.txt").toPath(), "cached".getBytes(StandardCharsets.UTF_8));
        // The worker has run by the time this returns, so the uploaded copy of c.txt is already on
        // the share.
        app.call("uploadCacheFileToSMB", op, "k", SHARE + "up/", "c.txt");
        assertEquals("cached", Files.readString(new File(SHARE_DIR, "up/c.txt").toPath()));
        NotificationManager nm = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Upload complete!", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.title"));

        // A cache file that does not exist leaves nothing on the share.
        app.call("uploadCacheFileToSMB", op, "k", SHARE + "up/", "missing.txt");
        assertFalse(new File(SHARE_DIR, "up/missing.txt").exists());

        File picked = new File(app.activity.getExternalFilesDir(null), "imported.txt");
        Files.write(picked.toPath(), "imported".getBytes(StandardCharsets.UTF_8));
        app.call("importFile", "*/*", false);
        app.answerPicker(Uri.fromFile(picked));
        // Deleting every non-digit leaves the import id; this works only while the callback holds
        // no other digits.
        String id = app.awaitCall("javascript:notifyImportReady(").replaceAll("\\D", "");
        // The destination has no trailing slash, yet the file lands in up/, named after the picked
        // file.
        app.call("uploadImportFileToSMB", op, "k", SHARE + "up", Integer.parseInt(id));
        assertEquals("imported", Files.readString(new File(SHARE_DIR, "up/imported.txt").toPath()));

        File folder = new File(app.activity.getExternalFilesDir(null), "album");
        new File(folder, "sub").mkdirs();
        Files.write(new File(folder, "one.txt").toPath(), "1".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "sub/two.txt").toPath(), "2".getBytes(StandardCharsets.UTF_8));
        app.call("pickDirectory");
        // FolderDocumentsProvider.serve gives the URI returned as the picked folder. Uploading its
        // id copies the whole tree, subfolder included, into a new album folder on the share.
        app.answerPicker(FolderDocumentsProvider.serve(folder));
        String dirId = app.awaitCall("javascript:onDirectoryOpen(").replaceAll("\\D", "");
        app.call("uploadImportFileToSMB", op, "k", SHARE + "up/album", Integer.parseInt(dirId));
        assertEquals("1", Files.readString(new File(SHARE_DIR, "up/album/one.txt").toPath()));
        assertEquals("2", Files.readString(new File(SHARE_DIR, "up/album/sub/two.txt").toPath()));

        // a folder that the NAS user may not write to
        shareFile("locked", null).setWritable(false, false);
        // The folder was made unwritable for all users after shareFile opened it. The upload
        // therefore writes nothing and posts exactly one Upload failed! notification.
        app.call("uploadImportFileToSMB", op, "k", SHARE + "locked/album", Integer.parseInt(dirId));
        assertFalse(new File(SHARE_DIR, "locked/album/one.txt").exists());
        assertEquals(1, notified("Upload failed!"));
    }

    /**
     * Counts every notification posted so far whose title extra equals title. The count spans the
     * whole test, so later checks include earlier failures.
     */
    private long notified(String title) {
        NotificationManager nm = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications().stream().filter(n -> title.equals(n.extras.getString("android.title"))).count();
    }

    @Test
    public void downloadsAFileToTheExportTarget() throws Exception {
        shareFile("down/report.txt", "report");
        File target = new File(app.activity.getExternalFilesDir(null), "report-copy.txt");
        // The target exists before the picker returns its URI, and notifySaveAsDone reports the
        // export id as its first argument.
        target.createNewFile();
        app.call("exportFile", "report-copy.txt", "");
        app.answerPicker(Uri.fromFile(target));
        // Keeps the first run of digits before the first comma: a call starting
        // javascript:notifySaveAsDone(7, gives 7.
        String id = app.awaitCall("javascript:notifySaveAsDone(").replaceAll("^\\D*(\\d+),.*", "$1");
        app.call("downloadSMBToExportFile", connect(3, "apepass"), "k", SHARE + "down/report.txt", Integer.parseInt(id));
        assertEquals("report", Files.readString(target.toPath()));

        shareFile("down/tree/a.txt", "A");
        shareFile("down/tree/inner/b.txt", "B");
        File folder = new File(app.activity.getExternalFilesDir(null), "downloads");
        folder.mkdirs();
        app.call("pickDirectory");
        app.answerPicker(FolderDocumentsProvider.serve(folder));
        String dirId = app.awaitCall("javascript:onDirectoryOpen(").replaceAll("\\D", "");
        // A share folder given with a trailing slash is copied as a folder of the same name,
        // subfolders included, into the picked folder.
        app.call("downloadSMBToExportFile", connect(3, "apepass"), "k", SHARE + "down/tree/", Integer.parseInt(dirId));
        assertEquals("A", Files.readString(new File(folder, "tree/a.txt").toPath()));
        assertEquals("B", Files.readString(new File(folder, "tree/inner/b.txt").toPath()));
        NotificationManager nm = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Download complete!", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.title"));
        assertEquals(0, notified("Download failed!"));

        // A missing source file fails the download once, which is the first Download failed! of
        // this test.
        app.call("downloadSMBToExportFile", connect(3, "apepass"), "k", SHARE + "down/missing.txt", Integer.parseInt(id));
        assertEquals(1, notified("Download failed!"));
        shareFile("down/shut/a.txt", "A");
        // The unreadable file makes the folder download fail as a whole, while the readable a.txt
        // is still copied, so the failure count rises to 2.
        shareFile("down/shut/secret.txt", "S").setReadable(false, false);
        app.call("downloadSMBToExportFile", connect(3, "apepass"), "k", SHARE + "down/shut/", Integer.parseInt(dirId));
        assertEquals("A", Files.readString(new File(folder, "shut/a.txt").toPath()));
        assertEquals(2, notified("Download failed!"));
    }

    @Test
    public void managesTheShareAndThePhotoBackupTarget() throws Exception {
        shareFile("manage/old.txt", "x");
        shareFile("manage/gone.txt", "y");
        String op = connect(3, "apepass");
        // createSMBDirectory gives no callback here, so the test polls the share folder until the
        // new directory appears.
        app.call("createSMBDirectory", op, SHARE + "manage/newdir/");
        AppHarness.await(() -> new File(SHARE_DIR, "manage/newdir").isDirectory(), "the new folder");
        app.call("smbRename", op, SHARE + "manage/old.txt", SHARE + "manage/new.txt", "rn");
        app.awaitCall("javascript:smbRenameDone('rn', '" + SHARE + "manage/old.txt', '" + SHARE + "manage/new.txt');");
        assertTrue(new File(SHARE_DIR, "manage/new.txt").exists());
        app.call("smbDelete", op, SHARE + "manage/gone.txt", "dl");
        app.awaitCall("javascript:smbDeleteDone('dl', '" + SHARE + "manage/gone.txt');");
        assertFalse(new File(SHARE_DIR, "manage/gone.txt").exists());

        // a password with the characters that end or split the user info of a URL
        String nas = app.call("createSMBOperation", 3, "smb://127.0.0.1/");
        // The operation is made on the server URL alone. The password holds a slash, hash,
        // percent, question mark and at-sign, and the folder appearing shows the login still
        // succeeds.
        app.call("smbAuthenticate", nas, "nasuser", "a/b#c%d?e@f", "");
        app.call("createSMBDirectory", nas, SHARE + "manage/nasdir/");
        AppHarness.await(() -> new File(SHARE_DIR, "manage/nasdir").isDirectory(), "the folder made as nasuser");
        // with no login the delete goes as a guest, whom the public folder lets in
        shareFile("public/old.txt", "z");
        // No smbAuthenticate call is made. The public share is served from the public subfolder of
        // SHARE_DIR, as the file check below shows.
        String guest = app.call("createSMBOperation", 3, "smb://127.0.0.1/");
        app.call("smbDelete", guest, "smb://127.0.0.1/public/old.txt", "dg");
        app.awaitCall("javascript:smbDeleteDone('dg', 'smb://127.0.0.1/public/old.txt');");
        assertFalse(new File(SHARE_DIR, "public/old.txt").exists());

        // Stores the location with the operation's login in the default preferences file: the
        // enabled flag, the path, the apeuser name and level 3, the mode the operation was created
        // with.
        app.call("setSMBPhotoBackupLocation", op, SHARE + "photos/");
        SharedPreferences prefs = app.activity.getSharedPreferences("com.bravimex.apps.apeappscore_preferences", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("photo-backup-enabled", false));
        assertEquals(SHARE + "photos/", prefs.getString("photo-backup-path", null));
        assertEquals("apeuser", prefs.getString("photo-backup-username", null));
        assertEquals(3, prefs.getInt("photo-backup-smbLevel", 0));
        // Passing null turns backup off and removes the stored path.
        app.call("setSMBPhotoBackupLocation", op, null);
        assertFalse(prefs.getBoolean("photo-backup-enabled", true));
        assertFalse(prefs.contains("photo-backup-path"));
    }
}
