package com.tordator.djfeelinggood.viraltiktok;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads one URL per request (an intent with no action) into a file, one request at a time on
 * the worker thread. The data goes to TO_PATH + ".tmp" first and is renamed to TO_PATH when
 * complete, so no partial file is left at TO_PATH; the temp file is deleted on error or cancel.
 *
 * CANCEL for a FROM_URI acts in onStartCommand: it stops that URI's running download, or marks a
 * queued request of it to end as CANCELLED without running.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.tordator.djfeelinggood.viraltiktok.FileDownloader.action.CANCEL";

    private static final String BROADCAST_PREFIX = "com.tordator.djfeelinggood.viraltiktok.FileDownloader.broadcast.";
    static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    static final String BROADCAST_PROGRESS = BROADCAST_PREFIX + "PROGRESS";
    static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.tordator.djfeelinggood.viraltiktok.extra.";
    static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
    static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";

    /**
     * PROGRESS is sent for the first buffer read, then at most once per this interval of
     * SystemClock.elapsedRealtime().
     */
    static final long PROGRESS_INTERVAL_MILLIS = 500;

    private static final int BUFFER_SIZE = 8192;

    // runningUri and cancelledUris are shared by onStartCommand (main thread) and the worker
    private final Object cancelLock = new Object();
    private String runningUri;
    private final Set<String> cancelledUris = new HashSet<>();
    // checked by the read loop; set only while runningUri is the cancelled URI
    private volatile boolean cancelRequested;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Handled here on the main thread; queued for onHandleIntent it would wait until the
            // running download finished.
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                synchronized (cancelLock) {
                    if (fromUri.equals(runningUri)) {
                        cancelRequested = true;
                    } else {
                        cancelledUris.add(fromUri);
                    }
                }
            }
        }

        // The CANCEL intent still goes to the superclass, so it is queued and later reaches
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every request queued before this cancel has come up by now, so a mark none of them
            // used is dropped: it must not cancel a later request of the same URI.
            synchronized (cancelLock) {
                cancelledUris.remove(fromUri);
            }
            return;
        }

        if (intent.getAction() != null) {
            return;
        }

        final boolean cancelled;
        synchronized (cancelLock) {
            cancelled = cancelledUris.remove(fromUri);
            if (!cancelled) {
                runningUri = fromUri;
                cancelRequested = false;
            }
        }

        if (cancelled) {
            send(createBroadcast(BROADCAST_CANCELLED, intent));
            return;
        }

        try {
            download(intent, fromUri);
        } finally {
            synchronized (cancelLock) {
                runningUri = null;
            }
        }
    }

    private void download(Intent request, String fromUri) {
        final String toPath = request.getStringExtra(EXTRA_TO_PATH);
        final File tempFile = new File(toPath + ".tmp");

        send(createBroadcast(BROADCAST_DOWNLOADING, request));

        String result = BROADCAST_ERROR;
        String errorMessage = null;
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            final String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            final int code = connection.getResponseCode();
            final String contentType = connection.getContentType();
            if (code >= 400) {
                errorMessage = "HTTP " + code + " " + connection.getResponseMessage();
            } else if (isUnacceptable(contentType, request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES))) {
                errorMessage = "Unacceptable content type " + contentType;
            } else {
                final long totalBytes = connection.getContentLength();
                in = connection.getInputStream();
                out = new FileOutputStream(tempFile);

                final byte[] buffer = new byte[BUFFER_SIZE];
                long progressBytes = 0;
                long lastProgressTime = 0;
                boolean first = true;
                int count;
                while (!cancelRequested && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;

                    final long now = SystemClock.elapsedRealtime();
                    if (first || now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        first = false;
                        lastProgressTime = now;
                        sendProgress(request, progressBytes, totalBytes);
                    }
                }
                out.close();
                out = null;

                if (cancelRequested) {
                    result = BROADCAST_CANCELLED;
                } else if (tempFile.renameTo(new File(toPath))) {
                    result = BROADCAST_DOWNLOADED;
                } else {
                    errorMessage = "Unable to rename " + tempFile.getPath();
                }
            }
        } catch (IOException e) {
            errorMessage = e.getMessage();
        } finally {
            closeQuietly(out);
            closeQuietly(in);
            if (connection != null) {
                connection.disconnect();
            }
        }

        if (!BROADCAST_DOWNLOADED.equals(result)) {
            tempFile.delete();
        }

        final Intent broadcast = createBroadcast(result, request);
        if (BROADCAST_DOWNLOADED.equals(result)) {
            // every request extra, AUTOPLAY and AUTOPLAY_INTENT among them
            broadcast.putExtras(request);
        } else if (BROADCAST_ERROR.equals(result)) {
            broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        }
        send(broadcast);
    }

    /**
     * @return true when the MIME type of contentType, without parameters such as "; charset", is
     * in the list
     */
    private static boolean isUnacceptable(String contentType, List<String> unacceptableMimeTypes) {
        if (contentType == null || unacceptableMimeTypes == null) {
            return false;
        }
        final int i = contentType.indexOf(';');
        final String mimeType = (i >= 0 ? contentType.substring(0, i) : contentType).trim().toLowerCase(Locale.US);
        return unacceptableMimeTypes.contains(mimeType);
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing left to do with it
            }
        }
    }

    private void sendProgress(Intent request, long progressBytes, long totalBytes) {
        final Intent broadcast = createBroadcast(BROADCAST_PROGRESS, request);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        send(broadcast);
    }

    private static Intent createBroadcast(String action, Intent request) {
        final Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        broadcast.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        broadcast.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return broadcast;
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
