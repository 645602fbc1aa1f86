/*
 * Holds what all file transfers share: connection settings read from preferences, notification and
 * UI handles, and a registry of every transfer created. AddTransfer marks a transfer STANDBY and
 * starts the single worker thread when none is alive. That worker's startTransfers runs the oldest
 * waiting transfer through the subclass's startTransfer, then repeats until none waits. While
 * bytes move, subclasses call progressUpdateDelay, which at most once a second refreshes the
 * ongoing notification and, if shown, the progress list; progressEnd finishes that up. parameter,
 * activity and the notification fields must be set before any transfer runs, since these methods
 * use them without checks.
 */
package com.ixrotia;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.sql.Timestamp;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Transfer {
    /**
     * Connection settings filled by parameter and used to build every request URL; root is the
     * path prefix put before the /php/ endpoints.
     */
    public static String host;
    public static Integer port;
    public static String protocol;
    public static String root;
    public static String shared_storage;
    public static boolean use_shared_storage;

    /**
     * Id of the single ongoing-progress notification shared by all transfers.
     */
    public static final int NOTIF_SERVICE = 1000;
    protected static Notification.Builder notifBuilder;
    protected static NotificationManagerCompat notifiManager;
    protected static PendingIntent pendingIntent;
    protected static LayoutInflater inflater;
    public static View fragment_progress;
    protected static ContentResolver resolver;
    /**
     * Time of the last progressUpdate run, shared by all transfers, so the once-a-second limit
     * applies across all of them.
     */
    protected static long savedTimeMillis;
    public static boolean fragment_on = false;
    public static boolean app_started = false;
    private static int timeout;
    public static Activity activity;
    /**
     * Lifecycle: NOT_REQUESTED until AddTransfer, then STANDBY, RUNNING while startTransfer works,
     * and SUCCESS or FAILED at the end.
     */
    public static final int STATE_NOT_REQUESTED = 100;
    public static final int STATE_STANDBY = 110;
    public static final int STATE_RUNNING = 120;
    public static final int STATE_SUCCESS = 130;
    public static final int STATE_FAILED = 140;

    /**
     * Worker thread; it starts out NEW, so the first AddTransfer launches one.
     */
    public static Thread thread = new Thread();
    /**
     * Used as the view id of this transfer's row in the progress list and as the id of its
     * completion notification.
     */
    Integer id;
    public long loaded;
    public String info;
    /**
     * Expected byte count; subclasses derive percent as loaded * 100 / size.
     */
    public long size;
    public String message;
    public String sizeSI;
    public String loadedSI = "0";
    public long percent;
    public int drawable;
    public int state;
    public String name;
    Timestamp addedTime;
    Timestamp startedTime;
    // The UI thread adds while the worker reads, so each read goes over a snapshot.
    static List<Transfer> instances = new CopyOnWriteArrayList<>();

    /**
     * Returns queued and finished transfers, oldest added first, as a new list, so callers can
     * loop while others are added. Comparator.comparing would throw on a null addedTime, which
     * only AddTransfer sets; transfers still NOT_REQUESTED are left out.
     */
    static public List<Transfer> getInstances() {
        List<Transfer> in = new ArrayList<>();
        for (Transfer file : instances) {
            if (file.state == STATE_STANDBY
                    || file.state == STATE_RUNNING
                    || file.state == STATE_SUCCESS
                    || file.state == STATE_FAILED)
                in.add(file);
        }
        in.sort(Comparator.comparing(e -> e.addedTime));
        return in;
    }

    /**
     * Linear search that returns null when no transfer has that id; the Integer field is unboxed
     * for the comparison, so equal values match.
     */
    static public Transfer getFileById(int id) {
        for (Object o : instances) {
            Transfer p = (Transfer) o;
            if (p.id == id)
                return p;
        }
        return null;
    }

    public Integer getId() {return id;}

    /**
     * Loads connection settings from the default shared preferences. A stored port string is
     * required, and an empty one picks the protocol default, e.g. https gives 443.
     */
    public static void parameter(Context context){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Transfer.host = sharedPreferences.getString("host", null);
        Transfer.root = sharedPreferences.getString("root", null);
        Transfer.shared_storage = sharedPreferences.getString("shared_storage", null);
        Transfer.use_shared_storage = sharedPreferences.getBoolean("use_shared_storage", false);
        if (sharedPreferences.getBoolean("protocol", false)) Transfer.protocol = "https";
        else Transfer.protocol = "http";
        String port = sharedPreferences.getString("port", null);
        if(port.equals("")) {
            if(Transfer.protocol.equals("http")) Transfer.port = 80;
            else if(Transfer.protocol.equals("https")) Transfer.port = 443;
        } else
            Transfer.port = Integer.valueOf(port);
    }

    public Transfer() {
    }

    /**
     * Queues this transfer. A new worker starts only when the last one is NEW or TERMINATED; while
     * one is running, its next pass through startTransfers picks this transfer up, because the
     * list is read again on each pass.
     */
    public void AddTransfer(){
        state = STATE_STANDBY;
        addedTime = new Timestamp(System.currentTimeMillis());
        Thread.State thread_state = thread.getState();
        if (thread_state == Thread.State.NEW || thread_state == Thread.State.TERMINATED) {
            thread = new Thread(startTransfers);
            thread.start();
        }
    }

    /**
     * Base no-op; DownloadFile and UploadFile do the actual work and set the final state.
     */
    public void startTransfer(){
        return;
    }

    // Starts the first waiting transfer, then runs again to pick up the next one
    public static Runnable startTransfers = () -> {
        try {
            for (Transfer file : getInstances()) {
                if (file.state != STATE_STANDBY) continue;
                file.startTransfer();
                // run() on the Thread object executes startTransfers directly on the current
                // thread, so each finished transfer adds one nested call that reads the list
                // again; the break ends the outer loop once the nested call returns.
                thread.run();
                break;
            }
        } catch(ConcurrentModificationException e) {
            e.printStackTrace();
        }
    };

    /**
     * Throttles progress output: progressUpdate runs only when more than 1000 ms have passed since
     * the last run by any transfer, and updates in between are dropped.
     */
    public void progressUpdateDelay() {
        if (System.currentTimeMillis() > (savedTimeMillis + 1000)) {
            savedTimeMillis = System.currentTimeMillis();
            progressUpdate();
        }


    }

    /**
     * Formats loaded off the UI thread, then replaces the single progress notification; the bar's
     * maximum is 100, with percent cast to int.
     */
    private void progressUpdate() {
        loadedSI = humanReadableByteCountBin(loaded);
        activity.runOnUiThread(() -> {
            try {
                notifBuilder.setSmallIcon(R.drawable.ic_upload_and_download_from_the_cloud)
                        .setContentTitle(name)
                        .setContentText(String.format("%d%% %s/%s", percent, loadedSI, sizeSI))
                        .setProgress(100, (int) percent, false)
                        .setContentIntent(pendingIntent);
                notifiManager.notify(NOTIF_SERVICE, notifBuilder.build());
                // The progress list is touched only when the app is started and its fragment is
                // on.
                if(app_started && fragment_on)
                    showProgressFragment();
            } catch (ConcurrentModificationException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Forces a final update, then removes the ongoing notification. When the app is not in the
     * foreground, a completion notification keyed by the transfer id is posted, so each finished
     * transfer keeps its own; a failed one tells its error message instead of info.
     */
    public void progressEnd() {
        progressUpdate();
        activity.runOnUiThread(() -> {
            notifiManager.cancel(NOTIF_SERVICE);
            if (!app_started) {
                notifBuilder.setSmallIcon(R.drawable.ic_upload_and_download_from_the_cloud)
                        .setContentTitle(name)
                        .setContentText(state == STATE_FAILED ? message : info)
                        .setProgress(0, 0, false)
                        .setContentIntent(pendingIntent);
                notifiManager.notify(id, notifBuilder.build());
            }
            System.out.println(message);
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Updates or creates this transfer's row in the progress list, using id as the view id to find
     * it. A new row is inserted at index 0, so later transfers appear above earlier ones. It is
     * called from inside progressUpdate's UI-thread block.
     */
    public void showProgressFragment() {
        LinearLayout groot = fragment_progress.findViewById(R.id.groot);
        View progress = groot.findViewById(id);
        if (progress == null) {
            progress = inflater.inflate(R.layout.progress, null);
            progress.setId(id);
            View final_progress = progress;
            activity.runOnUiThread(() -> {
                groot.addView(final_progress, 0);
            });
        }
        ((ProgressBar) progress.findViewById(R.id.progressBar)).setProgress((int) percent);
        ((ImageView) progress.findViewById(R.id.transferType)).setImageResource(drawable);
        ((TextView) progress.findViewById(R.id.progressText)).setText(percent + " %");
        ((TextView) progress.findViewById(R.id.fileName)).setText(name);
        ((TextView) progress.findViewById(R.id.fileSize)).setText(String.format("%s/%s", loadedSI, sizeSI));
        // The name turns green on success and red on failure; other states leave the color as it
        // is.
        if (state == Transfer.STATE_SUCCESS)
            ((TextView) progress.findViewById(R.id.fileName)).setTextColor(Color.GREEN);
        else if (state == Transfer.STATE_FAILED)
            ((TextView) progress.findViewById(R.id.fileName)).setTextColor(Color.RED);
    }

    /**
     * Follows 301 and 302 replies by hand, reading each Location header, and returns the first URL
     * that answers with anything else; each hop is a full GET. Example: eleven redirects in a row
     * bring the count to 11, above 10, and throw ProtocolException.
     */
    static URL checkRedirection(URL url) throws IOException {
        HttpURLConnection conn;
        int nb_redirect = 0;
        while (true) {
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // Automatic following is off so that each Location can be read and counted here.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(2000);
            conn.connect();
            int responseCode = conn.getResponseCode();
            Log.d("Réponse Code", String.valueOf(responseCode));
            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                String Location = conn.getHeaderField("Location");
                Log.d("Location", Location);
                url = new URL(Location);
                conn.disconnect();
                nb_redirect++;
                if (nb_redirect > 10)
                    throw new ProtocolException("Too many follow-up requests: " + nb_redirect);
                if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP)
                    continue;
            }
            conn.disconnect();
            break;
        }
        return url;
    }

    /**
     * Fetches the raw listing from list.php as text in the platform default charset; a non-200
     * status throws HttpErrorException.
     */
    public static String getFileList() throws IOException {
        String fileList = "";
        URL url = new URL(protocol, host, port, root + "/php/list.php");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(2000);
        conn.connect();
        int responseCode = conn.getResponseCode();
        if(responseCode != HttpURLConnection.HTTP_OK) {
            String message2 = conn.getResponseMessage();
            conn.disconnect();
            throw new HttpErrorException("error code: "+ responseCode + " " + message2);
        }
        InputStreamReader isw = new InputStreamReader(conn.getInputStream());
        // read returns -1 at the end; a NUL character also ends the loop, since the test is > 0.
        int buf;
        while ((buf = isw.read()) > 0) fileList += (char) buf;
        isw.close();
        conn.disconnect();
        return fileList;
    }

    /**
     * Prints the message and, when an activity is set, shows it in a long snackbar anchored to the
     * view pager.
     */
    public static void errorSnackbar(String message) {
        System.out.println(message);
        if(activity != null )
            activity.runOnUiThread(() -> {
                Snackbar.make(activity.findViewById(R.id.view_pager), message, Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            });

    }

    /**
     * Formats a byte count in binary units with one decimal. Under 1024 the raw count is kept,
     * e.g. 500 gives "500 B". For 1536 no shift happens and the result is 1536 / 1024.0 with K,
     * i.e. "1.5 KiB"; each loop step shifts value by 10 bits and moves to the next letter of
     * KMGTPE.
     */
    public static String humanReadableByteCountBin(long bytes) {
        // Math.abs(Long.MIN_VALUE) stays negative, so that one value is replaced by
        // Long.MAX_VALUE.
        long absB = bytes == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(bytes);
        if (absB < 1024) {
            return bytes + " B";
        }
        long value = absB;
        CharacterIterator ci = new StringCharacterIterator("KMGTPE");
        for (int i = 40; i >= 0 && absB > 0xfffccccccccccccL >> i; i -= 10) {
            value >>= 10;
            ci.next();
        }
        // Restores the sign, so negative counts format as negative.
        value *= Long.signum(bytes);
        return String.format("%.1f %ciB", value / 1024.0, ci.current());
    }

}
