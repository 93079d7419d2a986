/*
 * Runs a small HTTP server on NanoHTTPD that serves files from a cache directory by GET and stores
 * uploaded files into it by POST to /upload. serve checks the Origin header first, then dispatches
 * on method and path, building exactly one Response. That Response gets CORS headers naming
 * pageOrigin before it is returned. The only state is the directory and origin fixed at
 * construction.
 */
package com.bravimex.apps.apeappscore;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class LocalFileServer extends NanoHTTPD
{
    private File cacheDirectory;
    private String pageOrigin;

    /** pageOrigin: the origin of the app's own page, the only one that may use the server from a page */
    public LocalFileServer(int port, File cacheDirectory, String pageOrigin) {
        super(port);
        this.cacheDirectory = cacheDirectory;
        this.pageOrigin = pageOrigin;
    }

    @Override
    public Response serve(IHTTPSession session) {
        Response response;
        Map<String, String> params = session.getParms();
        String origin = session.getHeaders().get("origin");
        // A request with no Origin header passes this check, so only requests naming a different
        // origin are refused here.
        if (origin != null && !origin.equals(pageOrigin))
        {
            // another page, e.g. one open in a browser on the device
            response = newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "Origin not allowed.");
        }
        else if (Method.OPTIONS.equals(session.getMethod()))
        {
            // CORS preflight request
            response = newFixedLengthResponse(Response.Status.OK, "text/plain", null, 0);
        }
        else if (Method.GET.equals(session.getMethod()) && params.containsKey("fileId"))
        {
            // Handle GET request for file retrieval
            String fileId = params.get("fileId");
            // A fileId containing ".." gets 400; other values, slashes included, are resolved
            // under cacheDirectory, e.g. fileId=a/b.png reads cacheDirectory/a/b.png.
            if (fileId != null && !fileId.contains(".."))
            {
                String filePath = new File(cacheDirectory, fileId).getAbsolutePath();
                File file = new File(filePath);
                if (file.exists() && file.isFile())
                {
                    try
                    {
                        // Stream the file content
                        FileInputStream fis;

                        fis = new FileInputStream(file);
                        // NanoHTTPD's getMimeTypeForFile picks the content type from the name's
                        // extension, and the open stream becomes the body of the chunked response.
                        String mimeType = getMimeTypeForFile(file.getName());
                        response = newChunkedResponse(Response.Status.OK, mimeType, fis);
                    } catch (IOException e)
                    {
                        response = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "SERVER INTERNAL ERROR: " + e.getMessage());
                    }
                } else
                {
                    response = newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Error 404, file not found.");
                }
            } else
            {
                response = newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Invalid fileId.");
            }
        }
        else if (Method.POST.equals(session.getMethod()) && session.getUri().equalsIgnoreCase("/upload"))
        {
            // Handle POST request for file upload
            Map<String, String> files = new HashMap<>();
            try
            {
                // parseBody writes the uploaded part to a temporary file and stores its path in
                // files under the form field name, while the parameters get the client's file name
                // under the same name, hence both lookups use "uploadedFile".
                session.parseBody(files);
                String tempFilePath = files.get("uploadedFile"); // Get the temporary file path
                String uploadedFileName = session.getParms().get("uploadedFile"); // Get the original filename

                // A name with ".." is refused before any file is moved; a missing temp path or
                // name falls to the 400 below.
                if (uploadedFileName != null && uploadedFileName.contains(".."))
                {
                    response = newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Invalid file name.");
                }
                else if (tempFilePath != null && uploadedFileName != null)
                {
                    File tempFile = new File(tempFilePath);
                    File destinationFile = new File(cacheDirectory, uploadedFileName);

                    // If renameTo fails, for instance across filesystems, the fallback copies in
                    // 1024-byte blocks, truncating any existing file of that name.
                    if (tempFile.renameTo(destinationFile))
                    {
                        response = newFixedLengthResponse(Response.Status.OK, "text/plain", "File uploaded successfully: " + uploadedFileName);
                    } else
                    {
                        // If renaming fails, try copying the file
                        try (FileInputStream fis = new FileInputStream(tempFile);
                             FileOutputStream fos = new FileOutputStream(destinationFile))
                        {
                            byte[] buffer = new byte[1024];
                            int length;
                            while ((length = fis.read(buffer)) > 0)
                            {
                                fos.write(buffer, 0, length);
                            }
                            response = newFixedLengthResponse(Response.Status.OK, "text/plain", "File uploaded successfully (copied): " + uploadedFileName);
                        } catch (IOException e)
                        {
                            response = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Error saving uploaded file after copy attempt.");
                        } finally
                        {
                            // Runs whether the copy worked or not; after a successful rename no
                            // temp file is left to delete.
                            tempFile.delete(); // Clean up the temporary file
                        }
                    }
                } else
                {
                    response = newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "No file or filename received in upload.");
                }
            } catch (IOException | ResponseException e)
            {
                // Parse failures, including NanoHTTPD's ResponseException, give 500 with the
                // exception message.
                response = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Error processing upload: " + e.getMessage());
            }
        } else {
            response = newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Unsupported request.");
        }

        // CORS headers let the app's own page, and no other, read the answers
        response.addHeader("Access-Control-Allow-Origin", pageOrigin);
        // Every response gets these headers, the 403 and error answers too; the methods listed are
        // the three handled above.
        response.addHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
        response.addHeader("Access-Control-Allow-Headers", "X-Requested-With, Content-Type, Accept, Origin, Authorization");
        return response;
    }
}
