/*
 * Runs uploads end to end against the FileServer set up by ServerTestBase. Files reach
 * MainActivity as content URIs, through a chooser result, a direct onActivityResult call or a
 * share intent. Each test then waits until the file appears in served, every Transfer has reached
 * at least STATE_SUCCESS, and the snackbar or the progress page shows the expected text. picked
 * writes a file into the app's cache directory and exposes it through FileProvider under the
 * authority "com.ixrotia". The last tests install their own handler for upload.php to script
 * redirects and errors.
 */
package com.ixrotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.sun.net.httpserver.HttpExchange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import stubs.FileServer;

/** Uploads of picked files and of what other apps share. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest extends ServerTestBase {

    private static Uri picked(String name, String content) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.ixrotia", file);
    }

    private String onServer(String name) throws IOException {
        File file = new File(served, name);
        // The server's file can exist before its write has finished. The second wait, for every
        // Transfer to reach at least STATE_SUCCESS, makes sure the upload has got its answer
        // before the bytes are read.
        waitFor(file::exists);
        waitFor(() -> Transfer.getInstances().stream().allMatch(t -> t.state >= Transfer.STATE_SUCCESS));
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static boolean snackbarShows(Activity activity, String text) {
        // The snackbar is found by scanning every TextView under the window's decor view.
        return texts(activity.getWindow().getDecorView()).contains(text);
    }

    @Test
    public void pickedFilesReachTheServer() throws Exception {
        MainActivity activity = startApp();
        activity.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent result = new Intent();
        ClipData clip = ClipData.newRawUri("files", picked("one.txt", "first"));
        // Two items in the clip stand for a multiple selection. The space in the second name
        // checks that names arrive unchanged, since the server saves the filename exactly as sent.
        clip.addItem(new ClipData.Item(picked("two words.txt", "second")));
        result.setClipData(clip);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, result);
        assertEquals("first", onServer("one.txt"));
        assertEquals("second", onServer("two words.txt"));
        waitFor(() -> snackbarShows(activity, "File two words.txt successful upload"));

        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        // The progress page must list both names and "100 %".
        waitFor(() -> texts(Transfer.fragment_progress).containsAll(Arrays.asList("one.txt", "two words.txt", "100 %")));
    }

    @Test
    public void sharedTextAndStreamsAreUploaded() throws Exception {
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared words")).setup();
        // The name is generated by the app, so the test waits for exactly one file and then reads
        // its name. The regex expects eight digits, an underscore, six digits and ".txt".
        waitFor(() -> served.list().length == 1);
        String name = served.list()[0];
        assertTrue(name, name.matches("\\d{8}_\\d{6}\\.txt"));
        assertEquals("shared words", onServer(name));

        ArrayList<Uri> streams = new ArrayList<>(Arrays.asList(picked("a.txt", "A"), picked("b.txt", "B")));
        // A second activity receives SEND_MULTIPLE, and each stream is saved under its own file
        // name.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType("text/plain").putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams)).setup();
        assertEquals("A", onServer("a.txt"));
        assertEquals("B", onServer("b.txt"));
    }

    /** A provider that gives a file's size but neither its name nor its type. */
    public static class SizeOnlyProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.SIZE});
            cursor.addRow(new Object[]{5});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void streamWithNoNameTypeOrAvailableBytesIsUploaded() throws Exception {
        Robolectric.setupContentProvider(SizeOnlyProvider.class, "sizeonly");
        Uri uri = Uri.parse("content://sizeonly/1");
        // a stream that, like a pipe's, reports no bytes available
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri,
                Channels.newInputStream(Channels.newChannel(new ByteArrayInputStream("piped".getBytes(StandardCharsets.UTF_8)))));
        MainActivity activity = startApp();
        // The result carries a single URI in its data instead of ClipData.
        activity.onActivityResult(MainActivity.REQUEST_UPLOAD, Activity.RESULT_OK, new Intent().setData(uri));
        waitFor(() -> served.list().length == 1);
        String name = served.list()[0];
        // With neither a name nor a type, the upload is named "file_" followed by eight digits, an
        // underscore and six digits, with no extension.
        assertTrue(name, name.matches("file_\\d{8}_\\d{6}"));
        assertEquals("piped", onServer(name));
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        // The size of 5 from the provider's SIZE column is shown as "5 B" on both sides of the
        // slash.
        waitFor(() -> texts(Transfer.fragment_progress).containsAll(Arrays.asList("100 %", "5 B/5 B")));
    }

    private static void answer(HttpExchange exchange, int code, String location) throws IOException {
        if (location != null) exchange.getResponseHeaders().set("Location", location);
        // A length of -1 sends the status with no body. Location is set only when one is given.
        exchange.sendResponseHeaders(code, -1);
        exchange.close();
    }

    private MainActivity upload(String name) throws IOException {
        MainActivity activity = startApp();
        // Each file's content is its own name, so onServer(name) returns name.
        activity.onActivityResult(MainActivity.REQUEST_UPLOAD, Activity.RESULT_OK, new Intent().setData(picked(name, name)));
        return activity;
    }

    @Test
    public void redirectIsFollowedToTheNewLocation() throws Exception {
        // A second server on the same served folder, under "/moved", so a file saved through it
        // lands where onServer looks.
        FileServer moved = new FileServer(served, 0, "/moved");
        try {
            // The JDK server picks the longest matching context, so this path overrides the
            // "/srv/" handler for upload.php only.
            server.server.createContext("/srv/php/upload.php", exchange ->
                    answer(exchange, 302, "http://localhost:" + moved.port() + "/moved/php/upload.php"));
            upload("r.txt");
            assertEquals("r.txt", onServer("r.txt"));
        } finally {
            moved.stop();
        }
    }

    @Test
    public void uploadFailsPastTenRedirectsOrOnAnError() throws Exception {
        // The handler redirects to itself every time. The expected message reports 11, the first
        // count past ten.
        server.server.createContext("/srv/php/upload.php", exchange ->
                answer(exchange, 302, "http://localhost:" + server.port() + "/srv/php/upload.php"));
        MainActivity activity = upload("loop.txt");
        waitFor(() -> snackbarShows(activity, "Too many follow-up requests: 11"));

        // The context is removed first because createContext refuses a path that is already
        // registered.
        server.server.removeContext("/srv/php/upload.php");
        server.server.createContext("/srv/php/upload.php", exchange ->
                answer(exchange, exchange.getRequestMethod().equals("POST") ? 500 : 200, null));
        MainActivity again = upload("refused.txt");
        waitFor(() -> snackbarShows(again, "error code: 500 Internal Server Error"));
        // The last Transfer instance is the refused upload.
        assertEquals(Transfer.STATE_FAILED, Transfer.getInstances().get(Transfer.getInstances().size() - 1).state);
        // Neither upload reached a handler that saves files, so the folder stays empty.
        assertEquals(0, served.list().length);
    }
}
