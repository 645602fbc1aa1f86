/*
 * Uploads shared content to the server's upload.php as a multipart POST. handleSendText writes
 * shared text to a timestamped .txt file in the cache and passes its URI on. handleSendFile reads
 * the display name, MIME type and size through the content resolver and queues the new transfer
 * with AddTransfer. The worker later calls startTransfer, which runs uploadFile: it resolves
 * redirects first, streams the content in chunks while updating progress, and on a non-200 reply
 * fails the transfer through the shared reporting.
 */
package com.ixrotia;

import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;

import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UploadFile extends Transfer {
    public String type;
    public Uri uri;

    /**
     * id comes from View.generateViewId, so it can serve directly as the row's view id in the
     * progress list.
     */
    public UploadFile() {
        super();
        this.id = View.generateViewId();
        instances.add(this);
        this.info = "Upload complete";
        this.state = STATE_NOT_REQUESTED;
        this.drawable = R.drawable.ic_upload_24;
    }

    /**
     * A null uri is ignored. When there is no size column, size stays 0 and sizeSI unset until
     * uploadFile measures the stream.
     */
    public static void handleSendFile(Uri uri) {
        if (uri != null) {
            UploadFile file = new UploadFile();
            file.uri = uri;
            Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
            // Only the first row is read.
            cursor.moveToFirst();
            file.type = activity.getContentResolver().getType(uri);
            int col_name = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (col_name != -1)
                file.name = cursor.getString(col_name);
            if (file.name == null) {
                // Fallback name built from the MIME type and the current time, such as
                // "image_<yyyyMMdd_HHmmss>.png" for "image/png"; no type gives
                // "file_<yyyyMMdd_HHmmss>", and a type without "/" has no extension.
                String[] type = file.type == null ? new String[]{"file"} : file.type.split("/");
                file.name = type[0] + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + (type.length > 1 ? "." + type[1] : "");
            }
            int col_size = cursor.getColumnIndex(OpenableColumns.SIZE);
            if (col_size != -1) {
                file.size = cursor.getLong(col_size);
                file.sizeSI = humanReadableByteCountBin(file.size);
            }
            cursor.close();
            file.AddTransfer();
        }
    }

    /**
     * Writes the text in the default charset to <yyyyMMdd_HHmmss>.txt in the cache and shares it
     * through the FileProvider. If writing fails, uri stays null and handleSendFile does nothing,
     * so apart from the printed stack trace the text is dropped.
     */
    public static void handleSendText(String sharedText) {
        if (sharedText != null) {
            SimpleDateFormat sdfDate =new SimpleDateFormat("yyyyMMdd_HHmmss");
            Date now = new Date();
            String strDate = sdfDate.format(now);
            Uri uri = null;
            try {
                File outputFile = new File(activity.getCacheDir(), strDate + ".txt");
                FileOutputStream fileOut = new FileOutputStream(outputFile);
                OutputStreamWriter OutWriter = new OutputStreamWriter(fileOut);
                OutWriter.append(sharedText);
                OutWriter.close();
                fileOut.flush();
                fileOut.close();
                uri = FileProvider.getUriForFile(activity, activity.getPackageName(),
                        outputFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
            handleSendFile(uri);
        }
    }

    /**
     * Runs on the worker thread. Only IOException is caught; it marks the transfer FAILED and
     * shows the message in the notification, a toast and a snackbar.
     */
    @Override
    public void startTransfer() {
        super.startTransfer();
        startedTime = new Timestamp(System.currentTimeMillis());
        state = STATE_RUNNING;
        try {
            uploadFile();
        } catch (IOException e) {
            String ExceptionName = e.getClass().getSimpleName();
            String ExceptionMess = e.getMessage();
            state = STATE_FAILED;
            // progressEnd shows message in a toast, which takes no null text
            message = ExceptionName + ": " + ExceptionMess;
            progressEnd();
            if(ExceptionName != null && ExceptionMess != null)
                errorSnackbar(ExceptionMess);
        }
    }

    private void uploadFile() throws IOException {

        DataOutputStream request;
        int bufferLength;

        // Fixed multipart boundary; it must match the Content-Type header and the closing line.
        String boundary = "*****";

        int maxBufferSize = 1024 * 1024;
        byte[] buffer = new byte[maxBufferSize];
        loaded = 0;

        Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();
        cursor.close();

        // name.getBytes uses the platform default charset, UTF-8 on Android, and reading those
        // bytes as ISO-8859-1 gives one char per byte. writeBytes then writes each char's low
        // byte, so the header carries the name's UTF-8 bytes; e.g. "é" goes out as C3 A9.
        String fileNameUTF8 = new String(name.getBytes(), StandardCharsets.ISO_8859_1);

        URL url = new URL(protocol, host, port, root + "/php/upload.php");

        // Redirects are resolved with GET beforehand so that the POST body is sent once, to the
        // final URL.
        url = checkRedirection(url);
        Log.d("URL", url.toString());

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);

        // Chunked mode streams the body instead of buffering all of it in memory to compute a
        // length.
        conn.setChunkedStreamingMode(maxBufferSize);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Connection", "keep-alive");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        conn.connect();

        request = new DataOutputStream(conn.getOutputStream());
        // Part header: the boundary, a Content-Disposition with field name file and the file name,
        // the MIME type, then a blank line before the bytes.
        request.writeBytes("--" + boundary + "\r\n");
        request.writeBytes("Content-Disposition: form-data; name=\"" +
                "file" + "\"; filename=\"" + fileNameUTF8 + "\"\r\n");
        request.writeBytes("Content-Type: " +type + "\r\n\r\n");

        InputStream in  = activity.getContentResolver().openInputStream(uri);
        // The cursor size is kept. Only without one does the byte count come from available(),
        // which can be 0 or too little: percent stays within 0 to 100.
        if (size <= 0)
            size = in.available();
        sizeSI = humanReadableByteCountBin(size);
        while ((bufferLength = in.read(buffer)) > 0) {
            request.write(buffer, 0, bufferLength);
            loaded += bufferLength;
            percent = size > 0 ? Math.min(100, loaded * 100 / size) : 0;
            progressUpdateDelay();
        }

        // A CRLF ends the file bytes, and the boundary with a trailing "--" closes the multipart
        // body.
        request.writeBytes("\r\n");
        request.writeBytes("--" + boundary + "--" + "\r\n");

        in.close();
        request.flush();
        request.close();
        // The response code is read only after the request stream is closed, which completes the
        // chunked upload.
        int responseCode = conn.getResponseCode();
        if(responseCode != HttpURLConnection.HTTP_OK) {
            message = conn.getResponseMessage();
            conn.disconnect();
            throw new HttpErrorException("error code: "+ responseCode + " " + message);
        }
        else
            message = "File "+name+" successful upload";
        // state is set before progressEnd so that the notification shows success.
        state = STATE_SUCCESS;
        progressEnd();
        conn.disconnect();
        System.out.println(message);
        if(activity != null ) {
            activity.runOnUiThread(() -> {
                Snackbar.make(activity.findViewById(R.id.view_pager), message, Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            });
        }
    }
}
