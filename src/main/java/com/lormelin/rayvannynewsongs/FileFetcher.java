/*
 * Streams an HTTP response body into a file. The listener chooses the buffer size, hears the
 * expected length and each step of progress, and can stop the transfer midway. The connection is
 * disconnected in every case, whether the fetch ends normally, fails or is stopped.
 */
package com.lormelin.rayvannynewsongs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file with an HTTP GET.
 */
public class FileFetcher {

    /** Hears how far a fetch got, and can stop it. */
    public interface ProgressListener {
        int getBufferSize();

        void setTotalBytes(long total);

        /** Called after each block read with the bytes so far; returning true stops the fetch. */
        boolean onProgress(long progress);
    }

    /**
     * Writes the body of the URL's answer to the file. A status other than 2xx or a MIME type the
     * caller refuses is an IOException. When the listener stops it, the partial file is deleted.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Integer division tests the status class: 206 / 100 is 2 and passes, while 304 / 100
            // is 3 and throws.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            // Parameters are dropped and the type lowercased, so "Audio/MPEG; charset=x" becomes
            // "audio/mpeg"; the refused set must hold lowercase bare types, and a missing header
            // gives "".
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }
            // getContentLengthLong gives -1 when the server sends no length, and the listener
            // receives that value unchanged.
            listener.setTotalBytes(connection.getContentLengthLong());
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[listener.getBufferSize()];
                long progress = 0;
                // stopped is checked before each read, so once the listener returns true no
                // further block is read; the block just read has already been written.
                for (int n; !stopped && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    progress += n;
                    stopped = listener.onProgress(progress);
                }
            }
            // The delete runs after the try has closed both streams.
            if (stopped) {
                toFile.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
