/*
 * Runs FileDownloader against a small HTTP server on a loopback socket and checks that a response
 * cut short leaves no file, so a second request downloads it in full. The server thread answers
 * two connections, each with a Content-Length of 10000 but only 100 body bytes the first time. The
 * test records the last segment of each DOWNLOADED or ERROR broadcast. onHandleIntent is called
 * directly on the test thread, and the main looper is idled after each call so any broadcasts
 * posted to it are delivered before the asserts.
 */
package com.mivorio.dev5592.app255971;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The downloader, given intents as AudioCacheService sends them (OVERWRITE false, so a file
 * already at the target counts as downloaded).
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private static final String X = "com.mivorio.dev5592.app255971.";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void aCutOffAnswerLeavesNoFileSoTheNextTryDownloadsAgain() throws Exception {
        final byte[] episode = new byte[10000];
        // A nonzero last byte means a file of the right length but filled with zeros would not
        // compare equal.
        episode[9999] = 1;
        final AtomicInteger requests = new AtomicInteger();
        final ServerSocket server = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
        Thread serving = new Thread(() -> {
            // Exactly two connections are served; an IOException ends the thread early.
            for (int i = 0; i < 2; i++) {
                try (Socket socket = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
                    // Reads request lines up to the empty line that ends the headers.
                    while (!request.readLine().isEmpty()) {
                        // The request's headers are not needed.
                    }
                    OutputStream out = socket.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: " + episode.length
                            + "\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
                    // The first answer breaks off after 100 bytes.
                    out.write(episode, 0, requests.incrementAndGet() == 1 ? 100 : episode.length);
                    out.flush();
                } catch (IOException e) {
                    return;
                }
            }
        });
        serving.start();
        final List<String> heard = new ArrayList<>();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot, so the action ending in broadcast.ERROR
                // is recorded as "ERROR".
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        };
        IntentFilter filter = new IntentFilter(X + "FileDownloader.broadcast.DOWNLOADED");
        filter.addAction(X + "FileDownloader.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(recorder, filter);
        try {
            File target = new File(temp.getRoot(), "episode.mp3");
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
            intent.putExtra(X + "extra.FROM_URI", "http://localhost:" + server.getLocalPort() + "/episode.mp3");
            intent.putExtra(X + "extra.TO_PATH", target.getPath());
            intent.putExtra(X + "extra.ACCEPT_HEADER", "audio/*");
            // With OVERWRITE false a file already at the target counts as downloaded, so the retry
            // only reaches the server if the failed try left nothing behind.
            intent.putExtra(X + "extra.OVERWRITE", false);
            // The server answers audio/mpeg, so this text/html entry does not reject either
            // response.
            intent.putStringArrayListExtra(X + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html")));

            // A fresh service is built and created for each attempt.
            Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Collections.singletonList("ERROR"), heard);
            assertFalse(target.exists());

            Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("DOWNLOADED", heard.get(1));
            // Two requests shows the second attempt went to the server rather than treating the
            // target as done.
            assertEquals(2, requests.get());
            assertArrayEquals(episode, Files.readAllBytes(target.toPath()));
        } finally {
            broadcasts.unregisterReceiver(recorder);
            // Closing the server socket makes a pending accept throw, which ends the serving
            // thread if it is still waiting.
            server.close();
        }
    }
}
