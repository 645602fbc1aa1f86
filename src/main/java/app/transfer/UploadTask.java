/*
 * Uploads a content URI to upload.php on the configured server as a multipart/form-data POST.
 * enqueueUpload builds a task from the URI's provider metadata (name, size, MIME type), adds it to
 * TransferTask.tasks and starts it. enqueueText first writes a string to a timestamped .txt in the
 * cache dir and then enqueues that file. execute wraps uploadFile and turns an IOException into a
 * failed state and toast text. uploadFile follows redirects with GET probes, streams the file in 1
 * MiB chunks with throttled progress notifications, and requires HTTP 200.
 */
package app.transfer;

import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;

import androidx.core.content.FileProvider;

import com.ixrotia.HttpErrorException;
import com.ixrotia.R;
import com.ixrotia.Transfer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class UploadTask extends TransferTask {
    public Uri fileUri;
    public String mimeType;

    public static void enqueueUpload(Uri uri) {
        // A null URI is ignored. The generated view id becomes the key used to look the task up
        // again.
        if (uri == null) {
            return;
        }
        UploadTask task = new UploadTask();
        task.notificationKey = View.generateViewId();
        TransferTask.tasks.add(task);

        task.completeMessage = "Upload complete";
        task.state = Transfer.STATE_NOT_REQUESTED;
        task.iconRes = R.drawable.ic_upload_24dp;

        task.fileUri = uri;

        // The cursor's first row holds the provider's OpenableColumns; a column the provider lacks
        // gives index -1 and is skipped.
        Cursor returnCursor = activity.getContentResolver().query(uri, null, null, null, null);
        returnCursor.moveToFirst();
        task.mimeType = activity.getContentResolver().getType(uri);

        int columnIndex;
        columnIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if (columnIndex != -1) {
            task.fileName = returnCursor.getString(columnIndex);
        }

        if (task.fileName == null) {
            final Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String formattedDate = df.format(c.getTime());
            // The fallback name is built from the MIME type. For example, "image/jpeg" gives
            // "image_<yyyyMMdd_HHmmss>.jpeg"; no type gives "file_<yyyyMMdd_HHmmss>", and a type
            // without a '/' has no extension.
            String[] type = task.mimeType == null ? new String[]{"file"} : task.mimeType.split("/");
            task.fileName = type[0] + "_" + formattedDate + (type.length > 1 ? "." + type[1] : "");
        }

        // If SIZE is absent, totalBytes stays 0 and uploadFile takes what the stream reports as
        // available.
        columnIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
        if (columnIndex != -1) {
            task.totalBytes = returnCursor.getLong(columnIndex);
            task.totalText = formatSize(task.totalBytes);
        }
        returnCursor.close();

        task.start();
    }

    public static void enqueueText(String message) {
        if (message == null){
            return;
        }

        Uri uri = null;
        final Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String formattedDate = df.format(c.getTime());
        try {
            // The writer uses the platform default charset. If writing fails, uri stays null, so
            // enqueueUpload returns without creating a task.
            File file = new File(activity.getCacheDir(), formattedDate + ".txt");
            FileOutputStream stream = new FileOutputStream(file);
            OutputStreamWriter writer = new OutputStreamWriter(stream);
            writer.append(message);
            writer.close();
            stream.flush();
            stream.close();
            uri = FileProvider.getUriForFile(activity, activity.getPackageName(), file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        enqueueUpload(uri);
    }

    @Override
    public final void execute(){
        state = Transfer.STATE_RUNNING;

        try {
            uploadFile();
        } catch (IOException e) {
            String message = e.getMessage();
            state = Transfer.STATE_FAILED;
            // the completion step shows toastMessage in a toast, which takes no null text
            toastMessage = e.getClass().getSimpleName() + ": " + message;
            refreshProgress();
            if (message != null) {
                logMessage(message);
            }
        }
    }

    public final void uploadFile() throws IOException {
        DataOutputStream outputStream;
        // Multipart framing: the part starts with "--" plus the boundary plus CRLF, and the body
        // ends with "--" plus the boundary plus "--" plus CRLF.
        String boundary = "*****";
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        int bytesRead;
        int maxBufferSize = 1024 * 1024;

        InputStream inputStream = null;
        bytesDone = 0L;

        Cursor returnCursor = activity.getContentResolver().query(fileUri, null, null, null, null);
        returnCursor.moveToFirst();
        returnCursor.close();

        // The name's bytes in the default charset are reread as ISO-8859-1. writeBytes keeps only
        // the low byte of each char, so the original bytes go out unchanged. For example, 'é' in
        // UTF-8 becomes two chars and is sent as its two UTF-8 bytes.
        String encoded = new String(fileName.getBytes(), StandardCharsets.ISO_8859_1);

        String targetPath = rootPath + "/upload.php";

        URL targetURL = new URL(scheme, host, port, targetPath);

        URL locationURL = targetURL;
        HttpURLConnection httpUrlConnection;
        int responseCode;
        int redirectCount = 0;

        // Redirect probe: each 301 or 302 moves locationURL to the Location header, and any other
        // code ends the loop with locationURL as the final target. More than 10 redirects raise
        // ProtocolException. The probe uses GET, and the upload below is a new POST to the final
        // URL.
        while(true) {
            httpUrlConnection = (HttpURLConnection) locationURL.openConnection();
            httpUrlConnection.setRequestMethod("GET");
            httpUrlConnection.setInstanceFollowRedirects(false);
            httpUrlConnection.setConnectTimeout(2000);

            httpUrlConnection.connect();
            responseCode = httpUrlConnection.getResponseCode();
            Log.d("R\u00e9ponse Code", String.valueOf(responseCode));

            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM
                    || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                String location = httpUrlConnection.getHeaderField("Location");
                Log.d("Location", location);
                locationURL = new URL(location);
                httpUrlConnection.disconnect();
            } else {
                httpUrlConnection.disconnect();
                break;
            }

            if (++redirectCount > 10) {
                throw new ProtocolException("Too many follow-up requests: " + redirectCount);
            }

            if (!(responseCode == HttpURLConnection.HTTP_MOVED_PERM
                    || responseCode == HttpURLConnection.HTTP_MOVED_TEMP)) {
                break;
            }
        }

        Log.d("URL", locationURL.toString());

        httpUrlConnection = (HttpURLConnection) locationURL.openConnection();
        httpUrlConnection.setDoInput(true);
        httpUrlConnection.setDoOutput(true);
        httpUrlConnection.setUseCaches(false);
        // Chunked streaming sends the body without knowing its length in advance and without
        // buffering it all in memory.
        httpUrlConnection.setChunkedStreamingMode(maxBufferSize);
        httpUrlConnection.setRequestMethod("POST");

        httpUrlConnection.setRequestProperty("Connection", "keep-alive");
        httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        httpUrlConnection.connect();

        outputStream = new DataOutputStream(httpUrlConnection.getOutputStream());
        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
        String dispHeader = "Content-Disposition: form-data; name=\"file\"; filename=\"" + encoded + "\"";
        outputStream.writeBytes(dispHeader + lineEnd);
        String typeHeader = "Content-Type: " + mimeType;
        outputStream.writeBytes(typeHeader + lineEnd + lineEnd);

        inputStream = activity.getContentResolver().openInputStream(fileUri);
        // The provider's size is kept. Only without one is totalBytes taken from what the stream
        // reports as available, which can be 0 or too little: percent stays within 0 to 100.
        if (totalBytes <= 0)
            totalBytes = inputStream.available();
        totalText = formatSize(totalBytes);

        byte[] buffer = new byte[maxBufferSize];

        // read file and write it into form...
        bytesRead = inputStream.read(buffer);
        // Progress example: 3 MiB done of 10 MiB gives a percent of 30. Notifications are posted
        // at most about once per second.
        while (bytesRead > 0) {
            outputStream.write(buffer, 0, bytesRead);


            bytesDone += bytesRead;
            percent = totalBytes > 0 ? Math.min(100, (bytesDone * 100) / totalBytes) : 0;

            if (System.currentTimeMillis() > lastUpdateMillis + 1000) {
                lastUpdateMillis = System.currentTimeMillis();
                speedText = formatSize(bytesDone);
                activity.runOnUiThread(new NotificationTask(this, 1));
            }

            bytesRead = inputStream.read(buffer);
        }
        outputStream.writeBytes(lineEnd);

        outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

        inputStream.close();
        outputStream.flush();
        outputStream.close();
        // The response code is read only after the body is closed. Any code other than 200
        // disconnects and throws HttpErrorException with the code and message.
        int status = httpUrlConnection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            final String statusMessage = httpUrlConnection.getResponseMessage();
            httpUrlConnection.disconnect();
            throw new HttpErrorException("error code: " + status + " " + statusMessage);
        }

        final String s = "File " + fileName + " successful upload";
        // Success sets the state and toast text before refreshProgress, so the refresh shows the
        // finished state.
        state=Transfer.STATE_SUCCESS;
        toastMessage = s;
        refreshProgress();
        httpUrlConnection.disconnect();

        System.out.println(s);

        if (activity != null){
            activity.runOnUiThread(new SnackbarTask(s, 1));
        }

    }
}
