/*
 * Runs as a WorkManager job that sends a local file, or the contents of a local folder tree, to an
 * SMB path, with progress, failure and completion notifications. doWork reads the connection, the
 * remote path and the source URI from the input Data and logs in. It then either uploads the
 * single URI or passes the tree URI to uploadSMBDirectory, which creates each remote folder and
 * recurses depth-first.
 */
package com.bravimex.apps.apeappscore;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class SMBUploadWorker extends Worker {
    private final Data inputData;
    private final Context ctx;

    public SMBUploadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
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

        int smbLevel = inputData.getInt("smbLevel", 3);
        int dlId = inputData.getInt("dlId", 101);
        String ip = inputData.getString("ip");
        String username = inputData.getString("username");
        String password = inputData.getString("password");
        String domain = inputData.getString("domain");
        String path = inputData.getString("path");
        String uriStr = inputData.getString("uri");
        boolean isDir = inputData.getBoolean("isDirectory", false);

        // The name is used only in notifications and keeps its leading slash. It is taken before a
        // slash is appended, so "/share/docs" gives "/docs", while a path already ending in "/"
        // gives just "/".
        String name = path.substring(path.lastIndexOf("/"));

        SmbFunction smb = new SmbFunction(smbLevel, ip);

        smb.login(username, password, domain);

        // The remote path is used as a directory, so it is made to end in "/".
        if (!path.endsWith("/")) {
            path = path + "/";
        }

        Uri uri = Uri.parse(uriStr);

        notificationHelper.postOrUpdateNotification(dlId, ctx.getString(R.string.app_name) + " is uploading to the network...", "Uploading " + name, 0, 0, true, android.R.drawable.stat_sys_upload, null, null, false);

        // A file that fails to upload, in a directory too, ends the upload with the failure notice.
        try {
            if(isDir)
            {
                // The picked folder's children go straight into path; the folder itself is not
                // recreated under its own name.
                DocumentFile documentFile = DocumentFile.fromTreeUri(ctx, uri);
                uploadSMBDirectory(smb, documentFile, path);
            }
            else {
                smb.uploadUri(ctx, uri, path);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            notificationHelper.postOrUpdateNotification(dlId, "Upload failed!", name + " upload failed!", 0, 0, false, android.R.drawable.stat_sys_warning, "#ff0000", null, false);
            return Result.failure();
        }


        notificationHelper.postOrUpdateNotification(dlId, "Upload complete!", name + " upload complete!", 0, 0, false, android.R.drawable.stat_sys_upload_done, "#3F51B5", null, false);

        return Result.success();
    }

    private void uploadSMBDirectory(SmbFunction smb, DocumentFile targetDir, String remotePath) throws Exception {
        DocumentFile[] files = targetDir.listFiles();

        // A failed createDir is only logged, so the upload carries on into the folder whether or
        // not creation succeeded.
        try {
            smb.createDir(remotePath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(!remotePath.endsWith("/"))
        {
            remotePath = remotePath + "/";
        }

        for(DocumentFile file : files)
        {
            if(file.isDirectory())
            {
                // The child path is passed without a trailing slash; the recursive call creates
                // the folder first and then appends the slash.
                uploadSMBDirectory(smb, file, remotePath + file.getName());
            }
            else
            {
                try {
                    smb.uploadUri(ctx, file.getUri(), remotePath);
                }
                catch (Exception e)
                {
                    // Rethrowing ends the walk at the first failed file, keeping earlier uploads,
                    // and brings doWork to its failure notice.
                    e.printStackTrace();
                    throw e;
                }
            }
        }
    }
}
