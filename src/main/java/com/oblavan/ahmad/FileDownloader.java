/*
 * Downloads one URL to one file per intent on an IntentService worker thread. It announces
 * DOWNLOADING, PROGRESS for each chunk, and then DOWNLOADED, CANCELLED or ERROR through local
 * broadcasts whose action ends in the event name. The HTTP status and MIME type are checked before
 * any byte is written, and onDestroy sets the cancelled flag that the copy loop polls.
 */
package com.oblavan.ahmad;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI into TO_PATH on its worker thread, one intent at a time, and reports each step
 * by local broadcast. Every reply carries FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME back; a
 * failed or stopped download leaves no file.
 */
public class FileDownloader extends IntentService {
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        File target = new File(intent.getStringExtra("com.oblavan.ahmad.extra.TO_PATH"));
        // An existing target is kept unless OVERWRITE is set; the request then skips the network
        // and still ends with DOWNLOADED, so an existing file counts as complete.
        if (!target.exists() || intent.getBooleanExtra("com.oblavan.ahmad.extra.OVERWRITE", false)) {
            send(reply(intent, "DOWNLOADING"));
            try {
                if (!fetch(intent, target)) {
                    target.delete();
                    send(reply(intent, "CANCELLED"));
                    return;
                }
            } catch (IOException e) {
                target.delete();
                // String.valueOf turns a null message into the text "null", so ERROR_MESSAGE is
                // always present on this reply.
                send(reply(intent, "ERROR").putExtra("com.oblavan.ahmad.extra.ERROR_MESSAGE", String.valueOf(e.getMessage())));
                return;
            }
        }

        // Reached on success or when the file already existed; AUTOPLAY defaults to false, and
        // AUTOPLAY_INTENT is passed back as given, possibly null.
        Parcelable autoplayIntent = intent.getParcelableExtra("com.oblavan.ahmad.extra.AUTOPLAY_INTENT");
        send(reply(intent, "DOWNLOADED")
                .putExtra("com.oblavan.ahmad.extra.AUTOPLAY", intent.getBooleanExtra("com.oblavan.ahmad.extra.AUTOPLAY", false))
                .putExtra("com.oblavan.ahmad.extra.AUTOPLAY_INTENT", autoplayIntent));
    }

    /**
     * Returns false when the service was stopped before the whole body was written.
     */
    private boolean fetch(Intent intent, File target) throws IOException {
        URLConnection connection = new URL(intent.getStringExtra("com.oblavan.ahmad.extra.FROM_URI")).openConnection();
        String accept = intent.getStringExtra("com.oblavan.ahmad.extra.ACCEPT_HEADER");
        if (accept != null) connection.setRequestProperty("Accept", accept);

        if (connection instanceof HttpURLConnection) {
            // getResponseCode sends the request; any code outside 200 to 299, such as 404 or 500,
            // fails before the target file is opened.
            int code = ((HttpURLConnection) connection).getResponseCode();
            if (code < 200 || code > 299) throw new IOException("HTTP " + code);
        }
        String type = connection.getContentType();
        // Parameters are cut off and case is folded: "Audio/MPEG; charset=x" becomes "audio/mpeg".
        // A missing Content-Type gives "", which matches only if the list holds an empty string.
        String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.oblavan.ahmad.extra.UNACCEPTABLE_MIME_TYPES");
        if (unacceptable != null && unacceptable.contains(mimeType)) {
            throw new IOException("Unacceptable MIME type " + mimeType);
        }

        // An unknown length of -1 becomes 0, so TOTAL_BYTES 0 tells receivers that the size is
        // unknown and no percentage can be derived.
        long total = Math.max(connection.getContentLengthLong(), 0);
        long done = 0;
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
            // read returns -1 at the end of the stream, which ends the loop; with a non-empty
            // buffer it blocks rather than returning 0.
            for (int count; (count = in.read(buffer)) > 0; ) {
                // Checked after each read and before writing, so a cancel drops the chunk just
                // read and takes effect within one 64 KiB chunk.
                if (cancelled) return false;
                out.write(buffer, 0, count);
                done += count;
                // One PROGRESS broadcast per chunk written; done is the running byte count, for
                // example 65536 and then 131072 for full chunks.
                send(reply(intent, "PROGRESS")
                        .putExtra("com.oblavan.ahmad.extra.PROGRESS_BYTES", done)
                        .putExtra("com.oblavan.ahmad.extra.TOTAL_BYTES", total));
            }
        }
        // Also catches a cancel that arrived after the last chunk was written.
        return !cancelled;
    }

    private Intent reply(Intent request, String event) {
        Intent reply = new Intent("com.oblavan.ahmad.FileDownloader.broadcast." + event);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras that are missing come back as null values.
        for (String extra : new String[] {"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
            reply.putExtra("com.oblavan.ahmad.extra." + extra, request.getStringExtra("com.oblavan.ahmad.extra." + extra));
        }
        return reply;
    }

    private void send(Intent reply) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
