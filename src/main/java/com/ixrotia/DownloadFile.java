/*
 * Downloads one server file into local storage and tracks it as a queued transfer. exist decides
 * where the file lives and sets uri, and reports whether a copy of the expected size is already
 * there. startTransfer is run by the shared worker: it creates a MediaStore entry when no uri is
 * set, then calls downloadFile, which streams the HTTP body into uri. Progress goes to the
 * notification through the inherited helpers and to an optional bound button, whose spinner,
 * percentage text and final view/share state are all changed on the UI thread. getThumbnail and
 * deleteFile are separate requests to the server's PHP endpoints.
 */
package com.ixrotia;

import android.animation.ObjectAnimator;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;

public class DownloadFile extends Transfer {
    public String mime;
    /**
     * Target of the download and of view/share actions; set by exist or by startTransfer, and
     * downloadFile writes to it through the content resolver.
     */
    public Uri uri;
    public String type;
    /**
     * Server path used as the URL path in downloadFile and as the file parameter of getThumbnail.
     */
    public String href;
    /**
     * Row button bound by setButton; it may be null, and every button update checks for that.
     */
    private Button button;

    /**
     * Registers itself in the shared instances list at once, but stays NOT_REQUESTED, and so
     * hidden from getInstances, until AddTransfer queues it.
     */
    public DownloadFile(Integer id) {
        super();
        this.id = id;
        instances.add(this);
        this.info = "Download complete";
        this.state = STATE_NOT_REQUESTED;
        this.drawable = R.drawable.ic_download_24;
    }

