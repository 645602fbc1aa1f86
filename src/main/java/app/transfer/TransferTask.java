/*
 * Holds the state that all transfers share and the steps that tie them together. loadSettings
 * fills the static server settings, and each task joins the static tasks list. start marks a task
 * queued and makes sure one worker thread runs the TaskRunner, which executes queued tasks in
 * start-time order. Progress leaves the worker through runOnUiThread, via NotificationTask and
 * updateRow. The static fields must be set before a task runs, because execute and the UI
 * runnables read them.
 */
package app.transfer;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import app.ui.UiUpdateRunnable;

import com.ixrotia.HttpErrorException;
import com.ixrotia.MainActivity;
import com.ixrotia.R;
import com.ixrotia.Transfer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Timestamp;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class TransferTask {
    public static MainActivity activity;
    public static String host;
    public static LayoutInflater inflater;
    public static Integer port;
    public static ContentResolver resolver;
    public static String rootPath;
    /**
     * Starts as a thread that was never started, so its state is NEW and the first start creates
     * and starts a real worker.
     */
    public static Thread worker = new Thread();
    public static Notification.Builder notificationBuilder;
    public static boolean visibleUi;
    public static boolean autoClose;
    public static boolean useSharedStorage;
    public static PendingIntent contentIntent;
    public static NotificationManagerCompat notificationManager;
    public static View rootView;
    public static String sharedStorageName;
    public static long lastUpdateMillis;
    public static String scheme;
    /**
     * Every constructed DownloadTask adds itself here, whatever its state. The UI thread adds while
     * the worker reads, so each read goes over a snapshot.
     */
    public static final List<TransferTask> tasks = new CopyOnWriteArrayList<>();
    public static final TaskRunner runner = new TaskRunner();
    public int state;
    public int iconRes;
    public long bytesDone;
    public String fileName;
    public Integer notificationKey;
    public long totalBytes;
    public String completeMessage;
    public long percent;
    public String speedText = "0";
    public String totalText;
    public String toastMessage;
    public Timestamp startTime;

    public static void logMessage(String msg) {
        System.out.println(msg);
        if (activity != null)
            activity.runOnUiThread(new SnackbarTask(msg, 0));
    }

    /**
     * Returns the first task with that key, or null; the Integer key is unboxed for the
     * comparison.
     */
    public static TransferTask findTask(int key) {
        for (TransferTask task : tasks)
            if (task.notificationKey == key)
                return task;
        return null;
    }

    /**
     * Sends a GET to list.php under rootPath and returns the response body as text; a non-200
     * status throws after disconnecting.
     */
    public static String fetchFileList() throws IOException {
        URL url =
                new URL(scheme, host, port, rootPath + "/list.php");
        HttpURLConnection connection =
                (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(2000);
        connection.connect();
        int responseCode = connection.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            String responseMsg = connection.getResponseMessage();
            connection.disconnect();
            throw new HttpErrorException("error code: " + responseCode + " " + responseMsg);
        }
        String resultText = "";
        InputStreamReader reader = new InputStreamReader(connection.getInputStream());
        int chars;
        // Reads one char at a time until read returns -1 at end of stream; a NUL char also ends
        // the loop.
        while ((chars = reader.read()) > 0) {
            resultText += (char) chars;
        }
        reader.close();
        connection.disconnect();
        return resultText;
    }

    /**
     * Copies the queued, running, finished and failed tasks and sorts them by startTime, oldest
     * first.
     */
    public static ArrayList<TransferTask> getActiveTasks() {
        ArrayList<TransferTask> newTasks = new ArrayList<>();
        for (TransferTask task : tasks)
            if (task.state == Transfer.STATE_STANDBY || task.state == Transfer.STATE_RUNNING
                    || task.state == Transfer.STATE_SUCCESS || task.state == Transfer.STATE_FAILED)
                newTasks.add(task);
        newTasks.sort(Comparator.comparing(new TimestampExtractor()));
        return newTasks;
    }

    // human-readable size in binary (1024-based) units
    public static String formatSize(long size) {
        // Math.abs(Long.MIN_VALUE) is still negative, so that value is mapped to Long.MAX_VALUE.
        long absVal = size == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(size);
        if (absVal < 1024)
            return size + " B";
        long tmp = absVal;
        StringCharacterIterator iterator = new StringCharacterIterator("KMGTPE");
        // Each pass shifts tmp down 10 bits and moves to the next unit letter; the final division
        // by 1024 gives one more step plus the fraction. Example: for 1536 the first test fails,
        // so the unit stays K and 1536 / 1024.0 prints "1.5 KiB". Long.signum restores the sign,
        // so -1536 gives "-1.5 KiB".
        for (int i = 40; i >= 0 && absVal > 0xfffccccccccccccL >> i; i -= 10) {
            tmp >>= 10;
            iterator.next();
        }
        return String.format("%.1f %ciB", (tmp * Long.signum(size) / 1024.0), iterator.current());
    }

    public static void loadSettings(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        host = prefs.getString("host", null);
        rootPath = prefs.getString("root", null);
        sharedStorageName = prefs.getString("shared_storage", null);
        useSharedStorage = prefs.getBoolean("use_shared_storage", false);
        if (prefs.getBoolean("protocol", false))
            scheme = "https";
        else
            scheme = "http";
        String portText = prefs.getString("port", null);
        // An empty port picks the scheme's default, 80 for http or 443 for https. Any other text
        // goes to Integer.valueOf, which throws NumberFormatException on non-digits.
        if (portText.equals("")) {
            if (scheme.equals("http"))
                port = 80;
            else if (scheme.equals("https"))
                port = 443;
        } else
            port = Integer.valueOf(portText);
    }

    abstract public void execute();

    /**
     * Queues this task. The standby state and a timestamp put it into getActiveTasks, ordered
     * after tasks started earlier.
     */
    public final void start() {
        this.state = Transfer.STATE_STANDBY;
        this.startTime = new Timestamp(System.currentTimeMillis());
        Thread.State state = worker.getState();
        // a new worker is started only when none is running
        if (state == Thread.State.NEW || state == Thread.State.TERMINATED) {
            worker = new Thread(runner);
            worker.start();
        }
    }

    /**
     * speedText is set to the final byte count. Kind 1 then shows the last progress, and kind 0,
     * which runs after it on the UI thread, removes that notification and shows the completion.
     */
    final public void refreshProgress() {
        speedText = formatSize(bytesDone);
        activity.runOnUiThread(new NotificationTask(this, 1));
        activity.runOnUiThread(new NotificationTask(this, 0));
    }

    /**
     * NotificationTask calls this on the UI thread. A missing row is inflated with notificationKey
     * as its view id and added through a posted UiUpdateRunnable, while its child views are filled
     * in right away.
     */
    public final void updateRow() {
        LinearLayout container = rootView.findViewById(R.id.downloads_list);
        View view = container.findViewById(notificationKey);
        if (view == null) {

            view = inflater.inflate(R.layout.task_downloading, null);
            view.setId(notificationKey);
            activity.runOnUiThread(new UiUpdateRunnable(container, 1, view));
        }
        ((ProgressBar) view.findViewById(R.id.progressbar)).setProgress((int) percent);
        ((ImageView) view.findViewById(R.id.file_icon_image_view)).setImageResource(iconRes);
        ((TextView) view.findViewById(R.id.progress_info)).setText(percent + " %");
        ((TextView) view.findViewById(R.id.file_name)).setText(fileName);
        TextView textview = view.findViewById(R.id.download_info);
        textview.setText(speedText + "/" + totalText);
        // Only the final states change the name color, green for finished and red for failed;
        // other states keep the current color.
        if (this.state == Transfer.STATE_SUCCESS) {
            ((TextView) view.findViewById(R.id.file_name)).setTextColor(Color.GREEN);
        } else if (this.state == Transfer.STATE_FAILED) {
            ((TextView) view.findViewById(R.id.file_name)).setTextColor(Color.RED);
        }
    }


}
