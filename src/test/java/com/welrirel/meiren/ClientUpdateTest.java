/*
 * Robolectric tests of the update flow. ClientUpdate asks, downloads with a progress dialog, and
 * then opens the installer or an error dialog; the tests also cover the DownloadManager it relies
 * on and ShowBrowser. Each download is served by a local HTTP server with a chosen status and body
 * size, storage space is set per test, and await polls until the background download reaches the
 * checked state.
 */
package com.welrirel.meiren;

import static com.welrirel.meiren.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.garvalix.beautiesbattle.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class ClientUpdateTest {
    /**
     * Only one server runs at a time: openUpdate stops the previous one and tearDown stops the
     * last.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private ClientUpdate openUpdate(int status, int size) throws Exception {
        tearDown();
        server = serve(status, new byte[size]);
        // 5 * 1024 * 1024 bytes appears in the dialog as "5".
        Intent intent = new Intent(app(), ClientUpdate.class).putExtra("updateSize", 5 * 1024 * 1024)
                .putExtra("downloadUrl", url(server, "/sharp.apk"));
        // setup() runs the activity through create, start and resume, so its first dialog is
        // already shown.
        return Robolectric.buildActivity(ClientUpdate.class, intent).setup().get();
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // idle() lets the work the click posted run before the next check.
        idle();
    }

    @Test
    public void updateShowsSizeDownloadsWithProgressAndOpensInstaller() throws Exception {
        storageWithSpace();
        ClientUpdate update = openUpdate(200, 6000);
        assertEquals(update.getString(R.string.update_dialog_msg, "5"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        // The download runs off the main thread, so the test polls until the installer has been
        // started.
        await(() -> shadowOf(update).peekNextStartedActivity() != null);
        Intent install = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(new File(FileUtils.getDownloadUpdatePath()), new File(install.getData().getPath()));
        assertEquals(6000, new File(FileUtils.getDownloadUpdatePath()).length());
        // The progress dialog is left at 100 after a complete download.
        assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
    }

    @Test
    public void downloadErrorsShowTheirDialogAndCancelFinishes() throws Exception {
        storageWithSpace();
        ClientUpdate update = openUpdate(404, 0);
        press(DialogInterface.BUTTON_POSITIVE);
        // Waits until the progress dialog is no longer the latest dialog, that is, until the error
        // dialog has replaced it.
        await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals(update.getString(R.string.download_net_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(update.isFinishing());

        // Registering one-block stats for the storage path leads to the no-space message instead
        // of a download.
        ShadowStatFs.registerStats(FileUtils.getSDPath(), 1, 1, 1);
        ClientUpdate full = openUpdate(200, 6000);
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals(full.getString(R.string.download_no_spaceing),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ClientUpdate cancelled = openUpdate(200, 1);
        // Cancelling the first dialog finishes the activity without a download.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void showBrowserOpensTheUrlAndFinishes() {
        ShowBrowser browser = Robolectric.buildActivity(ShowBrowser.class,
                new Intent(app(), ShowBrowser.class).putExtra("url", "https://127.0.0.1/news")).setup().get();
        // ShowBrowser hands the url to a VIEW intent and finishes itself.
        Intent view = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://127.0.0.1/news", view.getDataString());
        assertTrue(browser.isFinishing());
    }

    /**
     * Collects the progress extra of every broadcast the app sent, in sending order, with 0 where
     * the extra is missing.
     */
    private static List<Integer> progressSent() {
        List<Integer> progress = new ArrayList<Integer>();
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            progress.add(sent.getIntExtra(DownloadManager.PROGRESS_EXTRAS_PROGRESS, 0));
        }
        return progress;
    }

    @Test
    public void downloadManagerReportsProgressErrorsAndSizes() throws Exception {
        storageWithSpace();
        DownloadManager manager = DownloadManager.getInstance(app());
        server = serve(200, new byte[4096]);
        manager.addDownloadTask("a", url(server, "/a"));
        await(() -> manager.getDownloadThreadMapSize() == 0);
        List<Integer> progress = progressSent();
        assertEquals(DownloadManager.DOWNLOAD_PREPARE, (int) progress.get(0));
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // Equality with its own sorted, de-duplicated copy proves the values strictly rise:
        // [DOWNLOAD_PREPARE, 40, 40, 100] would collapse to [DOWNLOAD_PREPARE, 40, 100] and fail.
        assertEquals(new ArrayList<Integer>(new TreeSet<Integer>(progress)), progress);
        // The reported size is the body's 4096 bytes.
        assertEquals(4096, manager.getDownloadFileSize());

        manager.addDownloadTask("b", "http://127.0.0.1:1/b");
        await(() -> manager.getDownloadThreadMapSize() == 0);
        // Port 1 refuses the connection, so task b ends with the connection-error code.
        assertEquals(Integer.valueOf(DownloadManager.CONNECTED_ERROR), manager.getDownloadAppMap().get("b"));
        // cancel on the ended task b returns false.
        assertFalse(manager.cancel("b"));
        manager.removeDownloadTask("a");
        assertTrue(manager.getDownloadAppMap().isEmpty());

        // without a length the end of the body completes it
        HttpServer unsized = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        unsized.createContext("/", exchange -> {
            // A length of 0 makes the server send a chunked body with no Content-Length header.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[3000]);
            exchange.close();
        });
        unsized.start();
        manager.addDownloadTask("c", url(unsized, "/c"));
        await(() -> manager.getDownloadThreadMapSize() == 0);
        unsized.stop(0);
        // The task still ends at DOWNLOAD_SUCCESS once the body closes.
        assertEquals(Integer.valueOf(DownloadManager.DOWNLOAD_SUCCESS), manager.getDownloadAppMap().get("c"));
    }
}
