/*
 * Handles a click on a row's main area. It wires the row's three action buttons to the fragment's
 * shared listeners and checks whether the task's file already exists locally with the expected
 * size. If it does, Open and Share are shown; otherwise Download is shown. Where it looks depends
 * on TransferTask.useSharedStorage and the Android version: the app files dir, the MediaStore
 * Downloads collection on Android 10 and later, or the cache or external directory before that.
 * Each branch sets task.outputUri, which ShareOrOpenListener later opens or shares. The click then
 * toggles the action row.
 */
package app.list;

import app.transfer.DownloadTask;
import app.transfer.ProgressUiTask;
import app.transfer.TransferTask;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import com.ixrotia.R;
import com.ixrotia.Transfer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public final class FileActionClickListener implements View.OnClickListener {
    public final TransferListFragment fragment;
    public final LinearLayout actionRow;
    public final DownloadTask task;
    public final LinearLayout listLayout;

    public FileActionClickListener(TransferListFragment fragment, LinearLayout actionRow, DownloadTask task, LinearLayout listLayout) {
        this.fragment = fragment;
        this.actionRow = actionRow;
        this.task = task;
        this.listLayout = listLayout;
    }

    /**
     * Resolves name under base and throws if the canonical result leaves base, for example through
     * "../x" or a symbolic link. The separator is appended before the prefix test, so a base of
     * "/data/files" does not accept "/data/files2/x".
     */
    private static File childOf(File base, String name) throws IOException {
        File file = new File(base, name);
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (!filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    @Override
    public final void onClick(View v) {
        Button openButton = actionRow.findViewById(R.id.ok_button);
        Button shareButton = actionRow.findViewById(R.id.share_button);
        Button downloadButton = actionRow.findViewById(R.id.download_button);

        // Download file
        downloadButton.setOnClickListener(fragment.downloadClickListener);
        // Open file
        openButton.setOnClickListener(fragment.openListener);

        // Share file
        shareButton.setOnClickListener(fragment.shareListener);

        // Determine good button to show
        boolean buttonToShowIsDownload = false;
        Context context = fragment.requireContext();
        // Private storage: the file sits in getFilesDir and is exposed through a FileProvider URI
        // whose authority is the package name.
        if(!TransferTask.useSharedStorage) {
            File file;
            try {
                file = childOf(TransferTask.activity.getFilesDir(), task.fileName);
            } catch (IOException e) {
                String message = e.getMessage();
                if (message != null) {
                    TransferTask.logMessage(message);
                }
                // An invalid name ends the click here. The buttons keep their previous visibility
                // and the row is not toggled.
                return;
            }
            task.outputUri = FileProvider.getUriForFile(TransferTask.activity, TransferTask.activity.getPackageName(), file);
            // A missing file or a size mismatch means the file must be downloaded. For example, a
            // partial file of 500 bytes for a 1000-byte task shows Download.
            if(!file.exists() || file.length() != task.totalBytes) {
                buttonToShowIsDownload = true;
            }
        } else {
            // For Android 10 and above
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scans every row of the Downloads collection. A row counts only when both its
                // display name and its size match the task, and its content URI then becomes
                // outputUri. If no row matches, outputUri is left unchanged and Download is shown.
                Cursor cursor = context.getContentResolver().query(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null);
                buttonToShowIsDownload = true;
                while (cursor.moveToNext()) {
                    String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME));
                    long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Downloads.SIZE));
                    if (name.equals(task.fileName) && size == task.totalBytes) {
                        int id = cursor.getInt(cursor.getColumnIndexOrThrow(
                                MediaStore.Downloads._ID));
                        task.outputUri = ContentUris.withAppendedId(
                                MediaStore.Downloads.EXTERNAL_CONTENT_URI, id);
                        buttonToShowIsDownload = false;
                        break;
                    }
                }
                cursor.close();
            } else {
                // For Android below 10
                String path;
                // Plain text goes to the cache dir and every other type to a named folder on
                // external storage; mkdirs creates the folder when it is missing.
                if (task.mimeType.equals("text/plain")) {
                    path = context.getCacheDir().toString();
                } else {
                    path = Environment.getExternalStorageDirectory() + "/" + TransferTask.sharedStorageName;
                }

                File dirs = new File(path);
                dirs.mkdirs();
                File file;
                try {
                    file = childOf(dirs, task.fileName);
                } catch (IOException e) {
                    String message = e.getMessage();
                    if (message != null) {
                        TransferTask.logMessage(message);
                    }
                    return;
                }

                try {
                    // Creation failures are only logged with the exception type, and outputUri is
                    // still set to this path.
                    file.createNewFile();
                } catch (IOException e) {
                    String name = e.getClass().getSimpleName();
                    String message = e.getMessage();
                    e.printStackTrace();
                    if (message != null) {
                        TransferTask.logMessage(name + (": ") + message);
                    }
                }
                task.outputUri = Uri.fromFile(file);
                if (!file.exists() || file.length() != task.totalBytes) {
                    buttonToShowIsDownload = true;
                }
            }
        }

        // Show good button if file has already been downloaded
        if (!buttonToShowIsDownload) {
            openButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.GONE);
        } else {
            downloadButton.setVisibility(View.VISIBLE);
            openButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
        }

        // Store the download button in the download task
        task.statusView = downloadButton;
        // statusView is bound to this row's download button so progress updates reach it. A task
        // still on standby has its status redrawn at once.
        if(task.state == Transfer.STATE_STANDBY) {
            TransferTask.activity.runOnUiThread(new ProgressUiTask(task, 1));
        }

        // Function to pop-up when click in file list
        int visibility = actionRow.getVisibility();
        // Opening a row first hides every view in the list that carries the view_tag_visibility
        // tag. ListRowBuilder sets that tag on each action row, so only this row stays open.
        if (visibility == View.GONE) { /* Row action is hidden */
            ArrayList<View> children = TransferListFragment.flattenViews(listLayout);
            // Hide all open action
            for(View childView : children) {
                Object noteObject = childView.getTag(R.id.view_tag_visibility);
                if(noteObject != null) {
                    childView.setVisibility(View.GONE);
                }
            }
            actionRow.setVisibility(View.VISIBLE);
        } else if (visibility == View.VISIBLE) {
            // A visible row is collapsed, so a second click closes it. An INVISIBLE row is left as
            // it is.
            actionRow.setVisibility(View.GONE);
        }
    }

}
