/*
 * Background service that downloads one URL per intent into a local file. It opens an
 * HttpURLConnection with the optional Accept header, and rejects non-2xx answers and listed MIME
 * types by throwing. It then broadcasts DOWNLOADING and copies the body in 8192-byte chunks until
 * the end or until the service is stopped. Every reply repeats FROM_URI and TO_PATH; DOWNLOADED
 * also carries the request's AUTOPLAY, and ERROR carries the exception message. Intents are
 * handled one at a time on the IntentService worker thread.
 */
package com.renrorel.suaraayamhutanpikatan;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into the file TO_PATH for AudioCacheService and tells it how that goes
 * with DOWNLOADING, then DOWNLOADED, ERROR or CANCELLED broadcasts.
 */
public class FileDownloader extends IntentService {
    public static final String EXTRA_FROM_URI = "com.exampledev.suaraayamhutanpikatan.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.exampledev.suaraayamhutanpikatan.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.exampledev.suaraayamhutanpikatan.extra.ACCEPT_HEADER";
    public static final String EXTRA_AUTOPLAY = "com.exampledev.suaraayamhutanpikatan.extra.AUTOPLAY";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.exampledev.suaraayamhutanpikatan.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_ERROR_MESSAGE = "com.exampledev.suaraayamhutanpikatan.extra.ERROR_MESSAGE";

    public static final String BROADCAST_DOWNLOADING = "com.exampledev.suaraayamhutanpikatan.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.exampledev.suaraayamhutanpikatan.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.exampledev.suaraayamhutanpikatan.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.exampledev.suaraayamhutanpikatan.FileDownloader.broadcast.ERROR";

    /** Set when the service is stopped; a transfer in progress then ends CANCELLED. */
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // One reply is reused: DOWNLOADING is sent as a copy, and the final broadcast sets its
        // action, plus AUTOPLAY when it is DOWNLOADED, on reply itself.
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FROM_URI, fromUri);
        reply.putExtra(EXTRA_TO_PATH, toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // This call sends the request; an unreachable host throws IOException here, which ends
            // in ERROR.
            int code = connection.getResponseCode();
            // The MIME type without parameters such as "; charset=utf-8".
            String contentType = connection.getContentType();
            // For example, "audio/mpeg; charset=utf-8" becomes "audio/mpeg", and a missing header
            // gives "".
            String mimeType = contentType != null ? contentType.split(";")[0].trim() : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Integer division keeps only 200 to 299: 206 / 100 = 2 passes, while 404 / 100 = 4
            // throws.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            // A response without a Content-Type is rejected only when the list contains "".
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable MIME type " + mimeType + " for " + fromUri);
            }
            sendBroadcast(new Intent(reply).setAction(BROADCAST_DOWNLOADING));
            // FileOutputStream replaces any file at toPath; a stop or an error leaves the partly
            // written file there.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toPath)) {
                byte[] buffer = new byte[8192];
                // stopped is checked before each read, so a stop takes effect after the current
                // chunk or the current blocking read.
                for (int n; !stopped && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            if (stopped) {
                sendBroadcast(reply.setAction(BROADCAST_CANCELLED));
            } else {
                reply.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
                sendBroadcast(reply.setAction(BROADCAST_DOWNLOADED));
            }
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null message into the text "null", so the extra is always
            // present.
            reply.putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
            sendBroadcast(reply.setAction(BROADCAST_ERROR));
        } finally {
            if (connection != null) {
                // Runs on every path, including rejected responses.
                connection.disconnect();
            }
        }
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
