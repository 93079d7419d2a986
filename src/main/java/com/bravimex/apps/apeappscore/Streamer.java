/*
 * Serves one SMB file, or the files under one SMB folder, over HTTP on the loopback address so
 * that a local player can read them by URL. setStreamSrc replaces the shared source fields under
 * the instance lock and starts the server on first use. serve then resolves each request path with
 * findSource under the same lock, works out the byte range, positions the StreamSource and hands
 * it to NanoHTTPD wrapped as an InputStream.
 */
package com.bravimex.apps.apeappscore;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fi.iki.elonen.NanoHTTPD;
import jcifs.SmbResource;

/**
 * The HTTP stream on 127.0.0.1:7871 that streamSMBFile hands to the page. A request path is the
 * path part of an SMB URL on the streamed server: the streamed file itself, or, when a folder is
 * streamed, any file under that folder. Byte ranges are answered with 206 so that media can seek.
 */
public class Streamer extends NanoHTTPD {

    public static final int PORT = 7871;
    /**
     * Either group may be empty: "bytes=500-" runs from byte 500 to the end, and "bytes=-500" is
     * the last 500 bytes.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    /**
     * One server per process, so each new stream reuses the running server and its port.
     */
    private static Streamer instance;

    private SmbResource source;
    private StreamSource sourceStream;
    private SmbFunction smbFunction;
    private String sourcePath;

    private Streamer() {
        super("127.0.0.1", PORT);
    }

    public static synchronized Streamer getInstance() {
        if (instance == null) {
            instance = new Streamer();
        }
        return instance;
    }

    /**
     * Streams the SMB resource at path; a given StreamSource is used for it, else one is made.
     */
    public synchronized void setStreamSrc(SmbResource source, StreamSource sourceStream, SmbFunction smbFunction, String path) throws IOException {
        this.source = source;
        this.sourceStream = sourceStream;
        this.smbFunction = smbFunction;
        this.sourcePath = path;
        // Later calls only replace the source, which the running server uses from its next
        // request; false starts the server's threads as non-daemon threads.
        if (!isAlive()) {
            start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        StreamSource stream;
        try {
            stream = findSource(session.getUri());
        } catch (Exception e) {
            Log.d("Streamer", "cannot open " + session.getUri() + ": " + e.getMessage());
            stream = null;
        }
        if (stream == null) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not found");
        }

        // Without a usable Range header the whole length is sent with 200; for a length of 0, end
        // is -1 and the count below becomes 0.
        long length = stream.length();
        long start = 0;
        long end = length - 1;
        Response.Status status = Response.Status.OK;

        String range = session.getHeaders().get("range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        // "bytes=-" matches the pattern but names no bytes, so it is handled as if there were no
        // header.
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) {
                // Suffix form: for a length of 1000 and "bytes=-300", start is 700 and end stays
                // 999; a suffix longer than the file starts at 0.
                start = Math.max(0, length - Long.parseLong(m.group(2)));
            } else {
                start = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) {
                    // An end past the file is cut to the last byte: "bytes=900-5000" on 1000 bytes
                    // becomes 900-999.
                    end = Math.min(end, Long.parseLong(m.group(2)));
                }
            }
            // A start at or past the end, such as "bytes=1000-" on 1000 bytes, gets 416 with the
            // full length in Content-Range.
            if (start > end) {
                Response r = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, NanoHTTPD.MIME_PLAINTEXT, "");
                r.addHeader("Content-Range", "bytes */" + length);
                return r;
            }
            status = Response.Status.PARTIAL_CONTENT;
        }

        try {
            stream.moveTo(start);
            stream.open();
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, e.getMessage());
        }

        // Both ends are inclusive, so 700-999 is 300 bytes, the length NanoHTTPD sends from the
        // SourceInput.
        long count = end - start + 1;
        Response response = newFixedLengthResponse(status, stream.getMimeType(), new SourceInput(stream), count);
        response.addHeader("Accept-Ranges", "bytes");
        if (status == Response.Status.PARTIAL_CONTENT) {
            response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        return response;
    }

    private synchronized StreamSource findSource(String requestPath) throws Exception {
        if (source == null) {
            return null;
        }
        String streamedPath = source.getLocator().getURLPath();
        if (!source.isDirectory()) {
            if (!requestPath.equals(streamedPath)) {
                return null;
            }
            return sourceStream != null ? sourceStream : new StreamSource(source);
        }
        // For a folder, the part of the request after the folder's path is appended to sourcePath.
        // With folder path "/share/media/" and request "/share/media/a/b.mp4", sourcePath +
        // "a/b.mp4" is opened. A request that holds a "/../" segment is refused.
        if (!requestPath.startsWith(streamedPath) || requestPath.contains("/../")) {
            return null;
        }
        SmbResource file = smbFunction.getSecurityContext().get(sourcePath + requestPath.substring(streamedPath.length()));
        // Anything that is not a file gives null and a 404 from serve; an exception thrown during
        // lookup is logged in serve and also gives a 404.
        return file.isFile() ? new StreamSource(file) : null;
    }

    /** Reads a StreamSource from its position, closing it with the response. */
    private static class SourceInput extends InputStream {
        private final StreamSource stream;

        SourceInput(StreamSource stream) {
            this.stream = stream;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            // Masking with 0xff turns the byte -1 (0xFF) into 255, so only the end of the stream
            // returns -1.
            return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return stream.read(b, off, len);
        }

        @Override
        public void close() {
            stream.close();
        }
    }
}
