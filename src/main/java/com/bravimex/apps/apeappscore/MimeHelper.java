/*
 * Maps between file names and MIME type strings. getMime tests the lower-cased name against a
 * fixed list of extensions in order and returns the first match. Failing that, it passes the text
 * after the last period to getMimeType, which asks Android's MimeTypeMap and then applies a few
 * fallbacks. getFilenameFromMime goes the other way, building a name from the current time and an
 * extension chosen by exact type. All methods are static and keep no state.
 */
package com.bravimex.apps.apeappscore;

import android.webkit.MimeTypeMap;

import java.util.Date;

public class MimeHelper
{
    /**
     * filename must not be null. Tests ignore case, so "Photo.PNG" gives image/png, and the first
     * matching test wins.
     */
    public static String getMime(String filename)
    {
        if (filename.toLowerCase().endsWith(".pds"))
        {
            return "application/pdf-document-scanner";
        }
        if (filename.toLowerCase().endsWith(".ezg"))
        {
            return "application/ez-genealogy";
        }
        if (filename.toLowerCase().endsWith(".ged"))
        {
            return "application/octet-stream";
        }
        if (filename.toLowerCase().endsWith(".fpp"))
        {
            return "application/finger-paint";
        }
        if (filename.toLowerCase().endsWith(".ppp"))
        {
            return "application/pixel-paint";
        }
        if (filename.toLowerCase().endsWith(".m2s"))
        {
            return "application/my-business-empire-2-save";
        }
        if (filename.toLowerCase().endsWith(".m2m"))
        {
            return "application/my-business-empire-2-map";
        }
        if (filename.toLowerCase().endsWith(".vpp"))
        {
            return "application/voxel-paint";
        }
        if (filename.toLowerCase().endsWith(".ics"))
        {
            return "text/calendar";
        }
        if (filename.toLowerCase().endsWith(".npp"))
        {
            return "application/noteastic";
        }
        if (filename.toLowerCase().endsWith(".csv"))
        {
            return "text/csv";
        }

        if (filename.toLowerCase().endsWith(".png"))
        {
            return "image/png";
        }
        if (filename.toLowerCase().endsWith(".pdf"))
        {
            return "application/pdf";
        }
        if (filename.toLowerCase().endsWith(".mid"))
        {
            return "html5/audio/midi";
        }
        if (filename.toLowerCase().endsWith(".oga"))
        {
            return "html5/audio/ogg";
        }
        if (filename.toLowerCase().endsWith(".webm"))
        {
            return "html5/audio/webm";
        }
        if (filename.toLowerCase().endsWith(".weba"))
        {
            return "html5/audio/weba";
        }

        if (filename.toLowerCase().endsWith(".htm"))
        {
            return "text/html";
        }
        if (filename.toLowerCase().endsWith(".html"))
        {
            return "text/html";
        }
        if (filename.toLowerCase().endsWith(".txt"))
        {
            return "text/plain";
        }
        if (filename.toLowerCase().endsWith(".js"))
        {
            return "text/javascript";
        }
        if (filename.toLowerCase().endsWith(".css"))
        {
            return "text/css";
        }

        if (filename.toLowerCase().endsWith(".qif"))
        {
            return "application/qif";
        }

        if (filename.toLowerCase().endsWith(".ttf"))
        {
            return "font/ttf";
        }
        if (filename.toLowerCase().endsWith(".otf"))
        {
            return "font/otf";
        }

        // This test uses contains rather than endsWith, so a name such as "clip.mp4.bak" that
        // failed the earlier tests still gives video/mp4.
        if (filename.toLowerCase().contains(".mp4") || filename.toLowerCase().contains(".m4v"))
        {
            return "video/mp4";
        }
        if (filename.toLowerCase().endsWith(".m4a"))
        {
            return "html5/audio/m4a";
        }
        if (filename.toLowerCase().endsWith(".mp3"))
        {
            return "html5/audio/mp3";
        }
        if (filename.toLowerCase().endsWith(".mkv"))
        {
            return "video/x-matroska";
        }
        if (filename.toLowerCase().endsWith(".flv"))
        {
            return "video/x-flv";
        }
        if (filename.toLowerCase().endsWith(".mov"))
        {
            return "video/quicktime";
        }
        if (filename.toLowerCase().endsWith(".avi"))
        {
            return "video/avi";
        }
        if (filename.toLowerCase().endsWith(".mpg"))
        {
            return "video/mpeg";
        }
        if (filename.toLowerCase().endsWith(".ts"))
        {
            return "video/mpeg";
        }
        if (filename.toLowerCase().endsWith(".jpg"))
        {
            return "image/jpeg";
        }
        if (filename.toLowerCase().endsWith(".gif"))
        {
            return "image/gif";
        }
        if (filename.toLowerCase().endsWith(".ico"))
        {
            return "image/x-icon";
        }

        if (filename.contains("."))
        {
            // split drops trailing empty pieces, so "notes." looks up "notes" and a name made only
            // of periods yields an empty array; "archive.tar.gz" looks up "gz".
            String[] theNamePortion = filename.split("\\.");
            if (theNamePortion.length > 0)
            {
                // Fall back to a lookup by the last extension.
                String mime = getMimeType(theNamePortion[theNamePortion.length - 1]);
                if(mime!=null){return mime;}
            }
        }

        return "*/*";
    }

