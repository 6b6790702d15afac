package com.fenretro.sholawatupinipinoffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a url into a file over HTTP. The data goes first into a partial file beside the
 * target ("name.part"), which is renamed to the target when complete; a partial file left by an
 * earlier, interrupted download is resumed with a Range request.
 */
public class ResumableDownloader
{
    private static final int BUFFER_SIZE = 8192;

    public interface DownloadListener
    {
        /** Bytes to download between two onProgress calls. */
        int getChunkSize();

        /**
         * @param bytes the bytes of the file downloaded so far
         * @return true to stop the download (cancelled)
         */
        boolean onProgress(long bytes);

        void setTotalBytes(long totalBytes);
    }

    /**
     * @param acceptHeader the Accept header of the request, or null
     * @param unacceptableMimeTypes content types that are not taken as the file (for example an
     *                              html error page), or null
     */
    public static void download(String url, File file, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException
    {
        File partFile = new File(file.getPath() + ".part");
        // 0 when there is no partial file yet, and then no Range header is sent.
        long bytes = partFile.length();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try
        {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            if (bytes > 0)
                connection.setRequestProperty("Range", "bytes=" + bytes + "-");
            int responseCode = connection.getResponseCode();
            if (responseCode == 416)
            {
                // range not satisfiable: nothing is left after the partial file, so it is the whole
                // file (a download stopped after its last chunk)
                if (!partFile.renameTo(file))
                    throw new IOException("Unable to rename " + partFile);
                return;
            }
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL)
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + url);
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null)
            {
                for (String mimeType : unacceptableMimeTypes)
                {
                    // Prefix match, so "text/html" also refuses "text/html; charset=utf-8".
                    if (contentType.startsWith(mimeType))
                        throw new IOException("Unacceptable content type " + contentType + ": " + url);
                }
            }
            // a server that ignores the range sends the whole file again
            boolean resumed = responseCode == HttpURLConnection.HTTP_PARTIAL;
            // A 200 answer restarts at 0 and the partial file is overwritten, not appended to.
            if (!resumed)
                bytes = 0;
            int length = connection.getContentLength();
            // The content length is only what is left: 1000 bytes kept plus 4000 sent gives a
            // total of 4000 + 1000 = 5000. It is -1 when the server does not give it, and then no
            // total is reported.
            if (length >= 0)
                listener.setTotalBytes(bytes + length);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile, resumed);
            try
            {
                byte[] buffer = new byte[BUFFER_SIZE];
                // Reports come after at least one chunk more than the last report, not at fixed
                // multiples of the chunk size.
                long nextProgress = bytes + listener.getChunkSize();
                int read;
                while ((read = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, read);
                    bytes += read;
                    if (bytes >= nextProgress)
                    {
                        if (listener.onProgress(bytes))
                            return;
                        nextProgress = bytes + listener.getChunkSize();
                    }
                }
            }
            finally
            {
                out.close();
                in.close();
            }
            // The target only appears once the whole body is read and the streams are closed.
            if (!partFile.renameTo(file))
                throw new IOException("Unable to rename " + partFile);
        }
        finally
        {
            connection.disconnect();
        }
    }
}
