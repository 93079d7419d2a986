/*
 * Runs as a WorkManager job that copies one SMB file, or a whole SMB directory tree, to a local
 * destination given as a content URI, with progress, failure and completion notifications. doWork
 * reads the connection and path from the input Data and logs in through SmbFunction. It then
 * either streams the single file to the URI, or creates a folder under the tree URI and hands it
 * to downloadSMBDirectory, which walks the remote tree depth-first.
 */
package com.bravimex.apps.apeappscore;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.List;

public class SMBDownloadWorker extends Worker {
    private final Data inputData;
    private final Context ctx;

    public SMBDownloadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.inputData = workerParams.getInputData();
        this.ctx = context;
    }

    @Override
    public Result doWork() {

        String channelId = "network-browser-file-transfers";

        NotificationHelper notificationHelper = new NotificationHelper(ctx,
                channelId,
                "Network Transfers Channel",  // Channel name
                "Channel for network file transfer notifications");

        // Missing keys fall back to SMB level 3 and notification id 101, and the same id is passed
        // to every notification call of this run.
        int smbLevel = inputData.getInt("smbLevel", 3);
        int dlId = inputData.getInt("dlId", 101);
        String ip = inputData.getString("ip");
        String username = inputData.getString("username");
        String password = inputData.getString("password");
        String domain = inputData.getString("domain");
        String path = inputData.getString("path");
        String uriStr = inputData.getString("uri");
        boolean isDir = inputData.getBoolean("isDirectory", false);

        if(path == null)
        {
            return Result.failure();
        }

        // Dropping a trailing slash lets the next lines take the last path segment: "/share/docs/"
        // becomes "/share/docs", then "/docs", and after the slash removal below, "docs".
        if(path.endsWith("/"))
        {
            path = path.substring(0, path.length() - 1);
        }

        String name = path.substring(path.lastIndexOf("/")).trim();

        if(name.indexOf("_") == 0)
        {
            name = name.substring(1).trim();
        }

        name = name.replaceAll("/", "").trim();

        SmbFunction smb = new SmbFunction(smbLevel, ip);


        smb.login(username, password, domain);

        Uri uri = Uri.parse(uriStr);

        notificationHelper.postOrUpdateNotification(dlId,  ctx.getString(R.string.app_name) + " is downloading from the network...", "Downloading " + name, 0, 0, true, android.R.drawable.stat_sys_download, null, null, false);

        try {
            // For a directory the URI must be a tree URI, and the remote folder is recreated
            // inside it under its own name; for a file the URI is the target document itself.
            if (isDir) {
                DocumentFile directory = DocumentFile.fromTreeUri(ctx, uri);
                DocumentFile newDir = directory.createDirectory(name);
                downloadSMBDirectory(smb, newDir, path);
            } else {
                smb.downloadSMBToUri(ctx, path, uri);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            notificationHelper.postOrUpdateNotification(dlId, "Download failed!", name + " download failed!", 0, 0, false, android.R.drawable.stat_sys_warning, "#ff0000", null, false);
            return Result.failure();
        }

        // A failure anywhere in the download, a file of a directory included, ends above with the
        // failure notice, so this completion notice means that everything arrived.
        Intent viewDownloadIntent = new Intent();

        viewDownloadIntent.setAction(Intent.ACTION_VIEW);
        viewDownloadIntent.setDataAndType(uri, StreamSource.getMimeType(name));
        PendingIntent pendingIntent =
                PendingIntent.getActivity(ctx, 0, viewDownloadIntent, PendingIntent.FLAG_IMMUTABLE);

        notificationHelper.postOrUpdateNotification(dlId, "Download complete!", name + " download complete!", 0, 0, false, android.R.drawable.stat_sys_download_done, "#3F51B5", pendingIntent, false);

        return Result.success();
    }

    private void downloadSMBDirectory(SmbFunction smb, DocumentFile targetDir, String remotePath) throws Exception {

        // The trailing slash makes remotePath plus each listed name a valid child path.
        if (!remotePath.endsWith("/")) {
            remotePath = remotePath + "/";
        }

        try {
            List<NetworkFile> files = smb.getNetworkFiles(remotePath);

            for (NetworkFile file : files) {

                String filePath = remotePath + file.getFileName();

                // Listed directory names end in "/", so slashes are stripped for the local folder
                // name, while filePath already ends in "/" for the recursive call.
                if (file.getIsDirectory()) {
                    DocumentFile newDir = targetDir.createDirectory(file.getFileName().replaceAll("/", "").trim());
                    downloadSMBDirectory(smb, newDir, filePath);
                } else {
                    // The MIME type comes from the entry's path and the display name from its file
                    // name.
                    DocumentFile newFile = targetDir.createFile(StreamSource.getMime(file.getPath()), file.getFileName());
                    smb.downloadSMBToDocumentFile(ctx, filePath, newFile);
                }
            }
        }
        catch (Exception e) {
            // Rethrowing stops the walk at the first failure, leaving files already copied in
            // place, and lets doWork post the failure notice.
            e.printStackTrace();
            throw e;
        }
    }
}
