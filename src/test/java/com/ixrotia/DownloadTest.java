package com.ixrotia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import stubs.MediaStoreProvider;

/** Download, open, share, the Progress tab and the notifications. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends ServerTestBase {
    private static final byte[] HELLO = "hello".getBytes(StandardCharsets.UTF_8);

    private static View row(MainActivity activity, String name) {
        LinearLayout list = activity.findViewById(R.id.main_layout);
        waitFor(() -> rowOrNull(list, name) != null);
        return rowOrNull(list, name);
    }

    private static View rowOrNull(LinearLayout list, String name) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(name)) return list.getChildAt(i);
        return null;
    }

    /** The row's button panel; its id is the transfer's. */
    private static View panel(View row) {
        return ((ViewGroup) row).getChildAt(1);
    }

    private static Button button(View row, int id) {
        return row.findViewById(id);
    }

    /** Taps the row's description and then its Download button. */
    private static Transfer download(MainActivity activity, String name) {
        View row = row(activity, name);
        ((ViewGroup) row).getChildAt(0).performClick();
        button(row, R.id.file_download).performClick();
        return Transfer.getFileById((Integer) panel(row).getTag(R.id.ID_DOWNLOAD));
    }

    /** Waits for the transfer thread to end, then runs what it posted one task at a time. */
    private static void finish(Runnable afterEachTask) {
        spinUntil(() -> !Transfer.thread.isAlive());
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!looper.isIdle()) {
            looper.runOneTask();
            afterEachTask.run();
        }
    }

    /** Waits without running the main looper, so that what the transfer posts stays queued. */
    private static void spinUntil(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.yield();
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Test
    public void downloadSavesTheFileAndShowsOpenAndShare() throws Exception {
        serve("my notes.txt", HELLO);
        serve("other.txt", HELLO);
        MainActivity activity = startApp();
        View other = row(activity, "other.txt");
        ((ViewGroup) other).getChildAt(0).performClick();
        assertEquals(View.VISIBLE, panel(other).getVisibility());

        View row = row(activity, "my notes.txt");
        ((ViewGroup) row).getChildAt(0).performClick();
        assertEquals(View.GONE, panel(other).getVisibility());
        assertEquals(View.VISIBLE, panel(row).getVisibility());
        assertEquals(View.GONE, button(row, R.id.file_view).getVisibility());
        Button download = button(row, R.id.file_download);
        download.performClick();
        assertEquals("Download pending", download.getText().toString());
        List<String> shown = new ArrayList<>();
        finish(() -> shown.add(download.getText().toString()));
        assertTrue(shown.contains("Download in progress 100%"));

        assertArrayEquals(HELLO, Files.readAllBytes(new File(activity.getFilesDir(), "my notes.txt").toPath()));
        assertEquals("File my notes.txt successful download", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, download.getVisibility());
        assertEquals(View.VISIBLE, button(row, R.id.file_view).getVisibility());
        assertEquals(View.VISIBLE, button(row, R.id.file_share).getVisibility());
    }

    @Test
    public void sharedStorageDownloadGoesToMediaStore() throws Exception {
        MediaStoreProvider.folder = temp.newFolder("media");
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("use_shared_storage", true).putString("shared_storage", "Download/ixrotia").commit();
        serve("pic.pdf", HELLO);
        MainActivity activity = startApp();
        Transfer transfer = download(activity, "pic.pdf");
        finish(() -> {});
        assertEquals(Transfer.STATE_SUCCESS, transfer.state);
        assertArrayEquals(HELLO, Files.readAllBytes(new File(MediaStoreProvider.folder, "Download/ixrotia/pic.pdf").toPath()));
        // the copy is found again: the panel shows Open and Share
        View row = row(activity, "pic.pdf");
        ((ViewGroup) row).getChildAt(0).performClick();
        ((ViewGroup) row).getChildAt(0).performClick();
        assertEquals(View.VISIBLE, button(row, R.id.file_view).getVisibility());
        assertEquals(View.GONE, button(row, R.id.file_download).getVisibility());
    }

    @Test
    public void openStartsAViewerOfTheSavedCopy() throws Exception {
        serve("a.txt", HELLO);
        MainActivity activity = startApp();
        Files.write(new File(activity.getFilesDir(), "a.txt").toPath(), HELLO);
        View row = row(activity, "a.txt");
        ((ViewGroup) row).getChildAt(0).performClick();
        // a same-size copy is already there
        assertEquals(View.GONE, button(row, R.id.file_download).getVisibility());
        button(row, R.id.file_view).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("content://com.ixrotia/files/a.txt"), view.getData());
        assertEquals("text/plain", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        button(row, R.id.file_view).performClick();
        assertEquals("No text/plain viewer", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTextAsTextAndFilesAsStreams() throws Exception {
        serve("a.txt", HELLO);
        serve("b.pdf", HELLO);
        MainActivity activity = startApp();
        Files.write(new File(activity.getFilesDir(), "a.txt").toPath(), HELLO);
        Files.write(new File(activity.getFilesDir(), "b.pdf").toPath(), HELLO);
        View text = row(activity, "a.txt");
        ((ViewGroup) text).getChildAt(0).performClick();
        button(text, R.id.file_share).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("hello\n", send.getStringExtra(Intent.EXTRA_TEXT));

        View image = row(activity, "b.pdf");
        ((ViewGroup) image).getChildAt(0).performClick();
        button(image, R.id.file_share).performClick();
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://com.ixrotia/files/b.pdf"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("application/pdf", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        button(text, R.id.file_share).performClick();
        assertEquals("Can't share text/plain", ShadowToast.getTextOfLatestToast());
    }

    private static View progressRow(MainActivity activity, Transfer transfer) {
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        return Transfer.fragment_progress.findViewById(R.id.groot).findViewById(transfer.getId());
    }

    @Test
    public void progressTabShowsEachTransfer() throws Exception {
        serve("a.txt", HELLO);
        MainActivity activity = startApp();
        Transfer transfer = download(activity, "a.txt");
        finish(() -> {});
        View row = progressRow(activity, transfer);
        assertEquals(java.util.Arrays.asList("a.txt", "100 %", "5 B/5 B"), texts(row));
        assertEquals(Color.GREEN, ((TextView) row.findViewById(R.id.fileName)).getCurrentTextColor());
        assertNotNull(((android.widget.ImageView) row.findViewById(R.id.transferType)).getDrawable());
    }

    @Test
    public void failedDownloadIsMarkedAndReported() throws Exception {
        File file = serve("gone.txt", HELLO);
        MainActivity activity = startApp();
        row(activity, "gone.txt");
        assertTrue(file.delete());
        Transfer transfer = download(activity, "gone.txt");
        finish(() -> {});
        assertEquals(Transfer.STATE_FAILED, transfer.state);
        // nothing was saved: the panel still offers Download, not Open and Share
        View panelRow = row(activity, "gone.txt");
        assertEquals(View.VISIBLE, button(panelRow, R.id.file_download).getVisibility());
        assertEquals(View.GONE, button(panelRow, R.id.file_view).getVisibility());
        waitFor(() -> texts(activity.getWindow().getDecorView()).contains("HttpErrorException: error code: 404 Not Found"));
        View row = progressRow(activity, transfer);
        assertEquals(Color.RED, ((TextView) row.findViewById(R.id.fileName)).getCurrentTextColor());
    }

    @Test
    public void notificationsShowProgressThenCompletionInTheBackground() throws Exception {
        serve("a.txt", HELLO);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        View row = row(app.get(), "a.txt");
        app.pause();
        NotificationManager manager = app.get().getSystemService(NotificationManager.class);
        List<String> progress = new ArrayList<>();
        Transfer transfer = download(app.get(), "a.txt");
        finish(() -> {
            Notification running = shadowOf(manager).getNotification(Transfer.NOTIF_SERVICE);
            if (running != null) progress.add(shadowOf(running).getContentText().toString());
        });
        assertTrue(progress.contains("100% 5 B/5 B"));
        assertNull(shadowOf(manager).getNotification(Transfer.NOTIF_SERVICE));
        Notification done = shadowOf(manager).getNotification(transfer.getId());
        assertEquals("a.txt", shadowOf(done).getContentTitle().toString());
        assertEquals("Download complete", shadowOf(done).getContentText().toString());

        // a failure tells its error, not the completion text
        assertTrue(new File(served, "a.txt").delete());
        transfer = download(app.get(), "a.txt");
        finish(() -> {});
        Notification failed = shadowOf(manager).getNotification(transfer.getId());
        assertEquals("HttpErrorException: error code: 404 Not Found", shadowOf(failed).getContentText().toString());
    }

    @Test
    public void secondDownloadWaitsForTheFirst() throws Exception {
        serve("a.txt", HELLO);
        serve("b.txt", HELLO);
        MainActivity activity = startApp();
        row(activity, "b.txt");
        // a held request holds the transfers behind it
        CountDownLatch release = holdServer();
        Transfer first = download(activity, "a.txt");
        Transfer second = download(activity, "b.txt");
        spinUntil(() -> first.state == Transfer.STATE_RUNNING);
        Thread.sleep(300);
        assertEquals(Transfer.STATE_RUNNING, first.state);
        assertEquals(Transfer.STATE_STANDBY, second.state);
        release.countDown();
        finish(() -> {});
        assertEquals(Transfer.STATE_SUCCESS, first.state);
        assertEquals(Transfer.STATE_SUCCESS, second.state);
    }

    @Test
    public void panelsAreFoundOnceEachWhenClosingOthers() {
        LinearLayout list = new LinearLayout(RuntimeEnvironment.getApplication());
        LinearLayout panel = new LinearLayout(RuntimeEnvironment.getApplication());
        panel.addView(new Button(RuntimeEnvironment.getApplication()));
        list.addView(panel);
        assertEquals(2, app.list.TransferListFragment.flattenViews(list).size());
    }

    @Test
    public void nameOutsideTheFilesFolderIsRefused() throws Exception {
        server.server.createContext("/srv/php/list.php", exchange -> {
            byte[] list = "[{\"name\":\"../evil.txt\",\"size\":5,\"href\":\"/srv/share/evil.txt\",\"mime\":\"text/plain\",\"type\":\"file\"}]"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, list.length);
            exchange.getResponseBody().write(list);
            exchange.close();
        });
        MainActivity activity = startApp();
        File outside = new File(activity.getFilesDir().getParentFile(), "evil.txt");
        Files.write(outside.toPath(), HELLO);
        View row = row(activity, "../evil.txt");
        ((ViewGroup) row).getChildAt(0).performClick();
        // the same-size file outside is not taken for a copy
        assertEquals(View.VISIBLE, button(row, R.id.file_download).getVisibility());
        assertEquals(View.GONE, button(row, R.id.file_view).getVisibility());
    }
}
