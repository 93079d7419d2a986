/*
 * Holds one entry of a network listing, as returned by SmbFunction.getNetworkFiles and used by the
 * transfer workers: its name, size, timestamps, path and an SMB type code set by the caller. The
 * directory flag comes only from the name, where a trailing "/" marks a directory. getMeta turns
 * the type code, or the length for plain files, into a short display label.
 */
package com.bravimex.apps.apeappscore;

import jcifs.SmbConstants;

public class NetworkFile {
    private String fileName;
    private boolean isDirectory = false;
    private long lastModified = 0;
    private long length;
    private String path = "";
    public boolean canRead = false;
    public String server = "";
    public String displayName = null;
    private String thumbnailLocation;
    private int fileType;

    /**
     * The filename must be non-empty, since its last character is read; "docs/" gives a directory
     * and "docs" a file.
     */
    public NetworkFile(String filename) {
        this.fileName = filename;
        if (filename.substring(filename.length() - 1).contentEquals("/")) {
            isDirectory = true;
        }
    }

    public void setType(int type) {
        this.fileType = type;
    }

    public int getType() {
        return fileType;
    }

    /**
     * Takes the text after the last dot, lowercased: "Photo.JPG" gives "jpg". A name with no dot
     * gives the whole name, because lastIndexOf returns -1 and the substring then starts at 0.
     */
    public String getFileExtension() {
        return getFileName().substring(getFileName().lastIndexOf(".") + 1).toLowerCase();
    }

    public void setLastModified(long modified) {
        this.lastModified = modified;
    }

    public long getLastModified() {
        return this.lastModified;
    }

    public String getThumbnailLocation() {
        return thumbnailLocation;
    }

    public void setThumbnailLocation(String thumbnailLocation) {
        this.thumbnailLocation = thumbnailLocation;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getLength() {
        return this.length;
    }

    public String getFileName() {
        return this.fileName;
    }

    public Boolean getIsDirectory() {
        return isDirectory;
    }

    public String getMeta() {
        // A file system entry reports "Directory" only when the name also ends in "/". Otherwise it
        // falls through to the size text.
        if (fileType == SmbConstants.TYPE_FILESYSTEM && getIsDirectory()) {
            return "Directory";
        }
        if (fileType == SmbConstants.TYPE_SERVER) {
            // When displayName is set, the label shows fileName in parentheses, not displayName.
            if (displayName == null) {
                return "Server";
            }
            return "Server (" + this.fileName + ")";
        }
        if (fileType == SmbConstants.TYPE_COMM) {
            return "Communications Device";
        }
        if (fileType == SmbConstants.TYPE_NAMED_PIPE) {
            return "Named Pipe";
        }
        if (fileType == SmbConstants.TYPE_PRINTER) {
            return "Printer";
        }
        if (fileType == SmbConstants.TYPE_SHARE) {
            return "Share";
        }
        if (fileType == SmbConstants.TYPE_WORKGROUP) {
            return "Workgroup";
        }
        // The thresholds are strictly greater and the division truncates: 1536 bytes gives "1kb",
        // exactly 1048576 gives "1024kb", and anything under 1024 bytes gives "0kb".
        if (length > 1024 * 1024 * 1024) {
            return "File Size: " + length / (1024 * 1024 * 1024) + "gb";
        }
        if (length > 1024 * 1024) {
            return "File Size: " + length / (1024 * 1024) + "mb";
        }
        return "File Size: " + length / 1024 + "kb";
    }
}
