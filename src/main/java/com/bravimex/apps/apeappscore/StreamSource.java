/*
 * Presents an SMB file as a readable, repositionable byte source with a size, name and MIME type
 * for streaming. The constructor captures these once, open() creates the input stream skipped
 * ahead to the stored position fp, and read() advances fp. Repositioning only takes effect on the
 * next open(), so callers move, then open, read and close.
 */
package com.bravimex.apps.apeappscore;

import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.io.InputStream;

import jcifs.SmbResource;
import jcifs.smb.SmbException;

public class StreamSource {

    /**
     * Captured at construction; 0 when the SMB length query throws.
     */
    protected long len;
    protected String mime;
    protected String name;
    /**
     * Offset of the next byte to read; moveTo() and reset() set it, read() advances it.
     */
    protected long fp = 0;
    protected int bufferSize;
    protected SmbResource file;
    InputStream input;

    public StreamSource(SmbResource file) throws SmbException {
        try {
            len = file.length();
        } catch (Exception e) {
            len = 0;
        }
        mime = getMime(file.getLocator().getPath());
        name = file.getName();
        this.file = file;
        bufferSize = 65536;
    }

    public void open() throws IOException {
        try {
            input = file.openInputStream();
            // Resumes at the stored position, e.g. after moveTo(1000) the new stream starts 1000
            // bytes in.
            if (this.fp > 0) {
                input.skip(fp);
            }
        } catch (Exception exception) {
            throw new IOException(exception);
        }
    }

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public int read(byte[] buff, int offset, int len) throws IOException {
        int bytesRead = input.read(buff, offset, len);
        // At end of stream read returns -1, which must not be added to fp.
        if (bytesRead > 0) {
            fp += bytesRead;
        }
        return bytesRead;
    }

    /**
     * Only records the position; an already open stream keeps reading from where it was until
     * open() runs again.
     */
    public long moveTo(long pos) throws IOException {
        fp = pos;
        return pos;
    }

    public void close() {
        try {
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getMimeType() {
        return mime;
    }

    public long length() {
        return len;
    }

    public String getName() {
        return name;
    }

    public long available() {
        // Bytes left after the current position, e.g. length 5000 after reading 1200 gives 3800.
        return len - fp;
    }

    public void reset() {
        fp = 0;
    }

    public SmbResource getFile() {
        return file;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public static String getMime(String fname) {
        String mime = "*/*";
        if (fname.toLowerCase().endsWith(".mp4") || fname.toLowerCase().endsWith(".m4v")) {
            mime = "video/mp4";
        } else if (fname.toLowerCase().endsWith(".m4a")) {
            mime = "html5/audio/m4a";
        } else if (fname.toLowerCase().endsWith(".mp3")) {
            mime = "html5/audio/mp3";
        } else if (fname.toLowerCase().endsWith(".mkv")) {
            mime = "video/x-matroska";
        } else if (fname.toLowerCase().endsWith(".flv")) {
            mime = "video/x-flv";
        } else if (fname.toLowerCase().endsWith(".mov")) {
            mime = "video/quicktime";
        } else if (fname.toLowerCase().endsWith(".avi")) {
            mime = "video/avi";
        } else if (fname.toLowerCase().endsWith(".mpg")) {
            mime = "video/mpeg";
        } else if (fname.toLowerCase().endsWith(".ts")) {
            mime = "video/mpeg";
        } else if (fname.toLowerCase().endsWith(".jpg")) {
            mime = "image/jpeg";
        } else if (fname.toLowerCase().endsWith(".html")) {
            mime = "text/html";
        } else if (fname.contains(".")) {
            String[] chunks = fname.split("\\.");
            if (chunks.length > 0) {
                String nmime = getMimeType(chunks[chunks.length - 1]);
                if (nmime != null) {
                    mime = nmime;
                }
            }
        }
        return mime;
    }

    public static final String getMimeType(String extension) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        if (type == null) {
            if (extension.contentEquals("nnp")) {
                type = "application/noteastic-note";
            } else {
                type = "application/*";
            }
        }
        Log.d("Network Browser", "Found type: " + type);
        return type;
    }

}