    public static final String getMimeType(String extension)
    {
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        if (mimeType == null)
        {

            if (extension.contentEquals("nnp")) return "application/noteastic-note";

            mimeType = "application/*";
            // getMime settles ".vpp" names earlier, so this branch serves direct callers.
            if (extension.contentEquals("vpp")) mimeType = "application/voxel-paint";
        }
        return mimeType;
    }

    public static String getFilenameFromMime(String mime)
    {
        // Milliseconds since the epoch as text, e.g. 1000 with image/png gives "1000.png"; two
        // calls in the same millisecond that map to one extension return the same name.
        String longTime = Long.toString(
                new Date().getTime()
        );

        // Matches are exact and case-sensitive, so a type with parameters needs its own entry, as
        // the webm codecs variants below have, and any type not listed ends in ".txt".
        if (mime.contentEquals("text/calendar"))
        {
            return longTime + ".ics";
        }
        if (mime.contentEquals("html5/audio/webm"))
        {
            return longTime + ".webm";
        }
        // getMime gives this type for ".oga", but a name built here ends in ".ogg".
        if (mime.contentEquals("html5/audio/ogg"))
        {
            return longTime + ".ogg";
        }
        if (mime.contentEquals("html5/audio/mp3"))
        {
            return longTime + ".mp3";
        }
        if (mime.contentEquals("html5/audio/mp4"))
        {
            return longTime + ".m4a";
        }
        if (mime.contentEquals("html5/audio/webm;codecs=opus"))
        {
            return longTime + ".webm";
        }
        if (mime.contentEquals("html5/audio/webm;codecs=pcm"))
        {
            return longTime + ".webm";
        }
        if (mime.contentEquals("application/pixel-paint"))
        {
            return longTime + ".ppp";
        }
        if (mime.contentEquals("application/ape-city"))
        {
            return longTime + ".act";
        }
        if (mime.contentEquals("image/png"))
        {
            return longTime + ".png";
        }
        if (mime.contentEquals("image/x-icon"))
        {
            return longTime + ".ico";
        }
        if (mime.contentEquals("image/gif"))
        {
            return longTime + ".gif";
        }
        if (mime.contentEquals("application/basic-modeler"))
        {
            return longTime + ".bm";
        }
        if (mime.contentEquals("application/voxel-paint"))
        {
            return longTime + ".vpp";
        }
        return longTime + ".txt";
    }

}
