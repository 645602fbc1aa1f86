package com.ixrotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.jcodec.api.awt.AWTSequenceEncoder;

/** The file list, thumbnails and delete, against the file server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ListTest extends ServerTestBase {

    private static LinearLayout list(MainActivity activity) {
        return activity.findViewById(R.id.main_layout);
    }

    @Test
    public void listsEveryServerFile() throws Exception {
        serve("notes.txt", "hello".getBytes(StandardCharsets.UTF_8));
        serve("song.mp3", new byte[3000]);
        MainActivity activity = startApp();
        waitFor(() -> texts(list(activity)).contains("song.mp3"));
        assertEquals(Arrays.asList("notes.txt", "text/plain", "5 B", "Download", "Open", "Share",
                "song.mp3", "audio/mpeg", "2.9 KiB", "Download", "Open", "Share"), texts(list(activity)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageAndVideoRowsShowTheServersThumbnails() throws Exception {
        BufferedImage image = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        serve("photo.png", png.toByteArray());
        // a clip whose frames are red on the left and blue on the right
        BufferedImage frame = new BufferedImage(256, 192, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = frame.createGraphics();
        g.setColor(java.awt.Color.RED);
        g.fillRect(0, 0, 128, 192);
        g.setColor(java.awt.Color.BLUE);
        g.fillRect(128, 0, 128, 192);
        AWTSequenceEncoder encoder = AWTSequenceEncoder.createSequenceEncoder(new File(served, "clip.mp4"), 5);
        for (int i = 0; i < 3; i++) encoder.encodeImage(frame);
        encoder.finish();
        MainActivity activity = startApp();
        waitFor(() -> list(activity).getChildCount() == 3);
        assertEquals("video/mp4", texts(list(activity).getChildAt(1)).get(1));
        ImageView video = list(activity).getChildAt(1).findViewById(R.id.file_image);
        ImageView photo = list(activity).getChildAt(2).findViewById(R.id.file_image);
        // the placeholder icon is 48 px wide, the server's thumbnails 128
        waitFor(() -> ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 128
                && ((BitmapDrawable) video.getDrawable()).getBitmap().getWidth() == 128);
        assertEquals(64, ((BitmapDrawable) photo.getDrawable()).getBitmap().getHeight());
        Bitmap thumbnail = ((BitmapDrawable) video.getDrawable()).getBitmap();
        assertEquals(96, thumbnail.getHeight());
        int left = thumbnail.getPixel(20, 48), right = thumbnail.getPixel(108, 48);
        assertTrue(Color.red(left) > 200 && Color.blue(left) < 60);
        assertTrue(Color.blue(right) > 200 && Color.red(right) < 60);
    }

    /** Long-presses the row's description and picks "Delete", as the context menu does. */
    private static void deleteRow(MainActivity activity, View row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((ViewGroup) row).getChildAt(0).createContextMenu(menu);
        assertEquals("Delete", menu.getItem(0).getTitle());
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(0));
    }

    @Test
    public void deleteRemovesTheServerFileAndReloads() throws Exception {
        serve("a.txt", new byte[1]);
        File gone = serve("b.txt", new byte[2]);
        MainActivity activity = startApp();
        waitFor(() -> list(activity).getChildCount() == 3);
        deleteRow(activity, list(activity).getChildAt(2));
        waitFor(() -> !texts(list(activity)).contains("b.txt"));
        assertFalse(gone.exists());
        assertTrue(texts(list(activity)).contains("a.txt"));
        waitFor(() -> texts(activity.getWindow().getDecorView()).contains("File b.txt successful deleted"));

        // a file the server no longer has
        assertTrue(new File(served, "a.txt").delete());
        deleteRow(activity, list(activity).getChildAt(1));
        waitFor(() -> texts(activity.getWindow().getDecorView()).contains("error code: 404 Not Found"));
    }

    @Test
    public void emptyListShowsPlaceholderAndPullToRefreshReloads() throws Exception {
        MainActivity activity = startApp();
        waitFor(() -> texts(list(activity)).equals(Arrays.asList("No file to download")));
        serve("new.txt", new byte[4]);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.refresh);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        waitFor(() -> texts(list(activity)).contains("new.txt"));
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void listArrivingAfterTheAppClosedIsStillShown() throws Exception {
        serve("late.txt", new byte[1]);
        CountDownLatch release = holdServer();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        LinearLayout list = list(app.get());
        app.pause().stop().destroy();
        release.countDown();
        waitFor(() -> texts(list).contains("late.txt"));
    }

    @Test
    public void listErrorsShowInSnackbar() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("root", "/missing").commit();
        MainActivity activity = startApp();
        waitFor(() -> texts(activity.getWindow().getDecorView()).contains("error code: 404 Not Found"));

        server.stop();
        MainActivity unreachable = startApp();
        waitFor(() -> texts(unreachable.getWindow().getDecorView()).contains("Connection refused"));
    }

    @Test
    public void byteCountsUseBinaryUnits() {
        assertEquals("1023 B", Transfer.humanReadableByteCountBin(1023));
        assertEquals("1.5 KiB", Transfer.humanReadableByteCountBin(1536));
        assertEquals("1.0 MiB", Transfer.humanReadableByteCountBin(1048575));
        assertEquals("2.0 GiB", Transfer.humanReadableByteCountBin(2L << 30));
        assertEquals("-8.0 EiB", Transfer.humanReadableByteCountBin(Long.MIN_VALUE));
    }
}