    /**
     * Runs on the worker thread from startTransfers. An IOException or NullPointerException from
     * downloadFile marks the transfer FAILED and reports it through the notification, the button
     * and a snackbar; other exceptions propagate to the worker.
     */
    @Override
    public void startTransfer() {
        super.startTransfer();
        startedTime = new Timestamp(System.currentTimeMillis());
        state = STATE_RUNNING;
        buttonProgressStart();

        // Only when exist left no uri: from Android Q on, a row in the public Downloads collection
        // is created under the shared_storage relative path; on older versions uri stays null.
        if (uri == null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, shared_storage);
                uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            }
        }

        try {
            downloadFile();
        } catch (IOException | NullPointerException e) {
            String ExceptionName = e.getClass().getSimpleName();
            String ExceptionMess = e.getMessage();
            e.printStackTrace();
            state = STATE_FAILED;
            // progressEnd shows message in a toast, which takes no null text
            message = ExceptionName + ": " + ExceptionMess;
            progressEnd();
            buttonProgressEnd();
            // An exception without a message gets no snackbar, only the toast from progressEnd.
            if (ExceptionName != null && ExceptionMess != null)
                errorSnackbar(ExceptionName + ": " + ExceptionMess);
        }

    }

    /**
     * Resolves where the file is, or will be, stored and sets uri accordingly, returning true only
     * when a file with the same name and exactly size bytes is already present. There are three
     * cases: the app-private files directory, the MediaStore Downloads collection on Android Q and
     * later, or a direct path on external storage before Q (the cache dir for text/plain).
     */
    public boolean exist(Context context) {
        if (use_shared_storage == false) {
            File file_check = new File(activity.getFilesDir(), name);
            // A name such as "../x" resolves outside the folder; uri is cleared and false
            // returned, so nothing is written there.
            if (!isInsideFolder(activity.getFilesDir(), file_check)) {
                uri = null;
                return false;
            }
            uri = FileProvider.getUriForFile(activity, activity.getPackageName(),
                    file_check);
            if (file_check.exists() && file_check.length() == size)
                return true;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scans every row of the Downloads collection; a match needs both display name and
                // byte size equal, so a same-named file of another size is not reused.
                Cursor cursor = context.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null);
                while (cursor.moveToNext()) {
                    String MediaStore_File_name =
                            cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
                    long MediaStore_File_size =
                            cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE));
                    if (MediaStore_File_name.equals(name) && MediaStore_File_size == size) {
                        int cursor_id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
                        Uri contentUri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cursor_id);
                        uri = contentUri;
                        cursor.close();
                        return true;
                    }
                }
                cursor.close();
            } else {
                String save_location;
                // Plain text goes to the app cache dir; everything else goes under shared_storage
                // on external storage.
                if (mime.equals("text/plain"))
                    save_location = context.getCacheDir().toString();
                else
                    save_location = Environment.getExternalStorageDirectory() + "/" + shared_storage;
                new File(save_location).mkdirs();
                File file_check = new File(save_location, name);
                if (!isInsideFolder(new File(save_location), file_check)) {
                    uri = null;
                    return false;
                }
                try {
                    // createNewFile makes an empty file if none exists, so the check below still
                    // needs length == size; only a size of 0 would match the new file.
                    file_check.createNewFile();
                } catch (IOException e) {
                    String ExceptionName = e.getClass().getSimpleName();
                    String ExceptionMess = e.getMessage();
                    e.printStackTrace();
                    if (ExceptionName != null && ExceptionMess != null)
                        errorSnackbar(ExceptionName + ": " + ExceptionMess);
                }
                uri = Uri.fromFile(file_check);
                if (file_check.exists() && file_check.length() == size)
                    return true;
            }
        }
        return false;
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The appended separator
     * keeps a sibling such as "/files2/a" from passing for folder "/files". Any IOException counts
     * as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String folderPath = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(folderPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A button bound while the transfer is still waiting gets the spinner at once; otherwise
     * nothing changes until the next progress call.
     */
    public void setButton(Button button) {
        this.button = button;
        if (state == STATE_STANDBY) buttonProgressStart();
    }

    /**
     * Asks thumbnail.php for a preview of href, with a 2 s connect timeout, and returns the
     * response stream, or null if connecting or opening the response fails; the caller reads and
     * closes it.
     */
    public InputStream getThumbnail() {
        InputStream in = null;
        try {
            String file_encode = URLEncoder.encode(href, StandardCharsets.UTF_8.toString());
            String requestURL = root + "/php/thumbnail.php?file=" + file_encode;
            URL url = new URL(protocol, host, port, requestURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(2000);
            conn.connect();
            in = conn.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return in;
    }

    public void downloadFile() throws IOException {
        int bufferLength;

        // A 1 MiB read buffer; each chunk read updates loaded, percent and the button.
        int maxBufferSize = 1024 * 1024;
        byte[] buffer = new byte[maxBufferSize];
        loaded = 0;

        // Only the last path segment is encoded; the directories are kept as given. Example: href
        // "/docs/my file.pdf" gives "/docs/" + "my%20file.pdf", because URLEncoder writes a space
        // as "+", which a URL path would not read as a space.
        String[] file_href_cut = href.split("/");
        String file_href_start = "";
        for (int i = 0; i < file_href_cut.length - 1; i++)
            file_href_start += file_href_cut[i] + "/";

        String file_encode = URLEncoder.encode(file_href_cut[file_href_cut.length-1], StandardCharsets.UTF_8.toString()).replace("+", "%20");
        URL url = new URL(protocol, host, port, file_href_start + file_encode);

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // No request body: with output on, the platform would send the GET as a POST.
        conn.setDoOutput(false);
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(2000);
        Log.d("URL", url.toString());

        conn.connect();
        int responseCode = conn.getResponseCode();
        // Any final status other than 200 throws HttpErrorException, which startTransfer reports
        // as a failure.
        if(responseCode != HttpURLConnection.HTTP_OK) {
            String message2 = conn.getResponseMessage();
            throw new HttpErrorException("error code: "+ responseCode + " " + message2);
        }
        OutputStream result = activity.getContentResolver().openOutputStream(uri);
        InputStream in = conn.getInputStream();
        // Reads until read returns -1 (or 0). percent is a whole-number share of the expected
        // size, e.g. 3 MiB loaded of 12 MiB gives 25. The notification is throttled by
        // progressUpdateDelay, while the button text changes on every chunk.
        while ((bufferLength = in.read(buffer)) > 0) {
            result.write(buffer, 0, bufferLength);
            loaded += bufferLength;
            percent = loaded * 100 / size;
            progressUpdateDelay();
            buttonProgressUpdate();
        }
        in.close();
        result.close();
        conn.disconnect();

        // Reached only after the full body was copied; state is set before progressEnd and
        // buttonProgressEnd so that both show the success variants.
        message = "File "+name+" successful download";
        state = STATE_SUCCESS;
        progressEnd();
        buttonProgressEnd();
        conn.disconnect();
    }

    /**
     * Asks delete.php to remove the file by its name (not href) and returns the success text; a
     * non-200 status throws HttpErrorException after disconnecting.
     */
    public String deleteFile() throws IOException {
        String file_name_encode = URLEncoder.encode(name, StandardCharsets.UTF_8.toString());
        String requestURL = root + "/php/delete.php?file=" + file_name_encode;
        URL url = new URL(protocol, host, port, requestURL);

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(2000);
        conn.connect();

        String message;
        int responseCode = conn.getResponseCode();
        if(responseCode != HttpURLConnection.HTTP_OK) {
            String message2 = conn.getResponseMessage();
            conn.disconnect();
            throw new HttpErrorException("error code: "+ responseCode + " " + message2);
        } else
            message = "File "+name+" successful deleted";
        conn.disconnect();
        return message;
    }

    /**
     * Puts a spinning indicator at the button's right edge and keeps the left drawable. The
     * animator moves the drawable level from 0 to 10000 every second with no end; it stops showing
     * once buttonProgressEnd removes the drawable.
     */
    public void buttonProgressStart() {
        activity.runOnUiThread(() -> {
            Drawable image = activity.getDrawable(R.drawable.ic_spinner_rotate);
            if (button != null) {
                // setCompoundDrawables, unlike its WithIntrinsicBounds variant, uses the
                // drawable's own bounds, so they are set here first.
                int h = image.getIntrinsicHeight();
                int w = image.getIntrinsicWidth();
                image.setBounds(0, 0, w, h);
                button.setCompoundDrawables(button.getCompoundDrawables()[0], null, image, null);
                ObjectAnimator anim = ObjectAnimator.ofInt(image, "level", 0, 10000);
                anim.setDuration(1000);
                anim.setRepeatCount(ObjectAnimator.INFINITE);
                anim.setInterpolator(new LinearInterpolator());
                anim.start();
            }
        });
    }

    /**
     * Shows the percentage only while app_started; it is called for every buffer read.
     */
    private void buttonProgressUpdate() {
        activity.runOnUiThread(() -> {
            if (app_started) {
                if (button != null)
                    button.setText(String.format("Download in progress %d%%", percent));
            }
        });
    }

    /**
     * After a successful download, hides the download button and shows the view and share buttons
     * beside it in the same LinearLayout; after a failure, the download button stays. The button is
     * reset for reuse.
     */
    public void buttonProgressEnd() {
        activity.runOnUiThread(() -> {
            if (button != null) {
                // Expects the button's parent LinearLayout to hold the file_view and file_share
                // buttons.
                LinearLayout layout = (LinearLayout) button.getParent();
                boolean saved = state == STATE_SUCCESS;
                layout.findViewById(R.id.file_view).setVisibility(saved ? View.VISIBLE : View.GONE);
                layout.findViewById(R.id.file_share).setVisibility(saved ? View.VISIBLE : View.GONE);
                button.setVisibility(saved ? View.GONE : View.VISIBLE);
                button.setEnabled(true);
                button.setText(activity.getString(R.string.file_download));
                // Drops the spinner while keeping the left drawable.
                button.setCompoundDrawables(button.getCompoundDrawables()[0], null, null, null);
            }
        });
    }
}
