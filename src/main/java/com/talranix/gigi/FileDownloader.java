/*
 * Each start request becomes a task on one single-thread executor, so downloads and cancels are
 * handled strictly in arrival order and only one download runs at a time. The main thread and the
 * worker share a concurrent set of cancelled source URIs. Each task calls stopSelf with its own
 * startId, so the service ends after its latest request is done.
 */
package com.talranix.gigi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one request after the other on a worker thread, and reports
 * through FileDownloader broadcasts that carry the request's extras: DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED, CANCELLED and ERROR (ERROR_MESSAGE). The action
 * CANCEL stops the request of its FROM_URI, running or waiting; a stopped or failed download
 * leaves no file.
 */
public class FileDownloader extends Service {

  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Written on the main thread and read on the worker. A URI stays in it until its download
   * finishes or a new request for it arrives.
   */
  private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(final Intent intent, int flags, final int startId) {
    final String fromURI = intent.getStringExtra("com.talranix.gigi.extra.FROM_URI");
    if ("com.talranix.gigi.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      cancelled.add(fromURI);
      // stopSelf(startId) stops the service only if no later start request came in, so queued
      // downloads keep it alive.
      executor.execute(new Runnable() {
        @Override
        public void run() {
          stopSelf(startId);
        }
      });
    } else {
      // A new request clears an older cancel of the same URI, so the new download is not stopped
      // before it starts.
      cancelled.remove(fromURI);
      executor.execute(new Runnable() {
        @Override
        public void run() {
          download(intent, fromURI);
          stopSelf(startId);
        }
      });
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    executor.shutdown();
    super.onDestroy();
  }

  private void download(Intent request, String fromURI) {
    File target = new File(request.getStringExtra("com.talranix.gigi.extra.TO_PATH"));
    // The reply copies every extra of the request, so each broadcast can be matched to its
    // request.
    Intent reply = new Intent().putExtras(request);
    String result = "DOWNLOADED";
    HttpURLConnection connection = null;
    try {
      // If the URI was cancelled while still queued, the network is skipped and the check after
      // the loop reports CANCELLED.
      if (!cancelled.contains(fromURI)) {
        send(reply, "DOWNLOADING");
        connection = (HttpURLConnection) new URL(fromURI).openConnection();
        connection.setRequestProperty("Accept", request.getStringExtra("com.talranix.gigi.extra.ACCEPT_HEADER"));
        // Integer division accepts only 200 to 299; for example 304 / 100 is 3, which throws.
        if (connection.getResponseCode() / 100 != 2) {
          throw new IOException(fromURI + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
        }
        String type = connection.getContentType();
        ArrayList<String> unacceptable = request.getStringArrayListExtra("com.talranix.gigi.extra.UNACCEPTABLE_MIME_TYPES");
        // The check is a prefix match: "text/" rejects "text/html; charset=utf-8". It is skipped
        // when the type or the list is null.
        for (int i = 0; type != null && unacceptable != null && i < unacceptable.size(); i++) {
          if (type.startsWith(unacceptable.get(i))) {
            throw new IOException(fromURI + ": " + type);
          }
        }
        // This is -1 when the server sends no length, so TOTAL_BYTES can be -1.
        long total = connection.getContentLength();
        long done = 0;
        long lastReport = 0;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
          byte[] buffer = new byte[8192];
          // Cancellation is checked before each read, so a cancel takes effect within one
          // 8192-byte buffer.
          for (int count; !cancelled.contains(fromURI) && (count = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, count);
            done += count;
            // at most four progress reports a second
            if (System.currentTimeMillis() - lastReport >= 250) {
              // lastReport starts at 0, so the first chunk is always reported.
              lastReport = System.currentTimeMillis();
              // The extras go onto reply itself, so the final broadcast also carries the last
              // reported counts.
              send(reply.putExtra("com.talranix.gigi.extra.PROGRESS_BYTES", done)
                  .putExtra("com.talranix.gigi.extra.TOTAL_BYTES", total), "PROGRESS");
            }
          }
        }
      }
      // Removing the URI both tests for a cancel and clears it. A cancel that arrives after the
      // last read still turns a finished download into CANCELLED.
      if (cancelled.remove(fromURI)) {
        result = "CANCELLED";
      }
    } catch (IOException e) {
      result = "ERROR";
      reply.putExtra("com.talranix.gigi.extra.ERROR_MESSAGE", e.getMessage());
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
    if (!result.equals("DOWNLOADED")) {
      // The final event is sent only after the partial file has been removed.
      target.delete();
    }
    send(reply, result);
  }

  private void send(Intent reply, String event) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(
        new Intent(reply).setAction("com.talranix.gigi.FileDownloader.broadcast." + event));
  }
}
