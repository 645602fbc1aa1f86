/*
 * Downloads one server file into a content URI and reports progress through runnables posted to
 * the UI thread. A task registers itself in the shared list when constructed, and start queues it.
 * The worker thread later calls execute, which creates a MediaStore entry when no output URI is
 * set and then streams the file with downloadFile. Success and failure both end with
 * refreshProgress followed by a status-button reset, so the notification, the toast and the row
 * agree on the final state.
 */
package app.transfer;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Button;

import com.ixrotia.HttpErrorException;
import com.ixrotia.R;
import com.ixrotia.Transfer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Lifecycle states: 100 created, 110 queued (start), 120 running, 130 finished, 140 failed. Only
 * states 110 to 140 show up in getActiveTasks.
 */
public final class DownloadTask extends TransferTask {
    /**
     * Destination of the bytes; when it is null on Android 10 (Q) or later, execute creates it in
     * the Downloads collection.
     */
    public Uri outputUri;
    public Button statusView;
    /**
     * Server path of the file, split on '/' by downloadFile; only its last segment is
     * percent-encoded.
     */
    public String sourcePath;
    public String note;
    public String mimeType;


    public DownloadTask(Integer key) {
        super();
        this.notificationKey = key;
        tasks.add(this);
        this.completeMessage = "Download complete";
        // Not queued yet, so getActiveTasks leaves this task out until start runs.
        this.state = Transfer.STATE_NOT_REQUESTED;
        this.iconRes = R.drawable.ic_download;
    }

    @Override
    final public void execute() {
        this.state = Transfer.STATE_RUNNING;
        // Kind 1 starts the flashing indicator on the status button before any bytes arrive.
        activity.runOnUiThread(new ProgressUiTask(this, 1));
        if (outputUri == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.Downloads.DISPLAY_NAME,
                    fileName);
            contentValues.put(
                    MediaStore.Downloads.MIME_TYPE, mimeType);
            contentValues.put(
                    MediaStore.Downloads.RELATIVE_PATH, sharedStorageName);
            outputUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
        }
        try {
            downloadFile();
        } catch (IOException | NullPointerException e) {
            String err = e.getClass().getSimpleName();
            String exceptionMsg = e.getMessage();
            e.printStackTrace();
            state = Transfer.STATE_FAILED;
            // the completion step shows toastMessage in a toast, which takes no null text
            toastMessage = err + ": " + exceptionMsg;
            // refreshProgress posts the final notification and the toast, then kind 2 puts the row
            // back to its Download button.
            refreshProgress();
            activity.runOnUiThread(new ProgressUiTask(this, 2));
            if (exceptionMsg != null)
                logMessage(err + ": " + exceptionMsg);
        }
    }

    /**
     * Asks the server to delete fileName with a GET to delete.php, passing the name as a query
     * parameter, where URLEncoder's '+' for a space is valid. Returns a message for display; a
     * non-200 answer throws instead.
     */
    public final String deleteFile() throws IOException {
        String encodedString = URLEncoder.encode(fileName, StandardCharsets.UTF_8.toString());
        URL url =
                new URL(scheme, host, port, rootPath + "/delete.php?file=" + encodedString);
        HttpURLConnection connection =
                (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(2000);
        connection.connect();
        int responseCode = connection.getResponseCode();
        // Any status other than 200 throws, after the connection is disconnected.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            String responseMsg = connection.getResponseMessage();
            connection.disconnect();
            throw new HttpErrorException("error code: " + responseCode + " " + responseMsg);
        }
        String successMsg = "File " + fileName + " successful deleted";
        connection.disconnect();
        return successMsg;
    }

    /**
     * Example: sourcePath "/files/my doc.txt" splits into "", "files" and "my doc.txt", giving
     * directory "/files/" and URL path "/files/my%20doc.txt". A non-200 status throws before the
     * output stream is opened, so nothing is written to outputUri.
     */
    public final void downloadFile() throws IOException {
        int bytes;
        byte[] buffer = new byte[1048576];
        this.bytesDone = 0;
        String[] route = sourcePath.split("/");
        String directory = "";
        for (int i = 0; i < route.length - 1; i++) {
            directory = directory + route[i] + "/";
        }
        // only the last path segment is encoded; spaces must be %20 in a path
        String encodedName = URLEncoder.encode(route[route.length - 1], StandardCharsets.UTF_8.toString());
        URL url =
                new URL(scheme, host, port, directory + encodedName.replace("+", "%20"));
        HttpURLConnection connection =
                (HttpURLConnection) url.openConnection();
        // No request body: with output on, the platform would send the GET as a POST.
        connection.setDoOutput(false);
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(2000);
        Log.d("URL", url.toString());
        connection.connect();
        int responseCode = connection.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            String responseMessage = connection.getResponseMessage();
            throw new HttpErrorException("error code: " + responseCode + " " + responseMessage);
        }
        OutputStream outputStream = TransferTask.activity.getContentResolver().openOutputStream(outputUri);
        InputStream inputStream = connection.getInputStream();

        // read returns -1 at end of stream, which ends the loop.
        while ((bytes = (inputStream.read(buffer))) > 0) {
            outputStream.write(buffer, 0, bytes);
            this.bytesDone = this.bytesDone + bytes;
            // Whole-number percent: 512 of 2048 bytes gives 25. totalBytes must be non-zero before
            // the task runs.
            this.percent = (bytesDone * 100) / totalBytes;
            // the notification is refreshed at most once per second
            if (System.currentTimeMillis() > (lastUpdateMillis + 1000)) {
                lastUpdateMillis = System.currentTimeMillis();
                this.speedText = formatSize(bytesDone);
                activity.runOnUiThread(new NotificationTask(this, 1));
            }
            activity.runOnUiThread(new ProgressUiTask(this, 0));

        }
        inputStream.close();
        outputStream.close();
        connection.disconnect();
        this.toastMessage = "File " + fileName + " successful download";
        // The success state has to be set before the two posts below, since both read it to choose
        // what they show.
        this.state = Transfer.STATE_SUCCESS;
        refreshProgress();
        activity.runOnUiThread(new ProgressUiTask(this, 2));
        connection.disconnect();
    }

}
