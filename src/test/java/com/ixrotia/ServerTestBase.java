/*
 * Gives each Robolectric test a local HTTP file server over a fresh temporary folder, and writes
 * its host, port and root into the app's default preferences before the test runs. The server is
 * stopped after each test. Subclasses put files in served with serve, build MainActivity with
 * startApp and then poll with waitFor, which runs the main looper so that results posted from
 * background threads are delivered. texts flattens a view tree so tests can look for snackbar and
 * progress text.
 */
package com.ixrotia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import stubs.FileServer;

/** Starts the file server stand-in on a folder of the test's own and points the settings at it. */
public abstract class ServerTestBase {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    protected File served;
    protected FileServer server;

    @Before
    public void startServer() throws Exception {
        // FileProvider keeps its roots in a static cache, and each test has a data folder of its own
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so it has to be made accessible, and it is static, so get takes
        // null as its target.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        served = temp.newFolder("served");
        // Port 0 lets the system choose a free port, and port() reports the one it chose. "/srv"
        // has to match the root written below, because the server only answers under root + "/".
        server = new FileServer(served, 0, "/srv");
        // commit writes synchronously, so the values are stored before any test builds the
        // activity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("host", "localhost").putString("port", String.valueOf(server.port()))
                .putString("root", "/srv").commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected File serve(String name, byte[] content) throws Exception {
        return Files.write(new File(served, name).toPath(), content).toFile();
    }

    /** Holds the stand-in, which answers one request at a time, until the returned latch is released. */
    protected CountDownLatch holdServer() throws InterruptedException {
        CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
        // "/hold" lies outside "/srv/", so this handler does not collide with the server's own
        // handler. While it waits on release, other requests queue behind it.
        server.server.createContext("/hold", exchange -> {
            held.countDown();
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        // The request runs on its own thread because openStream blocks until the handler answers,
        // which only happens after release; on the test thread this would deadlock.
        new Thread(() -> {
            try {
                new URL("http://localhost:" + server.port() + "/hold").openStream().close();
            } catch (IOException ignored) {
            }
        }).start();
        // Returning only after held means the server is already busy when the caller gets the
        // latch.
        held.await();
        return release;
    }

    protected MainActivity startApp() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds; background threads post to it. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Under Robolectric, callbacks posted to the main looper run only when it is idled, so
            // the condition is checked after each idle. The deadline is checked only once the
            // condition is false.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The texts of every TextView under the view, in order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Widgets such as buttons are TextViews, so their labels are collected too. Children are
        // visited depth-first in child order.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }
}
